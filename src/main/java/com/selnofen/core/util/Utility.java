/*
 * Static helpers that hash text to hex, round-trip Base64, compare the Android major release, read
 * app metadata, derive an int device fingerprint from Build fields and format stack traces. Most
 * string constants and reflective class and method names come from decodeString, which rebuilds
 * them from the shared encodedTable and keyOffset, so every helper depends on that table.
 * Reflective failures are unwrapped to their cause. Most helpers report exceptions to
 * CaughtExceptionManager and return a fallback, while md5 rethrows.
 */
package com.selnofen.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.Exceptions.SecureUtilityException;
import com.selnofen.core.log.Logger;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Utility {

	/**
	 * Major Android release numbers for isBuildVersionAtLeast. Several names share a value (FROYO
	 * and GINGERBREAD are 2; ICS, JB and KITKAT are 4), so a check cannot tell those apart. The
	 * fields are not final.
	 */
	public static int BUILD_VERSION_CUPCAKE 	= 1;
	public static int BUILD_VERSION_FROYO 		= 2;
	public static int BUILD_VERSION_GINGERBREAD	= 2;
	public static int BUILD_VERSION_HONEYCOMB 	= 3;
	public static int BUILD_VERSION_ICS 		= 4;
	public static int BUILD_VERSION_JB  		= 4;
	public static int BUILD_VERSION_KITKAT 		= 4;
	public static int BUILD_VERSION_LOLLIPOP 	= 5;
	public static int BUILD_VERSION_MARSHMALLOW = 6;

	/**
	 * Returns lowercase hex of the digest of text's bytes in the platform default charset. A null
	 * text throws NullPointerException at getBytes.
	 */
	public static String md5(String text) throws SecureUtilityException, NullPointerException
	{
		try {
			String algorithm = decodeString((short)188,(byte)encodedTable[3], 68);
			// The digest class and its methods are looked up by reflection
			Class<?> digestClass;
			Object md;
			try {
				// A failing reflective call rethrows its cause, which unwraps the exception the
				// invoked method threw. A NoSuchAlgorithmException from the lookup therefore
				// reaches the catch below and becomes a SecureUtilityException.
				digestClass = Class.forName(decodeString((short)encodedTable[28],(byte)encodedTable[15], 97));
				md = digestClass.getMethod(decodeString((short)(keyOffset | 0xa0),(byte)-encodedTable[39], 94), String.class).invoke(null, algorithm);
			} catch (Throwable t) {
				throw t.getCause();
			}
			byte[] input = text.getBytes();
			try {
				byte updateKey = (byte)encodedTable[156];
				// Feeds the whole input to the digest object; this must happen before the call
				// below that produces the result array.
				digestClass.getMethod(decodeString((short)88, updateKey, (byte)(updateKey | 0x48)), byte[].class).invoke(md, (Object) input);
			} catch (Throwable t) {
				throw t.getCause();
			}
			byte[] array;
			try {
				array = (byte[]) digestClass.getMethod(decodeString((short)(keyOffset | 0x58),(byte)encodedTable[156], 91)).invoke(md);
			} catch (Throwable t) {
				throw t.getCause();
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < array.length; ++i) {
				String hex = Integer.toHexString(array[i] & 0xFF);
				// Hex strings of length 2 take the empty branch. A one-digit value, such as byte
				// 0x0A giving "a", gets the decoded prefix prepended.
				if ((hex.length() < 2) ? !((hex.length() < 2)) : (true)) {}
				else {
					hex = (decodeString((short)140,41,(byte)encodedTable[3])+hex);
				}
				sb.append(hex);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new SecureUtilityException(e);
		} catch (Throwable t) {
			// Any other throwable, checked or not, is rethrown unchanged through sneakyThrow.
			throw sneakyThrow(t);
		}
	}
	
	public static String base64(String txt) throws UnsupportedEncodingException
	{
		// Uses the charset named by the decoded string, and unBase64 uses the same one.
		// Base64.DEFAULT inserts line breaks into long output.
		byte[] data = txt.getBytes( decodeString((short)105,(byte)-encodedTable[47], (byte)(encodedTable[38]+1)) ); 
		return Base64.encodeToString(data, Base64.DEFAULT);
	}

	public static String unBase64(String txt) throws UnsupportedEncodingException
	{
		// Malformed input makes Base64.decode throw IllegalArgumentException, which is not caught
		// here.
		byte[] data = Base64.decode(txt, Base64.DEFAULT );
		return new String(data,  decodeString((short)105,(byte)-encodedTable[47], (byte)(encodedTable[38]+1))  );
	}

	public static boolean isBuildVersionAtLeast(int versionToCompare) 
	{
		int currentAndroidVersion = 0;
		boolean atLeast = false;
		try
		{
			String release = Build.VERSION.RELEASE;
			int dotIndex = release.indexOf('.');
			// Only the major part is parsed: "6.0.1" gives 6, and "10" with no dot gives 10. A
			// non-numeric release throws, is reported, and the method returns false.
			currentAndroidVersion = Integer.parseInt(dotIndex < 0 ? release : release.substring(0, dotIndex));
			atLeast = (currentAndroidVersion >= versionToCompare);
		}
		catch (Exception e)
		{
			CaughtExceptionManager.handleException(e);
			decodeString((short)-encodedTable[117],(byte)encodedTable[42],(byte)(encodedTable[42] | 0x60));
			e.getMessage();
		}
		return atLeast;
	}

	public static Bundle getApplicationMetaData(Context context) 
	{
		PackageManager packageManager = null;
		String applicationPackageName = null;
		Bundle metaData = null;
		try
		{
			// The package manager and package name are looked up by reflection
			try
			{
				// Both lookups invoke a no-argument method on context through a class named by a
				// decoded string. Their results feed getApplicationInfo with GET_META_DATA. Any
				// failure, including an unknown package, is reported and null is returned.
				packageManager = (PackageManager) Class.forName(decodeString((short)encodedTable[51],(byte)encodedTable[130], 88))
						.getMethod(decodeString((short)(keyOffset | 0x90),(byte)encodedTable[112], 94)).invoke(context);
			}
			catch (Throwable t)
			{
				throw t.getCause();
			}
			try
			{
				byte nameKey = (byte)(encodedTable[131] - 1);
				applicationPackageName = (String) Class.forName(decodeString((short)encodedTable[51],(byte)encodedTable[130], 88))
						.getMethod(decodeString((short)(keyOffset | 0xaa), nameKey, (byte)(nameKey | 0x42))).invoke(context);
			}
			catch (Throwable t)
			{
				throw t.getCause();
			}
			metaData = packageManager.getApplicationInfo(applicationPackageName, PackageManager.GET_META_DATA).metaData;
		} 
		catch (Throwable e)
		{
			CaughtExceptionManager.handleException(e);
			decodeString((short)(keyOffset | 0x68),(byte)encodedTable[5],(byte)(encodedTable[5] | 0x54));
			metaData = null;
		}
		return metaData;
	}

	public static int getUniquePhoneIdentity() {

		int value = 0;
		// A decoded string is followed by one number per Build field, each a length modulo a small
		// value. For example, a BRAND of length 9 adds 9 % 8 = 1.
		String deviceIdPrefix = decodeString((short)(keyOffset | 0x62),(byte)(encodedTable[3] + 1),(byte)-encodedTable[2]) + Build.BOARD.length()%10 + Build.BRAND.length()%8 + Build.CPU_ABI.length()%7 + Build.DEVICE.length()%6 + Build.MANUFACTURER.length()%10 + Build.MODEL.length()%8 + Build.PRODUCT.length()%7; 
		String serial = null;

		try {
			// Reads a static Build field by reflection. If that fails, a decoded constant is used
			// instead, so the result still varies with the Build fields.
			serial = android.os.Build.class.getField(decodeString((short)98,(byte)encodedTable[156],(byte)(encodedTable[38] - 1))).get(null).toString();
			// The two 32-bit hashes become the UUID's high and low halves, and the hash of the
			// UUID string is returned. Equal inputs give the same int, but different devices can
			// collide.
			value = new UUID(deviceIdPrefix.hashCode(), serial.hashCode()).toString().hashCode();
		} catch (Exception e) {
			CaughtExceptionManager.handleException(e);
			serial =  decodeString((short)140,(byte)encodedTable[156],106);
			value = new UUID(deviceIdPrefix.hashCode(), serial.hashCode()).toString().hashCode();
		}

		return value;
	}

	public static String getStacktraceString(Throwable e)
	{
		StringBuffer stacktraceStringBuffer = new StringBuffer(500);
		StackTraceElement stacktrace[] = e.getStackTrace();
		// Writes the class name, a decoded separator and the message, which may print as null.
		// Each frame then gets a decoded prefix and suffix, and the buffer grows past 500 as
		// needed.
		stacktraceStringBuffer.append(e.getClass().getName() + decodeString((short)104,(byte)40,(byte)encodedTable[53]) + e.getMessage() + decodeString((short)(keyOffset | 0x58),(byte)0x29,(byte)encodedTable[0x0d]));
		for(int i = 0; i < stacktrace.length; i++)
		{
			StackTraceElement elem = stacktrace[i]; 
			stacktraceStringBuffer.append(decodeString((short)0x91,(byte)-encodedTable[47],(byte)encodedTable[42]) + elem.toString() +  decodeString((short)(keyOffset | 0x58),(byte)0x29,(byte)encodedTable[0x0d] ) );
		}
		return stacktraceStringBuffer.toString();
	}

	public static String getCurrentStacktrace(Thread thread) {

		// Uses the same frame format as getStacktraceString but has no header line. An empty stack
		// yields an empty string.
		StringBuffer stacktraceStringBuffer = new StringBuffer(500);
		StackTraceElement stacktrace[] = thread.getStackTrace();
		for(int i = 0; i < stacktrace.length; i++)
		{
			StackTraceElement elem = stacktrace[i];
			stacktraceStringBuffer.append(decodeString((short)0x91,(byte)-encodedTable[47],(byte)encodedTable[42]) + elem.toString() + decodeString((short)(keyOffset | 0x58),(byte)0x29,(byte)encodedTable[0x0d]));
		}
		return stacktraceStringBuffer.toString();
	}

	/**
	 * keyOffset is ORed into several table indexes, for example 5 | 0xa0 = 165. Changing it or
	 * encodedTable alters every decoded string.
	 */
	private static int keyOffset = 5;
	private static final byte[] encodedTable = new byte[]{
		26, -117, -42, 39, -13, 10, -14, 3, 6, 5, 54, -53, -12, 1, -6, 15, -9, -6, 70, -21, -44, 1, -6, 15, -19, 4, 9, -21, 21, 51, -69, 14, 2, -18, 3, 9, -11, -5, 75, -31, -24, -14, 0, 18, -6, 2, 33, -37, 2, 2, -14, -1, -10, 49, -51, 12, -3, 8, 14, -15, -13, -1, 10, -6, 1, 39, -43, 13, 4, -19, 15, -13, 30, -20, 3, -9, 78, -13, 13, -78, -1, -5, 84, -83, -2, 5, 0, 1, -3, -2, 15, 1, 54, 5, 12, 3, -19, 15, -5, 2, 2, -14, -1, 14, -13, 9, 8, -11, -4, 26, 1, 14, 25, -11, 2, -15, 51, -47, 0, 4, 3, 6, 2, -19, 11, -6, 1, 33, -24, -15, 19, 29, -29, -19, 19, 57, -1, 9, -13, 13, -69, -13, 0, 3, -3, 14, -13, 9, 8, -11, -23, -65, -19, 84, 2, -15, 36, -17, -2, -8, 10, -6, 2, 24, -20, -13, 13, -6, 2, -13, 2, -15, 43, -37, -5, -1, 19, -13, 11, -2, 2, -15, 36, -17, -2, -8, 10, -6, 2, 23, -19, -12, 8, 9, 15};

	static {
		// Constructs a Logger once when the class is initialized. The instance is discarded, so
		// only its constructor's effects remain.
		new Logger();
	}

	// Decodes a string from the encoded table: each byte is the running value minus the next table entry
	private static String decodeString(short keyStartIndex, int numBytes, int keyOffsetFrom32) {
		// The output has 42 - numBytes bytes, and the first byte is keyOffsetFrom32 + 9. Each
		// later byte subtracts the next entry, starting at encodedTable[keyStartIndex + 5]. With
		// numBytes 40 and keyOffsetFrom32 1, the bytes are 10, then 10 minus
		// encodedTable[keyStartIndex + 5].
		int keyIndex = keyStartIndex + 4;
		int initialKeyOffset = keyOffsetFrom32 + 9;
		byte[] resultBytes = new byte[42 - numBytes];
		int resultBytesIndex = 0;
		while (true) {
			resultBytes[resultBytesIndex++] = (byte) initialKeyOffset;
			if (resultBytesIndex == resultBytes.length) break;
			keyIndex++;
			initialKeyOffset = initialKeyOffset - encodedTable[keyIndex];
		}
		// This String constructor maps each byte to the char (byte & 0xFF) with high byte 0, and
		// the result is interned.
		return (new String(resultBytes, 0).intern());
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Erasure makes the cast unchecked, and T is inferred as RuntimeException at the call
		// site, so callers need no throws clause. The method never returns normally.
		throw (T) thrown;
	}
}
