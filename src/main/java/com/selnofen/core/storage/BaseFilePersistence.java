/*
 * Stores one object per file: save turns it into bytes with SerializeUtility and hands them to
 * SecuredFile, read rebuilds it from the file's bytes, delete removes the file and
 * lastSavedTimestamp reports its modification time. Both collaborators are set once in the
 * constructor and shared by every method. read returns null while the file does not exist.
 */
package com.selnofen.core.storage;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.io.SecuredFile;
import com.selnofen.core.log.Logger;
import com.selnofen.core.util.SerializeUtility;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A storage class to store objects, uses {@link SerializeUtility}
 * to serialize them and {@link SecuredFile} to store them
 */
class BaseFilePersistence<T> implements IPersistence<T> {

    // FIELDS

    private SecuredFile file;

    private SerializeUtility serializer;

    // Creates a Logger instance when the class is loaded
    static {
        // Runs once, when the class is loaded, before any instance is built.
        new Logger();
    }

    /**
     * Constructor
     *
     * @param securedFile       file where you want to store the values
     * @param serializeUtility  serialize utility
     */
    BaseFilePersistence(SecuredFile securedFile, SerializeUtility serializeUtility) {
        this.file = securedFile;
        this.serializer = serializeUtility;
    }


    // OVERRIDE

    @Override
    public void save(T object) throws IOException, NullPointerException {

        decodeString((byte) encodedBytes[38], (byte) encodedBytes[2], (byte) (encodedBytes[2] | 0x16));
        file.filePath();
        
        // A null object throws before any bytes are written, so this call leaves the file as it
        // was.
        if (object != null) {
            byte[] bytes = serializer.toBytes(object);
            // Writes the whole serialized array, from offset 0 for its full length.
            file.save(bytes, 0, bytes.length);
        } else {
            throw new NullPointerException(decodeString((byte) 92,
                (byte) 16, (byte) -encodedBytes[110]));
        }
    }

    @Override
    public T read() throws FileNotFoundException {

        decodeString((byte) encodedBytes[6], (byte) encodedBytes[64], (byte) (offset & 0x56));
        file.filePath();

        if (file.exists()) {
            byte[] bytes = file.readBytes();
            // The cast is unchecked, so the stored bytes are assumed to describe a T.
            return ((T) serializer.fromBytes(bytes));
        }
        decodeString((byte) encodedBytes[2], (byte) encodedBytes[64], (byte) encodedBytes[2]);
        file.filePath();
        // A missing file yields null rather than FileNotFoundException.
        return null;
    }

    @Override
    public void delete() {

        if (file.exists()) {
            try {
                file.deleteFile();
            } catch (IOException e) {
                // The failure is passed to CaughtExceptionManager and not rethrown, so delete
                // returns normally either way.
                CaughtExceptionManager.handleException(e);
                decodeString((byte) (offset & 0x5f), (byte) encodedBytes[51], (byte) encodedBytes[64]);
                file.filePath();
            }
        }
    }

    @Override
    public long lastSavedTimestamp() {
        return file.lastModified();
    }
    
    private static final byte[] encodedBytes = new byte[] {28, -50, 0, 82, 2, -13, 71, -77, 84, -83, 18, -21, 17, 69, -46, -39, 9, 0, 76,
            -79, 13, -8, 5, 2, -17, 13, 4, -3, 60, -1, 9, -13, 13, -5, -78, 18, -21, 17, 61, -1, 9, -13, 13, -5, -78, 2,
            -13, 71, -77, 84, -80, 15, -18, 0, 83, -46, -39, 9, 0, 76, -73, -5, -2, -5, 1, -1, -7, 7, -15, 15, 61, -1,
            9, -13, 13, -67, 2, -13, 71, -77, 84, -68, -1, -7, 7, -15, 15, 69, -70, -3, -3, 7, 55, 14, -5, -78, 13, 4,
            -3, 60, -1, 9, -13, 13, -70, -3, -3, 7, 69, -68, -11, 10, -14, 83, -78, -1, -5, 84, -69, -19, 15, -10, -1,
            1, 69, 14, -5, -78};
    private static int offset = 0xbf;

    // Decodes a string stored in encodedBytes
    private static String decodeString(byte packed0, byte packed1, int packed2) {
    	byte[] obfuscation = encodedBytes;
        // Output length is 33 minus packed2, so a packed2 of 33 or more throws: the loop writes at
        // least one byte before its length check.
        byte[] res = new byte[33 - packed2];
        // jj is the table index of the first difference; kk below is the first output byte.
        int jj = 96 - packed0;
        int kk = 115 - packed1;
        int i = 0;
        while (true) {
            res[i++] = (byte) kk;
            if (i == res.length) {
                break;
            }
            // Each later byte is the previous one minus the table entry at jj, which then moves
            // forward by one.
            kk += -obfuscation[jj];
            jj++;
        }
        // The zero high byte maps each byte to one char; intern returns the pooled instance.
        return new String(res, 0).intern();
    }
}
