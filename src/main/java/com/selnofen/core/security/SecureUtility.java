/*
 * Encrypts and decrypts byte arrays and strings with a key made by running a caller string through
 * a MessageDigest, and builds an SSL socket factory from a Base64 keystore. The constructor
 * obtains a cipher once only to size the IV, then derives the SecretKeySpec; both sit in final
 * fields and are reused by every encrypt and decrypt call. Each of those calls obtains and
 * initialises its own cipher and hands it to processCipher. Algorithm, class, method and charset
 * names are rebuilt at run time by decodeString from encodedTable, and most library calls go
 * through reflection, whose InvocationTargetException is unwrapped with getCause. Failures either
 * become SecureUtilityException or pass through rethrow undeclared.
 */
package com.selnofen.core.security;

import android.util.Base64;

import com.selnofen.core.Exceptions.SecureUtilityException;
import com.selnofen.core.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Secure Utility to encrypt and decrypt data
 */
public class SecureUtility implements ISecureUtility {

    /**
     * Initialization Vector
     */
    private final IvParameterSpec iv;

    /**
     * Secret Key
     */
    private final SecretKeySpec secretKey;

    /**
     * Static counter shared by all instances and threads. Every write stores a sum mod 128, so
     * after its first update it stays in 0..127. decodeString reads it for each character it
     * builds.
     */
    private static int stateLow = 0;

    /**
     * Companion of stateLow, also rewritten as a sum mod 128. createKeyBytes, decrypt and
     * sslSocketFactory read it to set stateLow.
     */
    private static int stateHigh = 1;

    /**
     * Source data for decodeString. A name starts at index 354 minus stringLength, and each byte
     * is the step between consecutive characters. Single entries are also read as numeric
     * arguments to decodeString, so changing any entry changes every name that reads it.
     */
    private static final byte[] encodedTable = {103, 20, -26, 117, -10, 20, -22, 22, -75, 63, -10, 14, -71, 68, -1, -8,
            -63, 36, -1, -8, -10, 43, -2, 5, -16, 18, -5, -10, 20, -22, -52, 68, -15, -3, 17, -4, -10, 10, 4, -76, 30,
            23, 13, -1, -19, 5, -3, -34, 36, -3, -3, 13, 0, 5, -9, 14, -3, -2, -16, 11, 12, -5, -13, -2, -4, 14, -18,
            14, -8, -7, 3, -7, 14, -19, 13, -10, 12, -12, -8, 19, -16, 2, -2, -8, 2, 14, -14, -10, 20, -22, 22, -75,
            52, 14, 6, -10, 3, -6, -66, 20, 37, 6, -9, -4, 12, 10, -42, 34, 4, -14, 10, -10, 20, -22, 22, -75, 52, 14,
            6, -10, 3, -6, -66, 68, -4, -12, -3, -54, 26, 44, -39, 16, 16, -18, 11, -9, 14, -16, 12, -32, 28, -12, -3,
            4, -3, -3, 13, 0, -3, 14, -49, 32, 0, -6, 19, -10, 7, -52, 42, -6, 7, 2, -10, 10, -13, 4, -9, 6, 3, 13,
            -37, 19, -2, 0, -21, 32, -6, -9, 15, -31, 26, 16, 2, -1, 4, 4, -8, 4, -6, 10, -10, 20, -22, 22, -75, 63,
            -10, 14, -71, 68, -1, -8, -63, 37, 29, 2, -3, 0, -40, 19, 12, -14, 5, -3, 12, -45, 26, 1, 16, -6, 2, 6,
            -2, -15, -26, 10, 8, 7, -3, 14, -34, 27, -13, 7, -7, 14, -47, 26, 1, 16, -6, 2, 6, 11, -2, 7, -18, 12, 1,
            -77, 0, -10, 12, -14, 68, 12, -1, -4, 2, -83, 86, -15, 10, -13, -73, 47, 33, -4, -13, 1, 13, -1, -15, 13,
            -84, 83, -13, -4, -70, 65, 22, -6, -16, 13, -84, 72, 4, -79, 72, 4, 1, 4, -2, -85, 65, 18, -16, -1, -2,
            12, -69, -15, 82, -11, 16, -22, -44, -22, 77, 8, -12, 14, 6, -10, 3, -77, 0, -10, 12, -14, 68, 8, -12, 14,
            6, -10, 3, -16, -2, -69, 85, -22, 10, 8, -17, -44, -22, 77, -12, -8, -21, 4, 2, 0, -3, 14, -44, 36, 4, 0,
            -20, 12, -12, 1, -3, 14, -33, 29, 2, -3, 0, -40, 19, 12, -14, 5, -3, 12, 0};

    /**
     * Constant input to the arithmetic that derives decodeString arguments, for example seedValue
     * & 0x3b5 for the charset name and seedValue + 5 for a digest method name. Nothing in this
     * class writes it.
     */
    private static int seedValue = 206;

    static {
        // Runs once when the class is initialised, before any instance or static method is used.
        // The Logger it creates is not kept.
        new Logger();
    }

    /**
     * Constructor
     *
     * @param key private key used to generate the secret key required for encryption and decryption
     * @throws SecureUtilityException
     * @throws NullPointerException
     */
    public SecureUtility(final String key) throws SecureUtilityException, NullPointerException {
        // Digest and encoding failures become SecureUtilityException. Anything else, such as the
        // NullPointerException from a null key, leaves through rethrow unchanged.
        try {
            try {
                // Same arguments as in getSecretKey, encrypt and decrypt, so the cipher
                // transformation and the key algorithm name are the same decoded string.
                String transformation = decodeString((byte) encodedTable[265], (byte) encodedTable[52], (short) (encodedTable[52] | 0xba));
                Cipher cipher;
                try {
                    Object[] args = {transformation};
                    // Loads a class and calls its static one-String method, both by decoded names;
                    // the result is cast to Cipher.
                    cipher = (Cipher) Class.forName(decodeString((byte) (encodedTable[265] + 1), (byte) (encodedTable[158] - 1), (short) 267)).getMethod(decodeString(56, (byte) (encodedTable[100] + 1), (short) encodedTable[37]), String.class).invoke(null, args);
                } catch (Throwable th) {
                    // invoke wraps whatever the target method throws in InvocationTargetException.
                    // getCause restores the original, so the GeneralSecurityException catch below
                    // can see it.
                    throw th.getCause();
                }
                // Both fields are assigned only here and are read by every later encrypt and
                // decrypt call.
                this.iv = getIv(cipher);
                this.secretKey = getSecretKey(key);
            } catch (GeneralSecurityException e) {
                throw new SecureUtilityException(e);
            } catch (UnsupportedEncodingException e2) {
                throw new SecureUtilityException(e2);
            }
        } catch (Throwable th2) {
            throw rethrow(th2);
        }
    }

    /**
     * Fills an IV exactly one cipher block long from the start of a decoded string's bytes in the
     * platform default charset. The bytes depend only on the table and the block size, not on the
     * key, so instances built with different keys get equal IVs. The string must yield at least
     * blockSize bytes, or arraycopy throws and that exception leaves through rethrow.
     */
    protected IvParameterSpec getIv(Cipher cipher) {
        try {
            byte[] ivBytes = new byte[cipher.getBlockSize()];
            System.arraycopy(decodeString((byte) encodedTable[151], (byte) encodedTable[100], (short) (encodedTable[100] | 0x108)).getBytes(), 0, ivBytes, 0, cipher.getBlockSize());
            try {
                Object[] args = new Object[1];
                args[0] = ivBytes;
                // Builds the IvParameterSpec through a byte[] constructor found by a decoded class
                // name. newInstance also wraps constructor failures, hence the getCause below.
                return (IvParameterSpec) Class.forName(decodeString((byte) encodedTable[107], (byte) (encodedTable[158] - 1), (short) 243)).getDeclaredConstructor(byte[].class).newInstance(args);
            } catch (Throwable th) {
                throw th.getCause();
            }
        } catch (Throwable th2) {
            throw rethrow(th2);
        }
    }

    /**
     * The key bytes are the whole digest output, so the key length equals the digest length
     * whatever the length of the input string.
     */
    protected SecretKeySpec getSecretKey(String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte[] keyBytes = createKeyBytes(key);
        return new SecretKeySpec(keyBytes, decodeString((byte) encodedTable[265], (byte) encodedTable[52], (short) (encodedTable[52] | 0xba)));
    }

    /**
     * Encodes the key string in the decoded charset, then feeds it to a MessageDigest obtained
     * from a decoded static factory, so equal strings always give equal key bytes. A null key
     * throws NullPointerException at getBytes, which rethrow passes through unwrapped.
     */
    protected byte[] createKeyBytes(String key) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest messageDigest;
        try {
            String algorithm = decodeString(60, (byte) encodedTable[25], (short) encodedTable[131]);
            int counter = stateHigh + 71;
            stateLow = counter % 128;
            try {
                Object[] args = {algorithm};
                messageDigest = (MessageDigest) Class.forName(decodeString((byte) -encodedTable[208], (byte) (-encodedTable[208] + 1), (short) 327)).getMethod(decodeString(56, (byte) (encodedTable[100] + 1), (short) encodedTable[37]), String.class).invoke(null, args);
            } catch (Throwable th) {
                throw th.getCause();
            }
            // Clears the digest so only the key bytes feed it.
            messageDigest.reset();
            // Uses the same charset arguments as the string forms of encrypt and decrypt, so keys
            // and texts share one encoding.
            byte[] bytes = key.getBytes(decodeString((byte) (encodedTable[9] - 1), (byte) encodedTable[1], (short) (seedValue & 0x3b5)));
            if (counter % 2 == 0) {
                int nextCounter = stateLow + 121;
                stateHigh = nextCounter % 128;
            }
            try {
                Object[] args = {bytes};
                // Calls a one-byte[] method on the digest by decoded name; its byte[] result
                // becomes the key.
                return (byte[]) Class.forName(decodeString((byte) -encodedTable[208], (byte) (-encodedTable[208] + 1), (short) 327)).getMethod(decodeString(61, (byte) (encodedTable[17] - 1), (short) (seedValue + 5)), byte[].class).invoke(messageDigest, args);
            } catch (Throwable th) {
                throw th.getCause();
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Encodes the text in the shared charset, encrypts it and returns Base64 with NO_WRAP, so the
     * result has no line breaks and decrypt(String) reads it back with the same flag. A null
     * cleartext throws NullPointerException at getBytes, which is not wrapped here.
     */
    @Override
    public String encrypt(String cleartext) throws SecureUtilityException {
        try {
            byte[] encryptedBytes = encrypt(cleartext.getBytes(decodeString((byte) (encodedTable[9] - 1), (byte) encodedTable[1], (short) (seedValue & 0x3b5))));
            String encodeToString = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
            decodeString((byte) encodedTable[100], (byte) encodedTable[17], (short) -encodedTable[215]);
            return encodeToString;
        } catch (UnsupportedEncodingException e) {
            throw new SecureUtilityException(e);
        }
    }

    /**
     * Reverses encrypt(String): Base64 decode with NO_WRAP, decrypt, then build the string in the
     * shared charset. The Base64 step sits outside the try, so its failures are not turned into
     * SecureUtilityException. A NullPointerException during decryption or string building is
     * wrapped.
     */
    @Override
    public String decrypt(String ciphertext) throws SecureUtilityException, NullPointerException {
        byte[] decoded = Base64.decode(ciphertext, Base64.NO_WRAP);
        try {
            byte[] decryptedText = decrypt(decoded);
            return new String(decryptedText, decodeString((byte) (encodedTable[9] - 1), (byte) encodedTable[1], (short) (seedValue & 0x3b5)));
        } catch (UnsupportedEncodingException e) {
            throw new SecureUtilityException(e);
        } catch (NullPointerException e2) {
            throw new SecureUtilityException(e2);
        }
    }

    /**
     * Each call obtains and initialises a fresh cipher with the stored key and IV, so no cipher
     * state carries over between calls. The listed security exceptions and NullPointerException
     * become SecureUtilityException. Anything else, including SecureUtilityException from
     * processCipher, leaves through rethrow.
     */
    @Override
    public byte[] encrypt(byte[] cleartext) throws SecureUtilityException {
        String transformation;
        Cipher cipher;
        try {
            try {
                transformation = decodeString((byte) encodedTable[265], (byte) encodedTable[52], (short) (encodedTable[52] | 0xba));
                int counter = stateLow + 55;
                stateHigh = counter % 128;
                try {
                    Object[] args = new Object[1];
                    args[0] = transformation;
                    cipher = (Cipher) Class.forName(decodeString((byte) (encodedTable[265] + 1), (byte) (encodedTable[158] - 1), (short) 267)).getMethod(decodeString(56, (byte) (encodedTable[100] + 1), (short) encodedTable[37]), String.class).invoke(null, args);
                } catch (Throwable th) {
                    throw th.getCause();
                }
                // Initialisation comes before processCipher, and every call uses the same key and
                // IV.
                cipher.init(Cipher.ENCRYPT_MODE, this.secretKey, this.iv);
                byte[] result = processCipher(cipher, cleartext);
                if (counter % 2 != 0) {
                    int nextCounter = stateLow + 79;
                    stateHigh = nextCounter % 128;
                }
                return result;
            } catch (NullPointerException e) {
                throw new SecureUtilityException(e);
            } catch (NoSuchPaddingException e2) {
                throw new SecureUtilityException(e2);
            } catch (InvalidAlgorithmParameterException e3) {
                throw new SecureUtilityException(e3);
            } catch (NoSuchAlgorithmException e4) {
                throw new SecureUtilityException(e4);
            } catch (InvalidKeyException e5) {
                throw new SecureUtilityException(e5);
            }
        } catch (Throwable th3) {
            throw rethrow(th3);
        }
    }

    /**
     * Mirror of encrypt(byte[]) in DECRYPT_MODE. Recovering the original bytes needs the same key
     * string, and so the same key and IV, as the instance that encrypted them.
     */
    @Override
    public byte[] decrypt(byte[] ciphertext) throws SecureUtilityException {
        String transformation;
        Cipher cipher;
        try {
            try {
                transformation = decodeString((byte) encodedTable[265], (byte) encodedTable[52], (short) (encodedTable[52] | 0xba));
                int counter = stateHigh + 65;
                stateLow = counter % 128;
                try {
                    Object[] args = new Object[1];
                    args[0] = transformation;
                    cipher = (Cipher) Class.forName(decodeString((byte) (encodedTable[265] + 1), (byte) (encodedTable[158] - 1), (short) 267)).getMethod(decodeString(56, (byte) (encodedTable[100] + 1), (short) encodedTable[37]), String.class).invoke(null, args);
                } catch (Throwable th) {
                    throw th.getCause();
                }
                cipher.init(Cipher.DECRYPT_MODE, this.secretKey, this.iv);
                return processCipher(cipher, ciphertext);
            } catch (NullPointerException e) {
                throw new SecureUtilityException(e);
            } catch (NoSuchPaddingException e2) {
                throw new SecureUtilityException(e2);
            } catch (InvalidAlgorithmParameterException e3) {
                throw new SecureUtilityException(e3);
            } catch (NoSuchAlgorithmException e4) {
                throw new SecureUtilityException(e4);
            } catch (InvalidKeyException e5) {
                throw new SecureUtilityException(e5);
            }
        } catch (Throwable th3) {
            throw rethrow(th3);
        }
    }

    /**
     * Process the cipher with the given data
     *
     * @param cipher initialised cipher
     * @param data input bytes
     * @return the processed bytes
     * @throws SecureUtilityException
     */
    private static byte[] processCipher(Cipher cipher, byte[] data) throws SecureUtilityException {
        // Invokes a one-byte[] method on the initialised cipher by decoded name and returns its
        // byte[] result. Any Exception it throws is unwrapped and wrapped again in
        // SecureUtilityException. An Error skips that catch and reaches rethrow directly.
        try {
            int i = stateLow + 125;
            stateHigh = i % 128;
            try {
                Object[] args = new Object[1];
                args[0] = data;
                return (byte[]) Class.forName(decodeString((byte) (encodedTable[265] + 1), (byte) (encodedTable[158] - 1), (short) 267)).getMethod(decodeString(60, (byte) (encodedTable[17] - 1), (short) 249), byte[].class).invoke(cipher, args);
            } catch (Throwable th) {
                try {
                    throw th.getCause();
                } catch (Exception e) {
                    if (data != null) {
                        decodeString((byte) encodedTable[52], (byte) encodedTable[107], (short) (encodedTable[107] | 0x4d));
                        int next = stateLow + 19;
                        stateHigh = next % 128;
                    }
                    throw new SecureUtilityException(e);
                }
            }
        } catch (Throwable th3) {
            throw rethrow(th3);
        }
    }

    /**
     * Loads a KeyStore of a decoded type from Base64 text with the given password. Through
     * reflection it then gets a default algorithm name, gets a factory for that name, initialises
     * the factory with the store, and uses the managers it returns to set up a context for a
     * decoded protocol. That context's no-argument method yields the socket factory. Each step's
     * result feeds the next.
     */
    public static SSLSocketFactory sslSocketFactory(String rawCert, char[] certPassword) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, KeyManagementException {
        try {
            KeyStore keyStore = KeyStore.getInstance(decodeString((byte) (seedValue & 0x170), (byte) encodedTable[217], (short) (seedValue & 0x3a0)));
            InputStream stream = new ByteArrayInputStream(Base64.decode(rawCert, Base64.DEFAULT));
            try {
                keyStore.load(stream, certPassword);
            } finally {
                // Closed in finally so the stream is released even when load throws.
                stream.close();
            }
            int i2 = stateHigh + 117;
            stateLow = i2 % 128;
            Object defaultAlgorithm;
            try {
                // Static no-argument method of a decoded class. Its result becomes the single
                // String argument of the next call.
                defaultAlgorithm = Class.forName(decodeString((byte) encodedTable[107], (byte) (encodedTable[158] - 1), (short) ((byte) (encodedTable[158] - 1) << 2))).getMethod(decodeString((byte) (encodedTable[265] + 1), (byte) (encodedTable[100] + 1), (short) seedValue), (Class<?>[]) null).invoke(null, (Object[]) null);
            } catch (Throwable th) {
                throw th.getCause();
            }
            Object managerFactory;
            try {
                Object[] args = new Object[1];
                args[0] = defaultAlgorithm;
                managerFactory = Class.forName(decodeString((byte) encodedTable[107], (byte) (encodedTable[158] - 1), (short) ((byte) (encodedTable[158] - 1) << 2))).getMethod(decodeString(56, (byte) (encodedTable[100] + 1), (short) encodedTable[37]), String.class).invoke(null, args);
            } catch (Throwable th2) {
                throw th2.getCause();
            }
            int i3 = stateLow + 9;
            stateHigh = i3 % 128;
            try {
                Object[] args = new Object[1];
                args[0] = keyStore;
                // Gives the store to the factory before the managers are fetched below. The method
                // name uses the same decodeString arguments as the three-argument call on the
                // context, so both calls use one name.
                Class.forName(decodeString((byte) encodedTable[107], (byte) (encodedTable[158] - 1), (short) ((byte) (encodedTable[158] - 1) << 2))).getMethod(decodeString((byte) encodedTable[9], (byte) -encodedTable[208], (short) 167), KeyStore.class).invoke(managerFactory, args);
            } catch (Throwable th3) {
                throw th3.getCause();
            }
            String protocol = decodeString((byte) (seedValue & 0x170), (byte) encodedTable[79], (short) 188);
            if (i3 % 2 != 0) {
                int i5 = stateHigh + 87;
                stateLow = i5 % 128;
            }
            Object sslContext;
            try {
                Object[] args = new Object[1];
                args[0] = protocol;
                sslContext = Class.forName(decodeString((byte) encodedTable[21], (byte) (encodedTable[21] - 2), (short) 350)).getMethod(decodeString(56, (byte) (encodedTable[100] + 1), (short) encodedTable[37]), String.class).invoke(null, args);
            } catch (Throwable th4) {
                throw th4.getCause();
            }
            Object trustManagers;
            try {
                trustManagers = Class.forName(decodeString((byte) encodedTable[107], (byte) (encodedTable[158] - 1), (short) ((byte) (encodedTable[158] - 1) << 2))).getMethod(decodeString((byte) (seedValue >>> 2), (byte) (encodedTable[100] + 1), (short) encodedTable[52]), (Class<?>[]) null).invoke(managerFactory, (Object[]) null);
            } catch (Throwable th5) {
                throw th5.getCause();
            }
            try {
                Object[] args = new Object[3];
                args[2] = null;
                args[1] = trustManagers;
                args[0] = null;
                // Passes null in the KeyManager[] and SecureRandom slots and only the factory's
                // manager array in the middle, TrustManager[] slot.
                Class.forName(decodeString((byte) encodedTable[21], (byte) (encodedTable[21] - 2), (short) 350)).getMethod(decodeString((byte) encodedTable[9], (byte) -encodedTable[208], (short) 167), KeyManager[].class, TrustManager[].class, SecureRandom.class).invoke(sslContext, args);
            } catch (Throwable th6) {
                throw th6.getCause();
            }
            int i6 = stateHigh + 17;
            stateLow = i6 % 128;
            try {
                // Called only after the context has been set up by the three-argument call above.
                return (SSLSocketFactory) Class.forName(decodeString((byte) encodedTable[21], (byte) (encodedTable[21] - 2), (short) 350)).getMethod(decodeString((byte) (seedValue >>> 2), (byte) (encodedTable[100] + 1), (short) ((byte) (encodedTable[100] + 1) | 0x58)), (Class<?>[]) null).invoke(sslContext, (Object[]) null);
            } catch (Throwable th7) {
                throw th7.getCause();
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * Builds a string of 67 minus buffer characters. The first character has code dataLength + 65,
     * and each later one adds buf[startPosition] + 1 while startPosition walks up from 354 minus
     * stringLength. For example, buffer 60 gives 7 characters and reads 6 table entries; with
     * dataLength 0 the first code is 65. buffer must stay below 67, and the walk must stay inside
     * the table.
     */
    private static String decodeString(int buffer, int dataLength, short stringLength) {
        byte[] buf = encodedTable;
        int length = 67 - buffer;
        byte[] stringBytes = new byte[length];
        int numBytes = length - 1;
        int startPosition = 354 - stringLength;
        int position = 0;
        int bytesDecoded = dataLength + 65;

        while (true) {
            stringBytes[position] = (byte) bytesDecoded;
            if (position == numBytes) {
                // The (byte[], int) constructor uses each byte as the low 8 bits of a char with
                // high byte 0, so codes wrap into 0..255. intern returns one shared instance for
                // equal strings.
                return new String(stringBytes, 0).intern();
            }
            byte bufferValue = buf[startPosition];
            int seedOffset = stateLow + 29;
            stateHigh = seedOffset % 128;
            // each character is the previous one plus the table delta plus one
            bytesDecoded = bytesDecoded + bufferValue + 1;
            startPosition++;
            position++;
        }
    }

    /**
     * The cast to T is erased at run time, so the original Throwable, checked or not, is thrown as
     * is and need not be declared. The RuntimeException return type lets callers write throw
     * rethrow(e), so the compiler treats the path as ending. It never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }
}
