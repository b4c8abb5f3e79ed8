/*
 * Reads the device's display orientation and physical size into a StatsRecord, which loadValue
 * supplies to the CachedValueLoader base class built with the given persistence. Width and height
 * in inches come from pixel counts divided by the density on each axis, and the diagonal is
 * derived from them. Any failure while reading is reported and yields null instead.
 */
package co.valvilio;

import android.content.res.Configuration;
import android.util.DisplayMetrics;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.log.Logger;
import com.selnofen.core.storage.SecuredFilePersistence;
import com.selnofen.core.util.IContext;

/**
 * Display information provider.
 */
final class DisplayInfoProvider extends CachedValueLoader {

    /** Table from which the class' strings are decoded. */
    private static final byte[] ENCODED = {60, 34, -115, -97, 42, -3, 4, -17, 17, -6, -86, 65, -4, 11, -73, 75, -86, 64, 1,
            -71, 76, 5, -11, -2, -4, 13, -35, 14, 13, -15, -2, 7, -29, 20, 15, -23, -29, 39, -6, -3, -33, 17, 6, -7, -4,
            15, -78, -1, -18, 13, -15, -2, 7, -39, 35, -13, 3, -5, 12, -56, -26, 76, -85, 10, 74, -27, 8, 3, -13, 3, -5,
            12, -56, -26, 76, -85, 10, -14, 87, -28, 8, 3, -13, 3, -5, 12, -56, -26, 76, -85, -3, 1, 0, -4, -19, 6, 9,
            -13, 11, -12, 13, -18, -4, 13, -13};
    /**
     * Never null once construction succeeds; it is read again on every loadValue call.
     */
    private final IContext context;

    static {
        new Logger();
    }

    /**
     * C'tor.
     * @param context context of the application, can't be null.
     * @param persistence persistence.
     * @throws NullPointerException in case the context is null.
     */
    DisplayInfoProvider(
            final IContext context,final SecuredFilePersistence persistence) throws NullPointerException {
        // Java requires the super call first, so a null context is rejected only after the base
        // class has received the persistence.
        super(persistence);
        if (null == context) {
            final byte seed = ENCODED[47];
            throw new NullPointerException(decode(seed, (byte) (seed & 0x16), (short) 48));
        }
        this.context = context;
    }

	/**
	 * Returns null rather than throwing, so callers of loadValue must handle a null result.
	 */
	private static StatsRecord readDisplayMetrics(IContext context) {
        StatsRecord ret = null;
        try {
            ret = new StatsRecord();
            final DisplayMetrics displayMetrics = context.getContext().getResources().getDisplayMetrics();
            final String orientation;
            switch (context.getContext().getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    orientation = decode(92, ENCODED[1], ENCODED[31]);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    orientation = decode((byte) -ENCODED[62], ENCODED[54], ENCODED[56]);
                    break;
                // Any orientation other than portrait, including undefined, gets the same label as
                // landscape.
                default:
                    orientation = decode(92, ENCODED[1], ENCODED[31]);
                    break;
            }
            ret.label = orientation;

            // Pixels divided by dots per inch gives inches; for example, 1080 px at 420 dpi is
            // about 2.571.
            final double displayWidth = displayMetrics.widthPixels / displayMetrics.xdpi;
            final double displayHeight = displayMetrics.heightPixels / displayMetrics.ydpi;
            final double diagonalFactor = 10;
            // The diagonal is rounded to one decimal: 2.571 by 5.714 inches gives sqrt(39.27),
            // about 6.266, which becomes 62.66, then 63, then 6.3.
            final double screenSize = Math.round(Math.sqrt(Math.pow(displayWidth, 2.0) +
                    Math.pow(displayHeight, 2.0))*diagonalFactor)/diagonalFactor;
            final double measuredDimensionsFactor = 100;
            // Width and height are rounded to two decimals: 2.5714 becomes 257.14, then 257, then
            // 2.57.
            ret.primaryValue = Math.round(displayWidth*measuredDimensionsFactor)/measuredDimensionsFactor;
            ret.tertiaryValue = Math.round(displayHeight*measuredDimensionsFactor)/measuredDimensionsFactor;
            ret.secondaryValue = screenSize;
            final byte lengthKey = ENCODED[92];
            decode((byte) (ENCODED[4] + 1), lengthKey, lengthKey);
        }
        catch (Throwable thr) {
            // The exception is passed to CaughtExceptionManager and the partly filled record is
            // dropped.
            CaughtExceptionManager.handleException(thr);
            decode((byte) -ENCODED[94], (byte) -ENCODED[48], ENCODED[58]);
            ret = null;
        }
        return ret;
    }

    @Override
    final Object loadValue() {
        return readDisplayMetrics(context);
    }

    /**
     * Decodes a string from the {@link #ENCODED} table: each character is the previous one
     * plus the next table byte plus two.
     */
    @SuppressWarnings("deprecation")
    private static String decode(int offset, int lengthKey, short seed) {
        final byte[] data = ENCODED;
        // The length is 43 minus lengthKey, so lengthKey must stay below 43: at 43 the write to
        // index 0 overflows, and above 43 the array size is negative.
        final byte[] result = new byte[43 - lengthKey];
        final int last = result.length - 1;
        // The index is incremented before each use, so characters after the first are built from
        // data[offset + 5] onward.
        int index = offset + 4;
        int value = 115 - seed;
        int position = 0;
        while (true) {
            index++;
            result[position] = (byte) value;
            if (position == last) {
                break;
            }
            position++;
            value = value + data[index] + 2;
        }
        // With a high byte of 0, each char equals the unsigned value of its byte. Interning
        // returns one shared instance for equal strings.
        return new String(result, 0).intern();
    }
}
