package com.selnofen.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.Exceptions.SecurePreferencesException;
import com.selnofen.core.log.Logger;
import com.selnofen.core.security.ISecureUtility;
import com.selnofen.core.security.SecureUtility;

/**
 * A wrapper class to access Shared Preferences provided by Android.
 * SharedPreferences is a very basic file which holds keys and values in a plain text file.
 * Using this class you can encrypt the keys and values you store in SharedPreferences!
 *
 * <p/>
 * Use it like you use SharedPreferences.
 */
public class SecuredPreferences implements ISharedPreferences {


    // FIELDS

    private final SharedPreferences preferences;
    /**
     * Encrypts every value and, when encryptKeys is set, every key. Data written by one utility
     * can only be read back through a utility that decrypts it the same way.
     */
    private final ISecureUtility utility;
    /**
     * When true, keys are stored as ciphertext, so lookups only match if utility.encrypt gives the
     * same output every time for the same key. Switching this flag on an existing file leaves
     * earlier entries unreachable under their keys.
     */
    private final boolean encryptKeys;

    // Creates a Logger instance when the class is loaded
    static {
        new Logger();
    }


    /**
     * Constructor
     *
     * @param context                 context of activity
     * @param fileName                name of the shared preference file
     * @param secureUtility           encryption utility
     * @param encryptKeys             whether to encrypt the keys also,
     *                                the same can be decrypted later using same encryption provider
     */
    public SecuredPreferences(Context context, String fileName,
                              ISecureUtility secureUtility, boolean encryptKeys) {
        // A missing file name or utility is rejected before the preferences file is opened. A null
        // context still fails in getSharedPreferences with a NullPointerException.
        if(secureUtility == null || fileName == null) {
            throw new SecurePreferencesException(decodeString(
                    (byte) encodedBytes[13],
                        (byte) (encodedBytes[13] | 0x25),
                            (short) -encodedBytes[324]));
        }
        // MODE_PRIVATE keeps the file readable only by the calling app or apps sharing its user
        // ID.
        this.preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        this.utility = secureUtility;
        this.encryptKeys = encryptKeys;
    }

    /**
     * Constructor with an existing instance of SharedPreferences
     *
     * @param sharedPref              instance of SharedPreferences
     * @param secureUtility           encryption utility
     * @param encryptKeys             whether to encrypt the keys also,
     *                                the same can be decrypted later using same encryption provider
     */
    public SecuredPreferences(SharedPreferences sharedPref,
                              SecureUtility secureUtility, boolean encryptKeys) {
        // The preferences instance is used as given, so the caller decides which file and mode
        // back this wrapper.
        this.preferences = sharedPref;
        this.utility = secureUtility;
        this.encryptKeys = encryptKeys;
    }

    /**
     * Store a value in the Shared Preference.  The value is first encrypted using the
     * specified Utility.
     *
     * @param key   The key that will be used to retrieve the value later
     * @param value The value to be stored in an encrypted format
     */
    @Override
    public void putString(String key, String value) throws NullPointerException {

        decodeString((byte) encodedBytes[411], (byte) -encodedBytes[399], (short) (encodedBytes[71] + 1));

        // A null value throws before anything is written, so any existing entry under this key
        // stays unchanged.
        if(value != null) {
            putEncrypted(encryptKey(key), value);
        } else {
            throw new NullPointerException(decodeString((byte) encodedBytes[29],
                (byte) -encodedBytes[324], (short) 386));
        }
    }

    /**
     * Store a value in the Shared Preference.  The value is first encrypted using the
     * specified Utility.
     *
     * @param key   The key that will be used to retrieve the value later
     * @param value The value to be stored in an encrypted format
     */
    @Override
    public void putInt(String key, Integer value) throws NullPointerException {

        byte inc = (byte) -encodedBytes[399];
        decodeString(inc, (byte) inc, (short) 297);

        if(value != null) {
            // Integers are stored as decimal text before encryption. For example, 42 becomes "42",
            // and getInt parses it back with Integer.valueOf.
            putEncrypted(encryptKey(key), String.valueOf(value));
        } else {
            throw new NullPointerException(decodeString((byte) encodedBytes[29],
                (byte) -encodedBytes[324], (short) 386));
        }
    }

    /**
     * Store a value in the Shared Preference.  The value is first encrypted using the
     * specified Utility.
     *
     * @param key   The key that will be used to retrieve the value later
     * @param value The value to be stored in an encrypted format
     */
    @Override
    public void putBoolean(String key, Boolean value) throws NullPointerException {

        decodeString((byte) -encodedBytes[3], (byte) -encodedBytes[399], (short) encodedBytes[19]);

        if(value != null) {
            // Stored as the text "true" or "false" before encryption.
            putEncrypted(encryptKey(key), String.valueOf(value));
        } else {
            throw new NullPointerException(decodeString((byte) encodedBytes[29],
                (byte) -encodedBytes[324], (short) 386));
        }
    }

    /**
     * Store a value in the Shared Preference.  The value is first encrypted using the
     * specified Utility.
     *
     * @param key   The key that will be used to retrieve the value later
     * @param value The value to be stored in an encrypted format
     */
    @Override
    public void putLong(String key, Long value) throws NullPointerException {

        decodeString((byte) encodedBytes[10], (byte) -encodedBytes[399], (short) 137);

        if(value != null) {
            // Stored as decimal text, so the full long range round-trips through Long.valueOf.
            putEncrypted(encryptKey(key), String.valueOf(value));
        } else {
            throw new NullPointerException(decodeString((byte) encodedBytes[29],
                (byte) -encodedBytes[324], (short) 386));
        }
    }

    /**
     * Determine if the Shared preference contains the specified key. Note that this
     * implementation will encrypt the key (when key encryption is enabled) and then perform
     * the "contains" check.  The result is dependent on the Encryption Utility used.
     *
     * @param key Key to check for existence in the Shared Preference file
     * @return true if contains the key, false otherwise
     */
    @Override
    public boolean containsKey(String key) {
        return preferences.contains(encryptKey(key));
    }

    /**
     * Removed the key-value pair from the preference
     * @param key key of the preference
     */
    @Override
    public void removeValue(String key) {
        // Removes under the same transformed key the put methods use. commit writes synchronously
        // before returning.
        preferences.edit().remove(encryptKey(key)).commit();
    }

    private static final byte[] encodedBytes = new byte[] {115, 29, 79, -24, -17, 3, -17, 4, 14, 2, 21, -33, 14, 0, 2, -12, 14, -8, 12, -1,
            -13, 70, -65, -4, 2, 51, -44, 1, 4, 8, 5, -12, 71, 0, 10, -12, 14, -74, 7, -19, 64, -30, -2, 69, -72, -4, 6,
            -10, 12, 9, -10, 4, -16, 22, 3, -14, 41, -34, 2, 8, 64, 0, 10, -12, 14, -50, -32, 3, 10, -4, 8, 72, -72, -9,
            58, 27, -4, -77, -17, 3, -17, 4, 14, 2, 21, -33, 14, 0, 2, -12, 14, -8, 12, -1, -13, 70, -65, -4, 2, 77, 0,
            10, -12, 14, -74, 7, -19, 64, -17, 3, -17, 4, 14, 2, 21, -33, 14, 0, 2, -12, 14, -8, 12, -1, -13, 70, -56,
            3, -14, 41, -34, 2, 8, 64, 0, 10, -12, 14, -74, 7, -19, 64, -17, 3, -17, 4, 14, 2, 21, -33, 14, 0, 2, -12,
            14, -8, 12, -1, -13, 70, -65, -4, 2, 41, -34, 2, 8, 64, 0, 10, -12, 14, -74, 7, -19, 64, -17, 3, -17, 4, 14,
            2, 21, -33, 14, 0, 2, -12, 14, -8, 12, -1, -13, 70, -56, 3, -14, 51, -44, 1, 4, 8, 5, -12, 71, 0, 10, -12,
            14, -74, 7, -19, 64, -17, 3, -17, 4, 14, 2, 21, -33, 14, 0, 2, -12, 14, -8, 12, -1, -13, 70, -56, 3, -14,
            34, -32, 3, 10, -4, 8, 64, 0, 10, -12, 14, -74, 7, -19, 64, 3, -14, 34, -32, 3, 10, -4, 8, 64, 0, 10, -12,
            14, -50, -32, 3, 10, -4, 8, 72, -72, -9, 58, 27, -4, -77, 3, -14, 51, -44, 1, 4, 8, 5, -12, 71, 0, 10, -12,
            14, -50, -32, 3, 10, -4, 8, 72, -72, -9, 58, 27, -4, -77, -17, 3, -17, 4, 14, 2, 21, -33, 14, 0, 2, -12, 14,
            -8, 12, -1, -13, 70, -65, -4, 2, 44, -36, -5, 77, 0, 10, -12, 14, -74, 7, -19, 64, 3, -14, 44, -36, -5, 77,
            0, 10, -12, 14, -50, -32, 3, 10, -4, 8, 72, -72, -9, 58, 27, -4, -77, -17, 3, -17, 4, 14, 2, 21, -33, 14, 0,
            2, -12, 14, -8, 12, -1, -13, 70, -56, 3, -14, 44, -36, -5, 77, 0, 10, -12, 14, -74, 7, -19, 64, -29, -12, 1,
            0, -4, 85, -82, 19, -20, 18, 70, -45, -38, 10, 1, 77, -53, -10, -10, -8, 17, -17, 3, -17, 4, 14, 2, 21, -33,
            14, 0, 2, -12, 14, -8, 12, -1, -13, 70, -52, -8, 8, 5, -16, 75, 0, 10, -12, 14, -81, 14, -7, -1, -6, 18, 70,
            -64, -10, 1, 77, -85, 22, -10, -8, 17, -13, 84, -69, -11, 4, 3, 78, -83, 13, 4, 70, -76, 30, -33, 14, 0, 2,
            -12, 14, -8, 12, -1, -13};
    private static int offset = 0xd0;

    /**
     * Retrieves the value associated with the key from the SharedPreference.  If not found,
     * returns the specified default value
     *
     * @param key      Key used to retrieve from SharedPreference
     * @param defValue Default value to return if the value was not found
     * @return Decrypted value for the specified key, or default value if key was not
     * found
     * @throws SecurePreferencesException a problem occurred while trying to decrypt the value
     */
    @Override
    public String getString(String key, String defValue) throws SecurePreferencesException {
        decodeString((byte) (encodedBytes[53] + 1), (byte) -encodedBytes[399], (short) offset);
        // The key is transformed twice, here and on the next line. Both calls must give the same
        // result, otherwise the default value itself is passed to decrypt.
        if(preferences.contains(encryptKey(key))) {
            String secured = preferences.getString(encryptKey(key), defValue);
            // Decryption and null pointer errors are reported and rethrown. Any other Throwable is
            // reported and swallowed, so the method falls through to return defValue.
            try {
                return utility.decrypt(secured);
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decodeString((byte) encodedBytes[464], (byte) encodedBytes[13], (short) (encodedBytes[13] | 0xf4));
                throw e;
            } catch (NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decodeString((byte) encodedBytes[464], (byte) encodedBytes[13], (short) (encodedBytes[13] | 0xf4));
                throw e;
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decodeString((byte) encodedBytes[464], (byte) encodedBytes[13], (short) (encodedBytes[13] | 0xf4));
            }
        }
        return defValue;
    }

    /**
     * Retrieves the value associated with the key from the SharedPreference.  If not found,
     * returns the specified default value
     *
     * @param key      Key used to retrieve from SharedPreference
     * @param defValue Default value to return if the value was not found
     * @return Decrypted value for the specified key, or default value if key was not
     * found
     * @throws SecurePreferencesException a problem occurred while trying to decrypt the value
     */
    @Override
    public Integer getInt(String key, Integer defValue) throws SecurePreferencesException {
        byte inc = (byte) -encodedBytes[399];
        decodeString(inc, (byte) inc, (short) 353);
        if(preferences.contains(encryptKey(key))) {
            String secured = preferences.getString(encryptKey(key), String.valueOf(defValue));
            try {
                // Text that is not a valid int, for example "12a" or "3000000000", throws
                // NumberFormatException, which the last catch turns into defValue.
                return Integer.valueOf(utility.decrypt(secured));
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decodeString((byte) encodedBytes[34], (byte) encodedBytes[13], (short) (encodedBytes[13] | 0x14a));
                throw e;
            } catch (NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decodeString((byte) encodedBytes[34], (byte) encodedBytes[13], (short) (encodedBytes[13] | 0x14a));
                throw e;
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decodeString((byte) encodedBytes[34], (byte) encodedBytes[13], (short) (encodedBytes[13] | 0x14a));
            }
        }
        return defValue;
    }

    /**
     * Retrieves the value associated with the key from the SharedPreference.  If not found,
     * returns the specified default value
     *
     * @param key      Key used to retrieve from SharedPreference
     * @param defValue Default value to return if the value was not found
     * @return Decrypted value for the specified key, or default value if key was not
     * found
     * @throws SecurePreferencesException a problem occurred while trying to decrypt the value
     */
    @Override
    public Boolean getBoolean(String key, Boolean defValue) throws SecurePreferencesException {
        decodeString((byte) -encodedBytes[3], (byte) -encodedBytes[399], (short) 171);
        if(preferences.contains(encryptKey(key))) {
            String secured = preferences.getString(encryptKey(key), String.valueOf(defValue));
            try {
                // Boolean.valueOf never throws: only "true" in any letter case gives true.
                // Corrupted text such as "yes" therefore reads back as false, not as defValue.
                return Boolean.valueOf(utility.decrypt(secured));
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decodeString((byte) encodedBytes[8], (byte) encodedBytes[13], (short) (encodedBytes[13] | 0x10e));
                throw e;
            } catch (NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decodeString((byte) encodedBytes[8], (byte) encodedBytes[13], (short) (encodedBytes[13] | 0x10e));
                throw e;
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decodeString((byte) encodedBytes[8], (byte) encodedBytes[13], (short) (encodedBytes[13] | 0x10e));
            }
        }
        return defValue;
    }

    /**
     * Retrieves the value associated with the key from the SharedPreference.  If not found,
     * returns the specified default value
     *
     * @param key      Key used to retrieve from SharedPreference
     * @param defValue Default value to return if the value was not found
     * @return Decrypted value for the specified key, or default value if key was not
     * found
     * @throws SecurePreferencesException a problem occurred while trying to decrypt the value
     */
    @Override
    public Long getLong(String key, Long defValue) throws SecurePreferencesException {
        decodeString((byte) encodedBytes[10], (byte) -encodedBytes[399], (short) 103);
        if(preferences.contains(encryptKey(key))) {
            String secured = preferences.getString(encryptKey(key), String.valueOf(defValue));
            try {
                // Text outside the long range, such as "9223372036854775808", throws
                // NumberFormatException and ends in defValue.
                return Long.valueOf(utility.decrypt(secured));
            } catch (SecurePreferencesException e) {
                CaughtExceptionManager.handleException(e);
                decodeString((byte) -encodedBytes[459], (byte) encodedBytes[13], (short) (encodedBytes[13] | 0x31));
                throw e;
            } catch (NullPointerException e) {
                CaughtExceptionManager.handleException(e);
                decodeString((byte) -encodedBytes[459], (byte) encodedBytes[13], (short) (encodedBytes[13] | 0x31));
                throw e;
            } catch (Throwable e) {
                CaughtExceptionManager.handleException(e);
                decodeString((byte) -encodedBytes[459], (byte) encodedBytes[13], (short) (encodedBytes[13] | 0x31));
            }
        }
        return defValue;
    }

    /**
     * Clears Shared Preference file
     */
    @Override
    public void clear() {

        byte inc = (byte) -encodedBytes[399];
        decodeString((byte) 54, inc, (short) (inc | 0x183));
        
        // Removes every entry in the file, including entries not written through this class.
        preferences.edit().clear().commit();
    }

    // PRIVATE API

    private String encryptKey(String key) {
        // Returns the key unchanged when key encryption is off. Reads, writes, removals and
        // contains checks all go through here so they agree on the stored key.
        return (encryptKeys) ? utility.encrypt(key) : key;
    }

    /**
     * Every value is stored as an encrypted string whatever its original type, and the typed
     * getters parse it after decryption.
     */
    private void putEncrypted(String key, String value) throws SecurePreferencesException {
        String secured = utility.encrypt(value);
        // commit blocks until the write reaches disk, so the value is persisted when the put
        // method returns.
        preferences.edit().putString(key, secured).commit();
    }

    // Decodes a string stored in encodedBytes
    private static String decodeString(byte packed0, int packed1, short packed2) {
    	byte[] obfuscation = encodedBytes;
        // The result is 14 + packed0 bytes long; for example, packed0 = 2 gives 16 bytes. A
        // packed0 below -14 throws NegativeArraySizeException.
        byte[] res = new byte[14 + packed0];
        // The first byte is 103 - packed1. Each following byte is the previous one minus the next
        // table entry plus 1.
        int kk = 103 - packed1;
        // jj is advanced before each read, so reads start at index packed2 + 5. The table must
        // hold res.length - 1 entries from there, or ArrayIndexOutOfBoundsException is thrown.
        int jj = packed2 + 4;
        int i = 0;
        while (true) {
            // Only the low 8 bits of kk are kept, so kk itself may drift outside the byte range.
            res[i++] = (byte) kk;
            jj++;
            if (i == res.length) {
                break;
            }
            kk = kk - obfuscation[jj] + 1;
        }
        // This String constructor maps each byte to a char from 0 to 255. intern returns one
        // shared instance per distinct text.
        return new String(res, 0).intern();
    }
}
