/*
 * Maps three screen event types to callbacks that pass the event type on to a ScreenStateCallback,
 * then registers or unregisters them with the ReceiverManager singleton. Every registration and
 * unregistration uses the same label, built by the outer decodeString from this class's byte
 * table, so unregisterScreenEvents removes by the same type and label that registerCallbacks used.
 * ReceiverManager must already have its receivers registered; otherwise each call throws
 * IllegalAccessException, which goes to CaughtExceptionManager.
 */
package co.valvilio;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.async.ICallback;
import com.selnofen.core.async.SuccessCallback;
import com.selnofen.core.log.Logger;
import com.selnofen.core.util.GenericEventType;

import java.util.HashMap;
import java.util.Map;

final class EventRegistrar {

    /**
     * Byte table read by the outer decodeString; each entry it reads is subtracted from the
     * running character value, and 1 is added back.
     */
    private static final byte[] ENCODED_BYTES = {87, 101, -23, 65, 8, -3, 14, -1, -1, -9, 0, 16, -12, 32, -15, -14, 14, 1, -8, 42, -48, 18, -8, -5, 2, 76, 0, 10, -12, 14, -84, 8, -3, 14, -1, -1, -9, 0, 16, -12, 83, -69, -11, 4, 3, 78, -66, 3, -10, 1, 11, 2, -1, -7, -7, 8, -3, 14, -1, -1, -9, 0, 16, -12, 32, -15, -14, 14, 1, -8, 42, -48, 18, -8, -5, 2, 76, 0, 10, -12, 14, -69, 6, -7, -2, 77, -83, 6, 80, -81, 14, -1, -1, -9, 0, 16, -12, 83, -66, 3, -10, 1, 11, 2, -1, -7, 14, -1, -1, -9, 0, 16, -12, 32, -15, -14, 14, 1, -8, 42, -48, 18, -8, -5, 2, 76, 0, 10, -12, 14, -81, 14, -1, -1, -9, 0, 16, -12, 83, -83, 6, 80, -66, 3, -10, 1, 11, 2, -1, -7, -7, -15, -14, 14, 1, -8, 42, -48, 18, -8, -5, 2, 38, -32, -4, 12, 4, -2, 7, 3, -18, 12, -5, 2, -4, 66, 1, 0, -48, 37, 30, 14, -1, -1, -9, 0, 16, -12, 32, -15, -14, 14, 1, -8, 42, -48, 18, -8, -5, 2, 76, 0, 10, -12, 14, -69, 6, -7, -2, 77, -83, 6, 80, -81, 14, -1, -1, -9, 0, 16, -12, 83, -66, 3, -10, 1, 11, 2, -1, -7};
    private static final Logger log = new Logger();
    /**
     * Mask source for the label length: 253 & 23 is 21, so while this stays 253 the label is 52 -
     * 21 = 31 characters long.
     */
    private static int key = 253;

    /**
     * Receives the event type when any of the three callbacks fires; a null target makes each
     * callback do nothing.
     */
    private final ScreenStateCallback target;
    /**
     * Raw map from GenericEventType key to SuccessCallback value, filled once in the constructor;
     * its iteration order sets the registration order, which HashMap leaves unspecified.
     */
    private HashMap callbacks;

    EventRegistrar(ScreenStateCallback callback) {

        target = callback;
        callbacks = new HashMap();
        // The three entries differ only in the event type they pass on; their byte tables and
        // decoders match.
        callbacks.put(GenericEventType.ScreenOn, new SuccessCallback() {
            private static final byte[] ENCODED_BYTES = {45, -55, -106, -54, 0, 17, -31, 18, 17, -11, 2, 11, -39, 51, -15, 11, 8, -47, 32, 13, 2, -8, 1, 4, 10, -65, 3, 7, 67, 1, -38, 37, 7, -3, 12, -9, -1, 1, -58, 3, -7, 15, -11, 71, 19, -15, 11, 8, -56, -19, 80, -81};
            private static int counter = 0;
            private static int key = 1;

            @Override
            public final void onFinished(Object obj) {
                // Forwarding is skipped when no target was given, so constructing with null is
                // allowed.
                if (target != null) {
                    counter = (key + 79) % 128;
                    // the decoded label is computed but not used
                    decodeString(ENCODED_BYTES[36], ENCODED_BYTES[4], ENCODED_BYTES[4]).intern();
                    target.onFinished(GenericEventType.ScreenOn);
                }
            }

            // Builds lengthSeed * 2 + 49 characters: the first is valueSeed * 4 + 103, and each
            // later one adds the table entry at the advancing position minus 2, truncated to a
            // byte. The first entry read is at offset + 5. For example, lengthSeed 1 and valueSeed
            // 2 give 51 characters starting at 111.
            private static String decodeString(int offset, byte lengthSeed, int valueSeed) {
                byte[] source = ENCODED_BYTES;
                int length = lengthSeed * 2 + 49;
                byte[] decoded = new byte[length];
                int position = offset + 4;
                int value = valueSeed * 4 + 103;
                int index = 0;
                while (true) {
                    position++;
                    decoded[index] = (byte) value;
                    index++;
                    if (index == length) {
                        // The String constructor with high byte 0 turns each byte into one char in
                        // the 0 to 255 range without a charset.
                        return new String(decoded, 0);
                    }
                    byte delta = source[position];
                    key = (counter + 47) % 128;
                    value = value + delta - 2;
                    counter = (key + 93) % 128;
                }
            }

        });
        callbacks.put(GenericEventType.ScreenOff, new SuccessCallback() {
            private static final byte[] ENCODED_BYTES = {45, -55, -106, -54, 0, 17, -31, 18, 17, -11, 2, 11, -39, 51, -15, 11, 8, -47, 32, 13, 2, -8, 1, 4, 10, -65, 3, 7, 67, 1, -38, 37, 7, -3, 12, -9, -1, 1, -58, 3, -7, 15, -11, 71, 19, -15, 11, 8, -56, -19, 80, -81};
            private static int counter = 0;
            private static int key = 1;

            @Override
            public final void onFinished(Object obj) {
                if (target != null) {
                    counter = (key + 79) % 128;
                    // the decoded label is computed but not used
                    decodeString(ENCODED_BYTES[36], ENCODED_BYTES[4], ENCODED_BYTES[4]).intern();
                    target.onFinished(GenericEventType.ScreenOff);
                }
            }

            private static String decodeString(int offset, byte lengthSeed, int valueSeed) {
                byte[] source = ENCODED_BYTES;
                int length = lengthSeed * 2 + 49;
                byte[] decoded = new byte[length];
                int position = offset + 4;
                int value = valueSeed * 4 + 103;
                int index = 0;
                while (true) {
                    position++;
                    decoded[index] = (byte) value;
                    index++;
                    if (index == length) {
                        return new String(decoded, 0);
                    }
                    byte delta = source[position];
                    key = (counter + 47) % 128;
                    value = value + delta - 2;
                    counter = (key + 93) % 128;
                }
            }
        });
        callbacks.put(GenericEventType.ScreenOnUser, new SuccessCallback() {
            private static final byte[] ENCODED_BYTES = {45, -55, -106, -54, 0, 17, -31, 18, 17, -11, 2, 11, -39, 51, -15, 11, 8, -47, 32, 13, 2, -8, 1, 4, 10, -65, 3, 7, 67, 1, -38, 37, 7, -3, 12, -9, -1, 1, -58, 3, -7, 15, -11, 71, 19, -15, 11, 8, -56, -19, 80, -81};
            private static int counter = 0;
            private static int key = 1;

            @Override
            public final void onFinished(Object obj) {
                if (target != null) {
                    counter = (key + 79) % 128;
                    // the decoded label is computed but not used
                    decodeString(ENCODED_BYTES[36], ENCODED_BYTES[4], ENCODED_BYTES[4]).intern();
                    target.onFinished(GenericEventType.ScreenOnUser);
                }
            }

            private static String decodeString(int offset, byte lengthSeed, int valueSeed) {
                byte[] source = ENCODED_BYTES;
                int length = lengthSeed * 2 + 49;
                byte[] decoded = new byte[length];
                int position = offset + 4;
                int value = valueSeed * 4 + 103;
                int index = 0;
                while (true) {
                    position++;
                    decoded[index] = (byte) value;
                    index++;
                    if (index == length) {
                        return new String(decoded, 0);
                    }
                    byte delta = source[position];
                    key = (counter + 47) % 128;
                    value = value + delta - 2;
                    counter = (key + 93) % 128;
                }
            }
        });
    }

    /**
     * Registers every map entry with ReceiverManager under the shared label; the try wraps the
     * whole loop, so the first IllegalAccessException stops the remaining entries from being
     * registered.
     */
    final void registerCallbacks() {
        try {
            for (Object element : this.callbacks.entrySet()) {
                Map.Entry entry = (Map.Entry) element;
                // The label is rebuilt for each entry but is the same each time, because the outer
                // key and table do not change here.
                ReceiverManager.getInstance().registerCallback((GenericEventType) entry.getKey(), decodeString((byte) (key & 23), (byte) ENCODED_BYTES[10], (byte) ENCODED_BYTES[27]), (ICallback) entry.getValue());
            }
        }
        catch (IllegalAccessException e)
        {
            CaughtExceptionManager.handleException(e);
        }
    }


    // removes the screen callbacks registered under this class's label
    static void unregisterScreenEvents() {
        // Needs no instance, because the label depends only on static state; if the receivers are
        // not registered, the first call throws and the other two are skipped.
        try {
            ReceiverManager.getInstance().unregisterCallback(GenericEventType.ScreenOff, decodeString((byte) (key & 23), (byte) ENCODED_BYTES[10], (byte) ENCODED_BYTES[27]));
            ReceiverManager.getInstance().unregisterCallback(GenericEventType.ScreenOn, decodeString((byte) (key & 23), (byte) ENCODED_BYTES[10], (byte) ENCODED_BYTES[27]));
            ReceiverManager.getInstance().unregisterCallback(GenericEventType.ScreenOnUser, decodeString((byte) (key & 23), (byte) ENCODED_BYTES[10], (byte) ENCODED_BYTES[27]));
        } catch (IllegalAccessException e)
        {
            CaughtExceptionManager.handleException(e);
        }
    }

    /**
     * Builds 52 - place characters: the first is end + 83, and each later one subtracts the table
     * entry at j and adds 1, with the first read at index 181 - start * 3. With place 21 the loop
     * stores 31 bytes and reads 30 table entries.
     */
    private static String decodeString(short place, int end, byte start) {
        byte[] modString = ENCODED_BYTES;
        byte[] modBytes = new byte[(52 - place)];
        int modIdx = modBytes.length - 1;
        int n = end + 83;
        int j = 180 - (start * 3);
        int i = 0;
        while (true) {
            modBytes[i] = (byte) n;
            j++;
            if (i == modIdx) {
                // Interning returns one shared String for equal contents, so every caller passes
                // the same label instance.
                return new String(modBytes, 0).intern();
            }
            n = n - modString[j] + 1;
            i++;
        }
    }
}
