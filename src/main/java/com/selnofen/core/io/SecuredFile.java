/*
 * Keeps a file path and a SecureUtility built from a key, and moves whole-file contents through
 * it. Reads load everything and then decrypt it, as text or bytes. Saves encrypt first and then
 * replace the file. Most I/O errors go to CaughtExceptionManager and come back as a null return or
 * no effect. The two exception messages in the class are built by decodeString from the
 * payloadBytes table.
 */
package com.selnofen.core.io;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.Exceptions.SecureUtilityException;
import com.selnofen.core.log.Logger;
import com.selnofen.core.security.SecureUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Writer;
import java.io.StringWriter;
import java.util.Arrays;

public class SecuredFile implements IFile {
    private final String path;
    private SecureUtility secureUtility;

    static {
        // Runs once, when the class is first loaded; the created Logger instance is not kept.
        new Logger();
    }

    public SecuredFile(String filePath, String key) throws NullPointerException{
        if (filePath == null) {
            // The seed, offset and length come from payloadBytes entries, so the message text
            // depends on the table's contents.
            throw new NullPointerException(decodeString(payloadBytes[8], (short) (payloadBytes[8] | 0x170), (byte) (payloadBytes[4] - 1)));
        }

        this.path      = filePath;
        // The key is handed to SecureUtility unchecked, so only the path is validated here.
        this.secureUtility = new SecureUtility(key);
    }

    @Override
    public String filePath() {
        return path;
    }

    @Override
    public String read() throws SecureUtilityException {
        File   file = new File(path);
        // The buffer is at least one char, so an empty or missing file, whose length() is 0, still
        // gets a usable buffer.
        char[] chars = new char[Math.max(1, (int) file.length())];

        FileInputStream     fis    = null;
        BufferedReader      reader = null;
        Writer              writer;
        int n;

                try {
                    fis =  new FileInputStream(file);
                    // InputStreamReader without a charset decodes with the platform default before
                    // the text reaches decrypt.
                    reader = new BufferedReader(new InputStreamReader(fis));
                    writer = new StringWriter();
                } catch (IOException e) {
                    CaughtExceptionManager.handleException(e);
                    e.getMessage();
                    return null;
                }

                while (true) {

                    try {
                        n = reader.read(chars);
                    } catch (IOException e) {
                        CaughtExceptionManager.handleException(e);
                        e.getMessage();
                        // Closing the reader also closes the wrapped FileInputStream.
                        try { reader.close(); } catch (IOException ignored) { }
                        return null;
                    }

                    // While read returns data, 84 picks the default branch, which appends the
                    // chunk and loops. At end of stream, -1 selects case 88, and the break after
                    // the switch then leaves the loop.
                    switch ((n != -1)
                            ? 84
                            : 88) {

                        case 88:

                            break;

                        default:

                            try {
                                writer.write(chars, 0, n);
                            } catch (IOException e) {
                                CaughtExceptionManager.handleException(e);
                                e.getMessage();
                                return null;
                            }
                            continue;
                    }
                    break;
                }

            try {
                reader.close();
                fis.close();
                // Decryption runs once on the whole accumulated text; a SecureUtilityException
                // from it propagates to the caller rather than becoming null.
                return secureUtility.decrypt(writer.toString());
            } catch (IOException e) {
                CaughtExceptionManager.handleException(e);
                e.getMessage();
                return null;
            }
    }

    @Override
    public byte[] readBytes() throws FileNotFoundException {
        int offset = 0;
        byte buffer[] = null;
        final File inputFile = new File(path);
        // outputBuffer receives the whole file, and inputBuffer is scratch space for any reads
        // after the first.
        int size = (int) inputFile.length();

        byte[] outputBuffer = new byte[size];
        byte[] inputBuffer = new byte[size];

        // Unlike read(), a missing file here throws FileNotFoundException to the caller.
        FileInputStream fis = new FileInputStream(inputFile);
        int count = 0;

        try {
            // The first read may return fewer than size bytes. For example, with size 10 and a
            // first read of 6, needCount is 4, offset becomes 6, the next chunk is copied to
            // outputBuffer[6..], and needCount drops to 0 before decryption.
            count = fis.read(outputBuffer, offset, size);
            int needCount = size - count;
            while (true) {
                // An empty file reads 0 bytes because size is 0, so case 1 closes the stream and
                // decrypts the empty array right away.
                switch (((count > 0) ? 0 : 1)) {
                    case 0:
                        switch (((needCount > 0) ? 31 : 14)) {
                            case 14:
                                fis.close();
                                // Decryption starts only after needCount reaches zero, so it
                                // always sees the file's full length.
                                buffer = secureUtility.decrypt(outputBuffer);
                                break;
                            case 31:
                                offset += count;
                                count = fis.read(inputBuffer, 0, needCount);
                                System.arraycopy(inputBuffer, 0, outputBuffer, offset, count);
                                needCount -= count;
                                continue;
                        }
                        break;
                    case 1:
                        fis.close();
                        buffer = secureUtility.decrypt(outputBuffer);
                        break;
                }
                break;
            }
        } catch (IOException e) {
            CaughtExceptionManager.handleException(e);
            e.getMessage();
            try { fis.close(); } catch (IOException ignored) { }
            return null;
        }

        return buffer;
    }

    @Override
    public void save(String text)  {
        File file = new File(path);
        PrintStream out =  null;

         try {
             try {
                 out = new PrintStream(new FileOutputStream(file));
                 // The FileOutputStream truncates the file, so the encrypted text replaces any
                 // earlier contents.
                 out.print(secureUtility.encrypt(text));
             } catch (FileNotFoundException e) {
                 CaughtExceptionManager.handleException(e);
                 // The failure is reported but not rethrown, so the caller gets no sign that
                 // nothing was written.
                 e.getMessage();
             }

         } finally {
             if (out != null) {
                 // Closing the PrintStream flushes the encrypted text to disk and releases the
                 // file.
                 out.close();
             }
         }
    }

    @Override
    public void save(byte[] bytes, int offset, int length) throws IOException {
        File file = new File(path);
        FileOutputStream fos = null;

        try {
            try {
                // Replaces the file contents with the encrypted bytes from offset for length bytes.
                fos = new FileOutputStream(file);
                // copyOfRange takes bytes[offset, offset+length), so offset 2 and length 3
                // encrypts bytes 2 to 4; an offset outside the array makes copyOfRange throw.
                byte[] encBytes = secureUtility.encrypt(Arrays.copyOfRange(bytes, offset, offset + length));
                fos.write(encBytes, 0, encBytes.length);
            } catch (FileNotFoundException e) {
                CaughtExceptionManager.handleException(e);
                e.getMessage();
                // Unlike the text save, this overload rethrows after reporting, and finally still
                // closes any opened stream.
                throw e;
            }

        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    @Override
    public void deleteFile() throws IOException {
        final File probableFile = new File(path);

        // A missing file raises an IOException whose message comes from decodeString; the boolean
        // result of delete() is not checked.
        if (!(probableFile.exists())) {
            throw new IOException(decodeString((byte) payloadBytes[40], (short) payloadBytes[109], (byte) payloadBytes[8]));
        }

        probableFile.delete();
    }

    @Override
    public boolean exists() {
        return new File(path).exists();
    }

    @Override
    public long lastModified(){
        try {
            // File.lastModified returns 0 for a missing file, which matches the value the catch
            // returns.
            return new File(path).lastModified();
        }catch (Exception e){
            CaughtExceptionManager.handleException(e);
            return 0;
        }
    }

    /**
     * The table is read only by decodeString, for the two exception messages in this class.
     */
    private final static byte payloadBytes[] = {58, -81, 75, -9, 30, -8, -52, 10, 0, 22, -4, 78, 22, 9, 6, 12, -73, 75, 32, -80,
            92, -9, 30, -4, 14, 2, -62, 77, 6, 28, -10, -56, 93, 4, -70, 79, 12, 12, 2, -60, 35, -12, 87, -74, 23, -5,
            78, 22, 9, 6, 12, -47, -12, 87, 39, 22, -62, 86, -75, 82, 14, 4, 20, -2, 1, 20, 6, 26, -12, -60, 60, 27, 7,
            27, 6, -4, 8, -21, 44, 12, 2, -60, 96, -5, 20, -3, -63, 55, 48, 0, 9, -67, 89, -6, 28, -3, -9, 30, -8, -52,
            67, -45, 70, -52, 70, -55, 0, 22, -4, 47, 44, 12, 2, -34, -17, 14, 87, -4, 5, 12, -25, 64, 4, -6, 23, -66,
            10, 0, 22, -4, 47, 44, 12, 2, -34, -17, 14, 87, -4, 5, 12, -51, 10, 0, 22, -4, 47, 44, 12, 2, -34, -17, 14,
            87, -9, 30, -8, -52, 84, -65, 0, 22, -4, 47, 44, 12, 2, -34, -17, 14, 87, -4, 5, 12, -51, 10, 0, 22, -4, 46,
            54, 9, 6, 12, -73, 91, -4, 5, 12, 14, 14, 2, -62, 79, 21, 6, 7, -68, 79, 12, 12, 2, -60, 23, -5, 14, 87, 10,
            16, 2, 24, -6, -22, 44, 12, 2, -52, 10, 14, -5, 79, 12, 12, 2, -60, 55, 42, 14, -75, 79, 18, 15, 2, -1, -47,
            -3, 76, 7, 22, -62, 86, -75, 77, 10, 16, 2, 24, -6, -46, -5, 89, -6, 28, -3, -37, -17, 14, 87, 10, 16, 2,
            24, -6, -22, 44, 12, 2, -52, 10, 0, 22, -4, 47, 44, 12, 2, -34, -17, 14, 87, 10, 16, 2, 24, -6, -22, 44, 12,
            2, -52, 10, 14, -5, 79, 12, 12, 2, -60, 79, 18, 15, 2, -1, -47, -3, 77, 10, 16, 2, 24, -2, 14, 2, -62, 28,
            -6, 19, 10, 8, -66, 10, 0, 22, -4, 47, 44, 12, 2, -34, -17, 14, 87, -4, 5, 12, -25, 64, 4, -6, 23, -66, 10,
            0, 22, -4, 46, 54, 9, 6, 12, -73, 91, -4, 5, 12, 14, 14, 2, -62, 79, 21, 6, 7, -68, 79, 12, 12, 2, -60, 14,
            87, -60, -27, 36, 87, 12, 12, 2, -60, 87, 10, 14, -75, 78, 28, -6, 19, 10, -9, 30, -8, -52, 10, 0, 22, -4,
            92, -9, 30, -8, -60, 77, 6, 28, -10, -56, 93, 4, -70, 79, 12, 12, 2, -60, 89, -6, 28, -3, -63, 35, -12, 87,
            -4, 5, 12, -51, 10, 0, 22, -4, 47, 44, 12, 2, -34, -17, 14, 87, -96, 66, 53, 8, 15, -6, 18, 15, -49, -17,
            14, 87};

    // Builds a string from payloadBytes: each character is the previous one plus the next payload byte minus 9.
    private static String decodeString(short seed, short offset, byte length)
    {
        byte payload[] = payloadBytes;
        // Always produces length + 14 characters; with length 0, for example, the result has 14
        // characters.
        int size = length + 14;
        byte decStringBytes[] = new byte[size];
        int last = size - 1;
        int value = seed + 67;
        // index is incremented before each lookup, so index + size - 1 must stay inside
        // payloadBytes.
        int index = 421 - offset;

        int k = 0;
        while (true) {
            // value builds up as an int but is cast to byte on each store; new String(bytes, 0)
            // then maps each byte to a char with a zero high byte.
            decStringBytes[k] = (byte) value;
            if (k == last) {
                // intern() returns the JVM's shared instance for equal strings.
                return (new String(decStringBytes, 0)).intern();
            }
            index++;
            byte delta = payload[index];
            k++;
            value = value + delta - 9;
        }
    }
}
