/*
 * Turns objects into bytes and back using Java object serialization wrapped in GZIP compression,
 * so toBytes and fromBytes only work as a pair. A null argument to either method throws
 * NullPointerException. Failures are turned into a null result instead: toBytes passes
 * IOExceptions to CaughtExceptionManager, and fromBytes discards any exception.
 */
package com.selnofen.core.util;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SerializeUtility<T> implements ISerialize<T> {

    static {
        new Logger();
    }

    public SerializeUtility(){

    }

    @Override
    public byte[] toBytes(T data) throws NullPointerException{

        if (data != null) {
            byte[] result = null;

            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Writes pass through the object stream, then the GZIP stream, then the byte
                // array.
                GZIPOutputStream gzipOut = new GZIPOutputStream(baos);
                ObjectOutputStream objectOut = new ObjectOutputStream(gzipOut);
                objectOut.writeObject(data);
                objectOut.flush();
                // Closing before toByteArray finishes the GZIP stream and writes its trailer.
                // Reading the bytes earlier would give a truncated stream that fromBytes could not
                // decompress.
                objectOut.close();
                result = baos.toByteArray();
            } catch (IOException e) {
                // If the handler returns, result is still null, so callers get null instead of
                // bytes.
                CaughtExceptionManager.handleException(e);
            }

            return result;
        } else {
            throw new NullPointerException(
                    decodeString(encodedTable[0], encodedTable[22], (byte) -encodedTable[21]).intern());
        }

    }

    @Override
    public T fromBytes(byte[] data) throws NullPointerException{

        if(data != null){
        T result = null;
        try {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
            GZIPInputStream gzipIn = new GZIPInputStream(byteIn);
            ObjectInputStream objectIn = new ObjectInputStream(gzipIn);
            // The cast to T is unchecked. A stored object of the wrong type only fails where the
            // caller uses it.
            result = (T) objectIn.readObject();
        }
        catch (Exception e){

        }
        // Corrupt data, a missing class or a bad GZIP header all end here as null, because the
        // catch block discards them.
        return result;

    }
    else {
        throw new NullPointerException(
                decodeString(encodedTable[30], (byte) (encodedTable[30] - 4), (byte) -encodedTable[21]).intern());
    }
}

    private static final byte[] encodedTable = new byte[] {29, -60, 99, -33, -13, 8, -5, -2, 17, -84, 67, -2, 13, -71, 77, -84, 66, 3, -69, 46, 7, -9, 0, -13, 8, -5, -2, 17, -84, 66, 23, -5, -15, 14, -83, 67, -2, 13, -71, 77, -84, 66, 3, -69, 46, 7, -9, 0, -5, -45, 55, -5, -15, 14, -75, 1, -9, 13, -13, 69, 13, 0, -3, 3, -82, 84, -2, 7, -16, 5, -7, -71, 84, -5, -79, 67, 12, -1, 8, -17, 13, 2, -84, 84, -5, -79, 66, 23, -5, -15, 14, -69, 12, -3, -2, -43, 55, -5, -15, 14, -75, 1, -9, 13, -13, 69, 13, 0, -3, 3, -82, 84, -2, 7, -16, 5, -7, -71, 84, -5, -79, 67, 12, -1, 8, -17, 13, 2, -84, 70, 12, -3, -2, -77, 66, 23, -5, -15, 14, -69};

    // Rebuilds an encoded message from encodedTable.
    private static String decodeString(byte lengthSeed, short offsetSeed, short startSeed) {
        // The output length is 49 minus lengthSeed. The first byte is startSeed+102, and each
        // following byte adds the next table entry, starting at index offsetSeed+4.
        byte[] decoded = new byte[49 - lengthSeed];
        int tableIndex = offsetSeed + 4;
        int current = startSeed + 102;
        int index = 0;
        do {
            decoded[index] = ((byte) current);
            if (index == decoded.length - 1) {
                return new String(decoded, 0);
            }

            ++index;
            current += encodedTable[tableIndex];
            ++tableIndex;
        }
        while (true);
    }
}
