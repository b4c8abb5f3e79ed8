/*
 * Debounces content-change notifications, including the observer's own. Each onChange cancels a
 * pending run and reposts it 500 ms later, so a burst of changes produces one onFinished(true)
 * call 500 ms after the last change.
 */
package co.valvilio;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.selnofen.core.log.Logger;

final class ChangeObserver extends ContentObserver implements Runnable {

    private static int flowCounter = 0;

    private static int flowSeed = 1;

    private static final byte[] encodedData = {25, 65, 83, -6, 7, -3, -66, 5, -5, 17, -9, 70, 20, 1, 12, 0, -10, 17, -78, 76, 5, 14, 5, -1, 7, 11, -85, 84, 6, 1, 11, -9, -1, 5, 17, -78, 71, 9, -3, 17, -3, 2, 3};

    static {
        new Logger();
    }

    private final FinishListener listener;
    private Handler handler;

    ChangeObserver(FinishListener listener) {
        // With no handler, ContentObserver calls onChange on the notifying thread. The main-looper
        // handler then moves the listener call onto the main thread.
        super(null);
        this.handler = new Handler(Looper.getMainLooper());
        this.listener = listener;
    }

    @Override
    public final boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Removing first means only the most recent change schedules a run.
        this.handler.removeCallbacks(this);
        this.handler.postDelayed(this, 500L);
    }

    @Override
    public final void run() {
        byte lenFlag = encodedData[15];
        int i = 0;
        // The loop count comes from encodedData[15] and only rewrites flowCounter, so it does not
        // affect whether the listener is called.
        for (int limit = 40 - (lenFlag << 2) - 1; i != limit; i++) {
            flowCounter = (flowSeed + 61) % 128;
        }
        if (this.listener != null) {
            flowSeed = (flowCounter + 95) % 128;
            this.listener.onFinished(true);
        }
    }
}
