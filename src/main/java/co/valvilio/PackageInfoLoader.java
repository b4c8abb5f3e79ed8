/*
 * Looks up a package through the package manager and builds an AppInfo from the result, or reports
 * whether the package has a nonzero icon. Class, method and field names are rebuilt at run time by
 * decodeString from encodedData and reached by reflection, so each read goes through
 * Class.forName, then getField or getMethod, then get on the PackageInfo. loadPackageInfo fetches
 * the PackageInfo and hands it to createAppInfo, which calls getAppLabel for the label. Most
 * failures are passed to CaughtExceptionManager and become null, while isPackageInstalled rethrows
 * them unchecked. seedA and seedB are static counters updated on several branches, and their
 * values never reach a returned result.
 */
package co.valvilio;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.log.Logger;
import com.selnofen.core.util.IContext;

final class PackageInfoLoader {
    private static int seedA = 0;
    private static int seedB = 1;
    /**
     * Delta table read by decodeString; several of its entries are also read directly as the
     * start, offset and length arguments of decodeString calls.
     */
    private static final byte[] encodedData = {75, 119, -101, 51, 16, -7, 17, 0, -3, -2, -51, 56, 15, 2, 9, -12, 12, 9, -67, 69, 0, -60, 37, 20, 5, 11, -7, 9, 1, -21, 23, 16, -10, 9, 1, 16, 9, -8, 9, 15, -14, 16, 4, -7, 9, 2, -29, 22, 15, -5, 16, -7, 17, 0, -3, -2, -51, 56, 15, 2, 9, -12, 12, 9, -67, 69, 0, -60, 37, 20, 5, 11, -7, 9, 1, -25, 40, -5, 12, 18, -10, -1, 22, -12, -33, 50, 3, -36, 40, -5, 12, -31, 37, -8, 4, 10, -65, 4, -6, 16, -10, 42, 43, 8, -81, 81, 4, -76, 76, -3, 15, 2, -75, 76, 8, -75, 68, 18, 3, -77, 76, 8, -5, 12, -76, 73, 12, 6, -79, 68, 18, 3, -29, 20, 5, 11, -7, 9, 1, -66, 32, -21, 81, 6, 12, 4, 4, -40, 40, 8, 4, -16, 14, 3, -21, 24, 7, -5, -12, 5, 11, -7, 9, 1, -20, 22, 15, -5, 1, 18, -33, 20, 5, 11, -7, 9, 1, -25, 40, -5, 12, 18, -10, -1, 22, -12, -33, 50, 3, -36, 40, -5, 12, -31, 37, -8, 4, 10, -65, 4, -6, 16, -10, 42, 43, 8, -81, 81, 4, -76, 68, 18, 3, -77, 76, 8, -5, 12, -76, 73, 12, 6, -79, 68, 18, 3, -29, 20, 5, 11, -7, 9, 1, -66, 32, -21, 81, 18, -10, -1, 22, -12, -33, 50, 3, -36, 40, -5, 12, -31, 37, -8, 4, 10, -65, 4, -6, 16, -10, 40, 54, -18, 5, 14, 7, -8, 9, 2, -63, -9, 68, 18, 3, -29, 20, 5, 11, -7, 9, 1, -66, 32, -21, 81, -80, 15, 60, 16, 3, 0, 6, -50, -21, 81, -14, 16, 4, -7, 9, 2, -40, 47, -8, 4, 18, 3, -1, 0, -3, 1, 22, -8, 9, 2, -34, 40, -5, 12, 16, -7, 17, 0, -3, -2, -51, 56, 15, 2, 9, -12, 12, 9, -67, 69, 0, -60, 22, 50, 3, -1, 0, -3, 1, 22, -8, 9, 2, -34, 40, -5, 12, -8, 21, 4, -28, 30, -9, 0, 22, -12, -14, 24, 7, -5};

    static {
        // Creates a Logger once, when the class is first initialized; the instance is not kept.
        new Logger();
    }

    /**
     * Returns null when the package is absent or any lookup fails. The label and the flag GET_META_DATA are
     * passed through unchanged.
     */
    static AppInfo loadPackageInfo(IContext packageProvider, String packageName) {
        PackageInfo packageInfo;
        try {
            try {
                PackageManager packageManager = packageProvider.getPackageManager();
                try {
                    // Method.invoke wraps an exception thrown by the called method in an
                    // InvocationTargetException, and rethrowing getCause unwraps it so the
                    // NameNotFoundException catch below can match an absent package.
                    packageInfo = (PackageInfo) Class.forName(decodeString((byte) encodedData[352], 347, (byte) -encodedData[354]))
                            .getMethod(decodeString((byte) encodedData[12], 183, (byte) encodedData[14]), String.class, int.class)
                            .invoke(packageManager, new Object[]{packageName, PackageManager.GET_META_DATA});
                } catch (Throwable th) {
                    throw th.getCause();
                }
            } catch (PackageManager.NameNotFoundException unused) {
                // An absent package yields null without being reported.
                return null;
            }
        } catch (Throwable th) {
            // Any other failure, including from getPackageManager or the reflective lookup, is
            // reported and yields null.
            CaughtExceptionManager.handleException(th);
            return null;
        }
        int i = seedA + 99;
        seedB = i % 128;
        try {
            return createAppInfo(packageProvider, packageInfo);
        } catch (Throwable th) {
            CaughtExceptionManager.handleException(th);
            return null;
        }
    }

    /**
     * Reads the icon, the label, a flag bit, a text-or-number field and two long fields from
     * packageInfo and packs them into an AppInfo whose enabled state is icon != 0. Returns null if
     * the icon read, the fallback read in the catch, or the final assembly throws.
     */
    static AppInfo createAppInfo(IContext packageProvider, PackageInfo packageInfo) {
        int icon;
        // These defaults survive when the inner block fails partway: an empty label and text, and
        // flag false.
        String appLabel = "";
        boolean flagBitSet = false;
        String fieldText = "";
        try {
            icon = ((ApplicationInfo) Class.forName(decodeString((byte) encodedData[352], 301, (byte) -encodedData[75]))
                    .getField(decodeString((byte) encodedData[352], (short) encodedData[301], (byte) encodedData[95]))
                    .get(packageInfo)).icon;
            try {
                appLabel = getAppLabel(packageProvider, packageInfo);
                Object applicationInfo = Class.forName(decodeString((byte) encodedData[352], 301, (byte) -encodedData[75]))
                        .getField(decodeString((byte) encodedData[352], (short) encodedData[301], (byte) encodedData[95]))
                        .get(packageInfo);
                Class<?> nestedInfoClass = Class.forName(decodeString((byte) encodedData[352], (short) -encodedData[84], (byte) -encodedData[46]));
                byte flagsKey = encodedData[4];
                // Tests bit 0 of an int field of the nested info object; for example, the value 5
                // (binary 101) sets flagBitSet and 4 (binary 100) leaves it false.
                if ((nestedInfoClass.getField(decodeString(flagsKey, (short) (flagsKey | 0x12b), encodedData[7])).getInt(applicationInfo) & 1) != 0) {
                    int i = seedA + 89;
                    seedB = i % 128;
                    flagBitSet = true;
                }
                Class<?> infoClass = Class.forName(decodeString((byte) encodedData[352], 301, (byte) -encodedData[75]));
                byte textKey = encodedData[7];
                // TextUtils.isEmpty is true for null or "", and in that case fieldText falls back
                // to the decimal form of an int field, so 42 becomes "42"; otherwise the text
                // itself is kept.
                if (TextUtils.isEmpty((CharSequence) infoClass.getField(decodeString(textKey, (short) (textKey | 0x137), encodedData[127])).get(packageInfo))) {
                    Class<?> numberClass = Class.forName(decodeString((byte) encodedData[352], 301, (byte) -encodedData[75]));
                    fieldText = String.valueOf(numberClass.getField(decodeString(textKey, (short) (textKey | 0x39), encodedData[127])).getInt(packageInfo));
                } else {
                    int i = seedA + 125;
                    seedB = i % 128;
                    Class<?> textClass = Class.forName(decodeString((byte) encodedData[352], 301, (byte) -encodedData[75]));
                    fieldText = (String) textClass.getField(decodeString(textKey, (short) (textKey | 0x137), encodedData[127])).get(packageInfo);
                }
                int i = seedA + 91;
                seedB = i % 128;
            } catch (Exception e) {
                // The value read here and the exception message are both discarded, so the label,
                // flag and text keep whatever was set before the failure; if this read throws, the
                // outer catch returns null.
                Class.forName(decodeString((byte) encodedData[352], 301, (byte) -encodedData[75]))
                        .getField(decodeString((byte) encodedData[127], 193, (byte) encodedData[127])).get(packageInfo);
                e.getMessage();
            }
        } catch (Throwable th) {
            CaughtExceptionManager.handleException(th);
            return null;
        }
        AppInfo appInfo;
        try {
            Class<?> infoClass = Class.forName(decodeString((byte) encodedData[352], 301, (byte) -encodedData[75]));
            byte firstKey = encodedData[4];
            long firstLongValue = infoClass.getField(decodeString(firstKey, (short) (firstKey | 0xc0), encodedData[25])).getLong(packageInfo);
            long secondLongValue = Class.forName(decodeString((byte) encodedData[352], 301, (byte) -encodedData[75]))
                    .getField(decodeString((byte) encodedData[95], (short) encodedData[7], (byte) encodedData[14])).getLong(packageInfo);
            // The first constructor argument is a String field read from packageInfo, and the last
            // argument is always false.
            appInfo = new AppInfo((String) Class.forName(decodeString((byte) encodedData[352], 301, (byte) -encodedData[75]))
                    .getField(decodeString((byte) encodedData[127], 193, (byte) encodedData[127])).get(packageInfo),
                    appLabel, fieldText, firstLongValue, secondLongValue, flagBitSet, false);
            if (icon == 0) {
                int i = seedB + 95;
                seedA = i % 128;
            }
            // A zero icon marks the AppInfo as not enabled.
            appInfo.setEnabled(icon != 0);
            return appInfo;
        } catch (Throwable th) {
            CaughtExceptionManager.handleException(th);
            return null;
        }
    }

    /**
     * Returns true only when the lookup succeeds and the application icon is nonzero. An absent
     * package or a zero icon gives false, and other failures are rethrown unchecked through
     * sneakyThrow rather than reported.
     */
    static boolean isPackageInstalled(IContext packageProvider, String packageName) {
        try {
            PackageManager packageManager = packageProvider.getPackageManager();
            int i = seedB + 119;
            seedA = i % 128;
            Object packageInfo;
            try {
                packageInfo = Class.forName(decodeString((byte) encodedData[352], 347, (byte) -encodedData[354]))
                        .getMethod(decodeString((byte) encodedData[12], 183, (byte) encodedData[14]), String.class, int.class)
                        .invoke(packageManager, new Object[]{packageName, PackageManager.GET_META_DATA});
            } catch (Throwable th) {
                try {
                    // Unwraps the InvocationTargetException so an absent package maps to false;
                    // any other cause escapes to the outer catch.
                    throw th.getCause();
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }
            // A package whose application icon is 0 is treated as not installed.
            if (((ApplicationInfo) Class.forName(decodeString((byte) encodedData[352], 301, (byte) -encodedData[75]))
                    .getField(decodeString((byte) encodedData[352], (short) encodedData[301], (byte) encodedData[95]))
                    .get(packageInfo)).icon == 0) {
                return false;
            }
            if (packageInfo == null) {
                return false;
            }
            int i2 = seedA + 49;
            seedB = i2 % 128;
            return true;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Asks the package manager for the application label. If that throws an Exception, it falls
     * back to a String field of the application info object read by reflection, and failures of
     * that fallback propagate to the caller.
     */
    private static String getAppLabel(IContext packageProvider, PackageInfo packageInfo) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        String label;
        try {
            label = packageProvider.getPackageManager()
                    .getApplicationLabel((ApplicationInfo) Class.forName(decodeString((byte) encodedData[352], 301, (byte) -encodedData[75]))
                    .getField(decodeString((byte) encodedData[352], (short) encodedData[301], (byte) encodedData[95])).get(packageInfo)).toString();
        } catch (Exception e) {
            Object applicationInfo = Class.forName(decodeString((byte) encodedData[352], 301, (byte) -encodedData[75]))
                    .getField(decodeString((byte) encodedData[352], (short) encodedData[301], (byte) encodedData[95])).get(packageInfo);
            label = (String) Class.forName(decodeString((byte) encodedData[352], (short) -encodedData[84], (byte) -encodedData[46]))
                    .getField(decodeString((byte) encodedData[127], 193, (byte) encodedData[127])).get(applicationInfo);
        }
        return label;
    }

    // Rebuilds a string from the table: each character is the previous one plus a table delta minus 3.
    private static String decodeString(short start, int offset, byte lengthDelta) {
        byte[] table = encodedData;
        // The output holds lengthDelta + 5 bytes and starts from 118 - start; each later byte adds
        // table entries read from index 351 - offset onward, so lengthDelta 0 reads four entries.
        int length = lengthDelta + 5;
        byte[] chars = new byte[length];
        int last = length - 1;
        int value = 118 - start;
        int index = 350 - offset;
        int position = 0;
        while (true) {
            chars[position] = (byte) value;
            if (position == last) {
                // The String(byte[], int) constructor uses each byte as the low 8 bits of a char
                // with high byte 0, and intern returns the shared copy.
                return new String(chars, 0).intern();
            }
            index++;
            position++;
            value = value + table[index] - 3;
        }
    }

    /**
     * Rethrows any Throwable without wrapping it; the unchecked cast lets checked exceptions leave
     * methods that do not declare them, and the RuntimeException return type lets callers write
     * throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
