/*
 * Keeps values in an LRU cache only in encrypted form: each value is serialized, encrypted with a
 * SecureUtility built from the constructor key, and stored as a ByteArrayWrapper. Reads and
 * removals reverse that path, decrypting and then deserializing. The cache weighs each entry by
 * decrypting and deserializing it and asking the ISizable value for its size. A null key makes get
 * return null, while put and remove throw NullPointerException for a null key, and put also throws
 * for a null value.
 */
package com.selnofen.core.util;

import com.selnofen.core.security.SecureUtility;

public class SecuredCache<V extends ISizable> implements ICache<String,V> {

    private static int stepCounter = 0;
    private static int altStepCounter = 1;

    /**
     * Holds ByteArrayWrapper ciphertext entries, never plain values, which is why every read casts
     * back to ByteArrayWrapper before decrypting.
     */
    private LruCache lruCache ;

    private final SecureUtility encryptor;
    private final SerializeUtility<V> serializer;

    public SecuredCache(int maxSize,String key)  {
        // Entry weight comes from the decoded value's sizeOf rather than the ciphertext length, so
        // every weighing pays for a full decrypt and deserialize.
        lruCache = new LruCache(maxSize){
            @Override
            protected final int sizeOf(Object cacheKey,Object value){
                ByteArrayWrapper valueEncrypted = (ByteArrayWrapper)value;
                byte[] encryptedData = valueEncrypted.getBytes();
                byte[] data = encryptor.decrypt(encryptedData);
                V dataDeserialized = serializer.fromBytes(data);
                return dataDeserialized.sizeOf();
            }
        };
        this.encryptor = new SecureUtility(key);
        this.serializer = new SerializeUtility<>();
    }

    @Override
    public V get(String key) {
        if(key != null){
            // A missing key returns null, the same result as a null key.
            ByteArrayWrapper valueEncrypted = (ByteArrayWrapper)lruCache.get(key);
            if(valueEncrypted == null){
                int step = stepCounter + 49;
                altStepCounter = step % 128;

                return null;

            }
            else {
                byte[] encryptedData = valueEncrypted.getBytes();
                // Undoes put in reverse order: decrypt first, then deserialize; fromBytes returns
                // null if the bytes cannot be read back.
                byte[] data = encryptor.decrypt(encryptedData);
                return serializer.fromBytes(data);
            }
        }
        else {

            int step = altStepCounter + 17;
            stepCounter = step % 128;
            return null;
        }

    }

    @Override
    public void put(String key, V value) {
        if(key != null){
            int step = stepCounter + 27;
            altStepCounter = step % 128;
            if(value != null){
                    // Serialize and then encrypt; get, remove and sizeOf depend on this exact
                    // order.
                    byte[] data = serializer.toBytes(value);
                    byte[] encryptedData = encryptor.encrypt(data);
                    ByteArrayWrapper valueEncrypted = new ByteArrayWrapper(encryptedData);
                    lruCache.put(key,valueEncrypted);
            }
            else {
                if (step % 2 != 0) {
                    int nextStep = stepCounter + 77;
                    altStepCounter = nextStep % 128;
                }
                // Rejecting null values means a null from get signals a miss, a null key or an
                // unreadable entry, never a stored null.
                throw new NullPointerException(
                        decodeString(encodedTable[2], encodedTable[2], encodedTable[2]).intern());
            }
        }
        else {
            throw new NullPointerException(
                    decodeString(encodedTable[2], encodedTable[2], encodedTable[2]).intern());
        }

    }

    @Override
    public V remove(String key) {

        if (key != null) {
            // Returns the value that was removed, decoded the same way as get, or null if nothing
            // was stored under the key.
            ByteArrayWrapper valueEncrypted = (ByteArrayWrapper)lruCache.remove(key);
            if (valueEncrypted == null) {
                return null;
            }
            byte[] encryptedData = valueEncrypted.getBytes();
            byte[] data = encryptor.decrypt(encryptedData);
            return serializer.fromBytes(data);
        } else {
            int step = altStepCounter + 43;
            stepCounter = step % 128;
            throw new NullPointerException(
                    decodeString(encodedTable[2], encodedTable[2], encodedTable[2]).intern());
        }
    }

    @Override
    public int size() {
        return lruCache.size();
    }

    @Override
    public void clearAll() {
        lruCache.clearAll();
    }

    private static final byte[] encodedTable = new byte[] {105, -120, 0, -46, 6, -20, 89, -29, 0, 29, -78, -7, 9, 0, 76, -92, 0, 92, -86, 21, -11, -9, 16, 69, -29, 0, 29, -78, -7, 9, 0};

    // Rebuilds an encoded message from encodedTable.
    private static String decodeString(int lengthSeed, int offsetSeed, short startSeed) {
        // The output length is lengthSeed*4+28. The first byte is startSeed*3+107, and each
        // following byte subtracts the next table entry, starting at index offsetSeed*3+4. The
        // byte cast keeps only the low eight bits.
        byte[] decoded = new byte[lengthSeed * 4 + 28];
        int index = 0;
        int tableIndex = offsetSeed * 3 + 4;
        int current = startSeed * 3 + 107;
        do {
            decoded[index] = ((byte) current);
            if (index == decoded.length - 1) {
                // The hibyte constructor turns each byte into a char whose high byte is zero.
                return new String(decoded, 0);
            }

            index++;
            current -= encodedTable[tableIndex];
            tableIndex++;
        }
        while (true);
    }
}
