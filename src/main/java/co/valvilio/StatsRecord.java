/*
 * Holds a label and three doubles, exposes them as a map nested under one key, and serializes them
 * by hand. asMap places the four fields under keys rebuilt by decodeString in an inner map, then
 * wraps that map in an outer map under one more decoded key. writeObject and readObject must keep
 * the same order: label, primary, secondary, tertiary.
 */
package co.valvilio;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

final class StatsRecord implements MapProvider<String, Object>, Serializable {
    private static final byte[] valueByteArray = {114, -62, -60, -98, -13, 14};
    private static int keySeed = 207;
    double secondaryValue;
    double primaryValue;
    double tertiaryValue;
    String label = "";

    @Override
    public final Map<String, Object> asMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        // Each field key uses halfLength 0, so it is a single character equal to 119 - start, and
        // the distinct starts 8, 0, 15 and 4 keep the four keys apart.
        map.put(decodeString(0, (short) 8, (byte) 0), this.label);
        map.put(decodeString(0, (short) 0, (byte) 0), this.primaryValue);
        map.put(decodeString(0, (short) 15, (byte) 0), this.secondaryValue);
        map.put(decodeString(0, (short) 4, (byte) 0), this.tertiaryValue);
        Map<String, Object> map2 = new HashMap<String, Object>();
        // keySeed is 207, which is odd, so halfLength is 1, start is 5 and offset is 1, giving a
        // three-character outer key.
        byte halfLength = (byte) (keySeed & 1);
        byte start = (byte) (halfLength + 4);
        map2.put(decodeString(halfLength, start, (byte) (start - 4)), map);
        return map2;
    }

    /**
     * Replaces default serialization; the write order here must match readObject exactly or the
     * doubles are read into the wrong fields.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(this.label);
        out.writeDouble(this.primaryValue);
        out.writeDouble(this.secondaryValue);
        out.writeDouble(this.tertiaryValue);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        this.label = (String) in.readObject();
        this.primaryValue = in.readDouble();
        this.secondaryValue = in.readDouble();
        this.tertiaryValue = in.readDouble();
    }

    // Rebuilds a string of halfLength * 2 + 1 characters, each the previous one plus a table delta.
    private static String decodeString(int halfLength, short start, byte offset) {
        // With offset 1 the index starts at 4, so a three-character key reads entries 4 and 5, the
        // last two in the table.
        int index = 6 - offset * 2;
        byte[] table = valueByteArray;
        int value = 119 - start;
        int length = halfLength * 2 + 1;
        int position = -1;
        byte[] chars = new byte[length];
        int last = length - 1;
        while (true) {
            position++;
            chars[position] = (byte) value;
            if (position == last) {
                return new String(chars, 0).intern();
            }
            value += table[index];
            index++;
        }
    }
}
