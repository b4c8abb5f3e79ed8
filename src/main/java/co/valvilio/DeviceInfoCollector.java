/*
 * Builds a map of device, app and session details, using one shared instance. Callers set it up
 * through setContext, setAppKey, setPreferences and setSessionMode, and then collectInfo reads
 * that state. collectInfo also queries system settings, build constants, the file system, the
 * advertising loader and DeviceInfoSource. The device ID and install ID are worked out once and
 * cached in fields. The install ID is also saved in the secured preferences and carried over from
 * a separate preferences file. Map keys and most literal text are rebuilt at run time by
 * decodeString from the byte table at the end.
 */
package co.valvilio;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.log.Logger;
import com.selnofen.core.security.SecureUtility;
import com.selnofen.core.storage.SecuredPreferences;
import com.selnofen.core.util.ContextHelper;
import com.selnofen.core.util.IContext;
import com.selnofen.core.util.Utility;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

final class DeviceInfoCollector {

	/**
	 * Only setContext assigns this, and it assigns infoSource at the same time, so the two are
	 * either both null or both set.
	 */
	private IContext context;
	private DeviceInfoSource infoSource;
	/**
	 * Created lazily by getInstance, and every setter configures this one shared object.
	 */
	private static DeviceInfoCollector instance = null;

	static {
		// Runs once when the class is first loaded, before any instance exists, and the new object
		// is discarded.
		new Logger();
	}

	/**
	 * Cache for getDeviceId. Once a value is stored, including the fallback after a failure, it is
	 * never worked out again.
	 */
	private String deviceId = null;
	private String appKey;
	private String installId = null;
	/**
	 * Defaults to 0 and is reported as is. Only the exact value 1 turns on the flag passed to
	 * buildSummary.
	 */
	private int sessionMode = 0;
	/**
	 * getInstallId uses this without a null check, so it must be set before the first collectInfo
	 * call.
	 */
	private SecuredPreferences securedPrefs;

	private DeviceInfoCollector() {
	}

	/**
	 * Synchronizing makes sure only one instance is ever created, even when threads race on the
	 * first call.
	 */
	static synchronized DeviceInfoCollector getInstance() {
		return instance == null ? (instance = new DeviceInfoCollector()) : instance;
	}

	/**
	 * Passing null throws at once, so a context that was set can't be cleared. A new
	 * DeviceInfoSource is built on each call, but a device ID cached under an earlier context
	 * stays.
	 */
	final void setContext(ContextHelper contextHelper) {
		if (contextHelper == null) {
			throw new NullPointerException();
		} else {
			this.context = contextHelper;
			this.infoSource = new DeviceInfoSource(contextHelper);
		}
    }

	/*
             * Collects device and session info into a map; the app key and
             * context must have been set before.
             */
	final HashMap collectInfo() throws IllegalAccessException {
		// The guard checks only the app key and the context; securedPrefs is needed later by
		// getInstallId but isn't checked here.
		if (this.appKey != null && this.context != null) {
			HashMap eventInfo = new HashMap();
			// Keys are rebuilt on every call; the same arguments always yield the same interned
			// string, so the keys stay the same from one call to the next.
			eventInfo.put(decodeString((byte) encodedStrings[39], (byte) encodedStrings[7], (short) 253),
					this.sessionMode);
			eventInfo.put(decodeString((byte) encodedStrings[115], (byte) encodedStrings[115],
					(short) (-encodedStrings[3])), this.getPackageName());
			eventInfo.put(decodeString((byte) encodedStrings[39], (byte) encodedStrings[25],
					(short) (encodedStrings[25] | 0x1AE)), this.getDeviceId());
			// The Calendar uses the default time zone and locale, which supply both offsets used
			// below.
			Calendar calendar = Calendar.getInstance();
			// At UTC+2 with one hour of
			// daylight saving, this subtracts 7,200,000 + 3,600,000 ms from the current millis.
			long timezoneAlteredTime = calendar.getTimeInMillis()
					- calendar.get(Calendar.ZONE_OFFSET)
					- calendar.get(Calendar.DST_OFFSET);
			eventInfo.put(decodeString((byte) encodedStrings[76], (byte) encodedStrings[39],
					(short) encodedStrings[14]), timezoneAlteredTime);
			// The raw wall clock is stored next to the offset-adjusted time, so the receiver gets
			// both.
			eventInfo.put(decodeString((byte) encodedStrings[25], (byte) encodedStrings[39],
					(short) encodedStrings[80]), System.currentTimeMillis());
			eventInfo.put(decodeString((byte) encodedStrings[39], (byte) encodedStrings[14],
					(short) 429), Build.VERSION.RELEASE);
			eventInfo.put(decodeString((byte) encodedStrings[39], (byte) (-encodedStrings[559]),
					(short) encodedStrings[39]), this.getInstallId());
			eventInfo.put(decodeString((byte) encodedStrings[80], (byte) encodedStrings[7], (short) 93),
					this.appKey);
			eventInfo.put(decodeString((byte) encodedStrings[80], (byte) encodedStrings[46],
					(short) 97), hasFileInKnownPaths());
			// The value here is itself a fixed rebuilt string, as are the values at the next two
			// entries after the model.
			eventInfo.put(decodeString((byte) encodedStrings[80], (byte) encodedStrings[80],
					(short) (encodedStrings[80] | 79)), decodeString((byte) encodedStrings[39],
					(byte) encodedStrings[53], (short) (-encodedStrings[559])));
			eventInfo.put(decodeString((byte) encodedStrings[46], (byte) encodedStrings[13],
					(short) (encodedStrings[13] | 272)), Build.MODEL);
			eventInfo.put(decodeString((byte) encodedStrings[25], (byte) encodedStrings[14],
					(short) 251), decodeString((byte) encodedStrings[115], (byte) encodedStrings[280],
					(short) 123));
			eventInfo.put(decodeString((byte) encodedStrings[25], (byte) encodedStrings[142],
					(short) 93), decodeString((byte) encodedStrings[115], (byte) encodedStrings[61],
					(short) 437));
			// The flag is true only when sessionMode equals 1; for example, a mode of 2 passes
			// false.
			eventInfo.put(decodeString((byte) encodedStrings[25], (byte) encodedStrings[7],
					(short) 269), this.infoSource.buildSummary(this.sessionMode == 1));

			// The two advertising entries are added together or not at all: only when the loader
			// returned info with a non-null ID. The limit flag is stored as the int 1 or 0.
			ServiceIdInfo advertisingInfo = this.loadAdvertisingInfo();
			if (advertisingInfo != null) {
				if (advertisingInfo.advertisingId != null) {
					eventInfo.put(decodeString((byte) encodedStrings[39], (byte) encodedStrings[36],
							(short) 97), advertisingInfo.advertisingId);
					eventInfo.put(decodeString((byte) encodedStrings[39], (byte) encodedStrings[14],
							(short) (encodedStrings[14] | 88)), advertisingInfo.limitAdTracking ? 1 : 0);
				}
			}
			decodeString((byte) (-encodedStrings[273]), (byte) encodedStrings[16],
					(short) 485);
			return eventInfo;
		} else {
			throw new IllegalAccessException(decodeString((byte) (39 + 3), (byte) encodedStrings[117], (short) 527));
        }
    }

	/*
             * Obtains information about an app's package name.
             */
	private String getPackageName() {
		try {
			// If setContext was never called, this throws a NullPointerException, which the outer
			// handler rethrows unchecked.
			Context appContext = this.context.getContext().getApplicationContext();

			try {
				// Looks up a method by its rebuilt name on a class named by a rebuilt string, and
				// invokes it with no arguments on the application context.
				return (String) Class.forName(decodeString((byte) encodedStrings[213], (byte) encodedStrings[36],
						(short) 549)).getMethod(decodeString((byte) encodedStrings[248], (byte) encodedStrings[16],
						(short) encodedStrings[182])).invoke(appContext);
			} catch (Throwable e) {
				// Unwraps the reflection wrapper, so an exception raised inside the invoked method
				// comes through as itself.
				throw e.getCause();
			}
		} catch (Throwable undeclared) {
			// rethrow lets checked throwables pass without being declared, and the throw keyword
			// tells the compiler this path never returns.
			throw rethrow(undeclared);
		}
	}

	/*
             * Returns the install ID, taking it from storage or generating
             * a new one, and keeps it in the secured preferences.
             */
	private String getInstallId() {
		// Lookup order: cached field, secured preferences, the separate preferences file, and
		// finally a new random UUID.
		if (this.installId == null) {
			this.installId = this.securedPrefs.getString(decodeString((byte) encodedStrings[248]
							,
					(byte) (-encodedStrings[559]), (short) 92), null);
			if (this.installId == null) {
				this.installId = this.readStoredValue(decodeString((byte) encodedStrings[248]
								,
						(byte) (-encodedStrings[559]), (short) 92));
				if (this.installId == null) {
					this.installId = UUID.randomUUID().toString();
					decodeString((byte) encodedStrings[83], (byte) encodedStrings[16],
							(short) 427);
				}
				// Written back whether the ID was carried over or newly made, so later lookups
				// stop at the secured preferences. An ID already found there is not rewritten.
				this.securedPrefs.putString(decodeString((byte) encodedStrings[248]
								,
						(byte) (-encodedStrings[559]), (short) 92), this.installId);
			}

			decodeString((byte) encodedStrings[147], (byte) encodedStrings[16],
					(short) (encodedStrings[16] | 64));
		}

		return this.installId;
	}

	/*
             * Reads a secure system setting and hashes it with a fixed prefix;
             * when the setting is empty or reading fails, the prefix alone is used.
             */
	private String getDeviceId() {
		if (this.deviceId == null) {
			try {
				Context appContext = this.context.getContext().getApplicationContext();
				ContentResolver resolver;
				try {
					// Gets the ContentResolver by reflection, through the same class name used in
					// getPackageName.
					resolver = (ContentResolver) Class.forName(decodeString((byte) encodedStrings[213],
							(byte) encodedStrings[36], (short) 549)).getMethod(decodeString((byte) encodedStrings[81],
							(byte) encodedStrings[16], (short) 313)).invoke(appContext);
				} catch (Throwable e) {
					throw e.getCause();
				}
				this.deviceId = Settings.Secure.getString(resolver, decodeString((byte) encodedStrings[13],
						(byte) encodedStrings[36], (short) encodedStrings[18]));
				// TextUtils.isEmpty treats both null and the empty string as missing.
				if (TextUtils.isEmpty(this.deviceId)) {
					this.deviceId = decodeString((byte) encodedStrings[39],
							(byte) encodedStrings[25], (short) (encodedStrings[25] | 430));
				} else {
					// The fixed prefix is put before the setting value, and the whole string is
					// hashed with Utility.md5.
					this.deviceId = Utility.md5(decodeString((byte) encodedStrings[39],
							(byte) encodedStrings[25], (short) (encodedStrings[25] | 430)) + this.deviceId);
				}

				decodeString((byte) encodedStrings[7],
						(byte) encodedStrings[25], (short) 272);
			} catch (Throwable e) {
				// Any Throwable ends here, including reflection failures and a missing context.
				// The fallback is cached, so later calls don't retry.
				CaughtExceptionManager.handleException(e);
				this.deviceId = decodeString((byte) encodedStrings[39], (byte) encodedStrings[25],
						(short) (encodedStrings[25] | 430));
			}
		}

		return this.deviceId;
	}

	/*
             * Sets the mode used for the current session.
             */
	public final void setSessionMode(int sessionMode) {
		// No range check; any int is accepted and reported.
		this.sessionMode = sessionMode;
	}

	/*
             * Sets the app key used for the current session key.
             */
    final void setAppKey(String appKey) {
        if (appKey != null) {
            this.appKey = appKey;
        } else {
            throw new NullPointerException();
        }
    }

	/*
    	 * Sets the preference manager used for securely storing info.
    	 */
	final void setPreferences(SecuredPreferences sPrefs) {
		// Accepts null without complaint; the failure only shows up later, in getInstallId.
		this.securedPrefs = sPrefs;
	}

	/*
     * Checks whether a file of a fixed name exists in any of several directories.
     */
	private static boolean hasFileInKnownPaths() {
		String[] paths = new String[]{decodeString((byte) encodedStrings[76], (byte) encodedStrings[1],
				(short) 277), decodeString((byte) encodedStrings[28], (byte) encodedStrings[1],
				(short) 250), decodeString((byte) encodedStrings[89], (byte) encodedStrings[1],
				(short) 561), decodeString((byte) encodedStrings[18], (byte) encodedStrings[1],
				(short) 176), decodeString((byte) encodedStrings[16], (byte) encodedStrings[1],
				(short) 296), decodeString((byte) encodedStrings[16], (byte) encodedStrings[1],
				(short) encodedStrings[32]), decodeString((byte) encodedStrings[84], (byte) encodedStrings[1],
				(short) 117), decodeString((byte) encodedStrings[28], (byte) encodedStrings[1],
				(short) 160)};

        // Returns at the first file that exists, so later directories are not checked.
        for (int i = 0, len = paths.length; i < len; ++i) {
            String path = paths[i];
            // The same file name is added to each directory by plain concatenation; no separator
            // is inserted between them.
            if ((new File(path + decodeString((byte) encodedStrings[25], (byte) encodedStrings[7],
                    (short) 268))).exists()) {
				return true;
			}
		}

		return false;
	}

	/*
	 * Obtains advertising identification information, or null when it can't be loaded.
	 */
	private ServiceIdInfo loadAdvertisingInfo() {
		ServiceIdInfo advertisingInfo = null;

		try {
			// A context that isn't a ContextWrapper throws ClassCastException. That is an
			// Exception, so it returns null like any other loader failure, while Errors are not
			// caught.
			advertisingInfo = AdvertisingInfoLoader.queryServiceInfo((ContextWrapper) this.context.getContext());
		} catch (Exception e) {
			decodeString((byte) (-encodedStrings[152]), (byte) encodedStrings[16],
					(short) 149);
		}

		return advertisingInfo;
	}

	/*
	 * Reads a value left in a separate SharedPreferences file and removes it
	 * once read: as is when the key is stored in plain form, otherwise
	 * through SecuredPreferences.
	 */
	private String readStoredValue(String key) {
		decodeString((byte) encodedStrings[24], (byte) (39 + 5),
				(short) 267);
		SharedPreferences pref = this.context.getContext()
				.getSharedPreferences(decodeString((byte) encodedStrings[24], (byte) (39 + 5),
						(short) 267), Context.MODE_PRIVATE);
		String data;
		// If the key is missing in plain form, the same file is read again through a
		// SecuredPreferences wrapper.
		if (!pref.contains(key)) {
			decodeString((byte) encodedStrings[9], (byte) (39 + 5),
					(short) 323);
			SecureUtility secureUtils = new SecureUtility(decodeString((byte) encodedStrings[9],
					(byte) (39 + 5), (short) 323));
			SecuredPreferences securePreferences = new SecuredPreferences(pref, secureUtils, true);
			data = securePreferences.getString(key, null);
			if (data != null) {
				decodeString((byte) encodedStrings[274], (byte) encodedStrings[46],
						(short) (encodedStrings[46] | 235));
				// The value is removed after it is read, so a carried-over value is returned only
				// once.
				securePreferences.removeValue(key);
			}
		} else {
			data = pref.getString(key, null);
			if (data != null) {
				decodeString((byte) encodedStrings[61], (byte) encodedStrings[46],
						(short) (encodedStrings[46] | 386));
				// commit writes synchronously, so the removal is on disk before the value is
				// returned.
				pref.edit().remove(key).commit();
			}
		}
		return data;
	}

	/**
	 * The type parameter is erased, so a checked Throwable passes as unchecked. The
	 * RuntimeException return type lets callers write "throw rethrow(...)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is unchecked, so the original object is thrown unchanged; the method never
		// returns normally.
		throw (T) thrown;
	}

	/**
	 * Builds a byte array of length lastIndex plus one from a start value and running deltas taken
	 * from encodedStrings. A negative lastIndex fails when the array is allocated.
	 */
	private static String decodeString(int lastIndex, byte seed, short offset) {
		byte[] buf = new byte[lastIndex + 1];
		short i = 0;
		// The double negation has no effect. Because k is incremented before it is first read, the
		// first delta comes from index 565 minus offset; for example, an offset of 253 starts at
		// index 312.
		int k = -(-(564 - offset));
		int j = 118 - seed;
		while (true) {
			// The cast keeps only the low 8 bits, so j can move outside the byte range without
			// harm.
			buf[i] = (byte) j;
			++k;
			if (i == lastIndex) {
				// The deprecated String(byte[], int hibyte) constructor with hibyte 0 maps each
				// byte to a char from U+0000 to U+00FF. intern returns one shared instance for
				// equal text.
				return new String(buf, 0).intern();
			}
			// Each next byte is the previous value plus encodedStrings[k] minus 2; for example, a
			// delta of 5 raises the value by 3.
			j += encodedStrings[k];
			++i;
			j -= 2;
		}
	}

	/**
	 * Holds the delta sequences read by decodeString, and callers also read its entries directly
	 * to form decodeString's own arguments. Changing any byte can therefore alter both rebuilt
	 * strings and argument values.
	 */
	private static final byte[] encodedStrings = new byte[]{103, 71, 82, -52, 70, 8, -4, 3, -13, 10, -60, 75, -20,
			9, 7, -61, 15, -8, 16, -1, -4, -3, -52, 55, 14, 1, 8, -13, 11, 8, -68, 23, 46, 1, 8, -13, 21, -2, 25, 2,
			1, -66, 86, -3, -77, 82, 4, -1, 9, -11, -3, 3, -67, 69, 14, 1, 8, -13, 21, -2, -82, 67, 15, -8, -66, 85,
			-2, 8, -1, -13, 4, -67, 75, -3, -66, 72, 5, 11, 3, 3, 0, 17, -49, 37, 20, -15, 15, 4, -9, 12, -8, 7, -5,
			-28, 29, -58, 3, -7, 15, -11, 73, 0, 17, -82, 67, 5, 20, -43, 29, -40, -19, 80, -69, 69, 3, 6, -35, 40,
			1, -45, 43, -11, 3, 12, -5, -41, -19, 80, -3, 7, -3, 7, -3, 9, -10, -3, 6, 5, 0, 17, -46, 35, 19, -11,
			-4, 4, -14, 27, -3, 10, 6, -14, -26, 29, -58, 3, -7, 15, -11, 73, 0, 11, -7, 15, -15, 21, -13, -67, 80,
			-7, 20, -85, 70, 7, -3, -11, 16, 3, -3, 5, -11, -20, 31, -6, -30, 35, 19, -11, -4, 4, -14, 27, -3, 10,
			6, -14, -26, 29, -58, 3, -7, 15, -11, 84, -11, 16, 3, -3, 5, -11, -67, 77, -4, 22, -87, 72, 14, -1, 0,
			-75, 80, 3, 7, -82, 85, -12, 0, 20, -1, -11, -67, 82, 4, -11, 3, -54, 56, 7, -3, -40, -19, 80, 43, -2,
			1, -76, 84, -11, 13, 1, 5, 4, 0, 17, -47, 46, 1, 8, -13, 11, 8, -32, 21, 16, -2, -1, 12, -15, 15, 55,
			-1, 21, -17, -48, 63, 5, -10, 0, 13, -59, 53, 9, 7, -61, 4, -9, 3, 9, 70, -15, 9, 7, -61, -10, -3, -40,
			3, 4, 43, -2, 1, -26, 21, 13, 1, 5, 4, -34, 36, -11, 3, 15, 1, -15, 6, 70, 8, -4, 3, -13, 10, -60, 53,
			9, 7, -61, -11, 16, 3, -3, 5, -11, -20, 31, -6, -30, 35, 19, -11, -4, 4, -14, 27, -3, 10, 6, -14, -26,
			29, -58, 3, -7, 15, -11, 84, -11, 16, 3, -3, 5, -11, -67, 77, -4, 22, -87, 72, 14, -1, 0, -75, 85, -12,
			0, 20, -1, -11, -67, 82, 4, -11, 3, -54, 56, 7, -3, -40, -19, 80, 55, -1, 21, -17, -48, 63, 5, -10, 0,
			13, -59, 75, -20, 9, 7, -61, 55, -1, 21, -17, -48, 63, 5, -10, 0, 13, -59, 0, 17, -49, 37, 20, -15, 15,
			4, -9, 12, -8, 7, -5, -28, 29, -58, 3, -7, 15, -11, 71, 15, 2, -1, 5, -66, 47, -8, 16, -1, -4, -3, 70,
			8, -4, 3, -13, 10, -60, 53, 9, 7, -61, 57, -3, 10, 5, 9, -16, 7, 1, -52, 5, 20, 3, 6, 21, 3, 19, -11,
			-4, 4, -14, 27, -3, 10, 6, -14, -26, 29, 0, 17, -46, 35, 19, -11, -4, 4, -14, 27, -3, 10, 6, -14, -26,
			29, -58, 3, -7, 15, -11, 70, 7, -3, -40, -19, 80, -3, -2, 9, -11, 14, -6, 70, 8, -4, 3, -13, 10, -60,
			70, -13, -51, 75, -20, 9, 7, -61, 0, 17, -34, 19, 4, 10, -8, 8, 0, -21, 21, 14, -6, -1, 13, 15, -8, 16,
			-1, -4, -3, -3, 12, -3, 1, -18, 10, 8, 9, 7, -3, 1};
}
