package co.valvilio;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.async.Task;
import com.selnofen.core.log.Logger;
import com.selnofen.core.network.INetworkManager;

import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

abstract class TimedSyncScheduler<T> implements Monitor {
    private static final byte[] STRING_DATA = {75, 119, -101, 51, 3, -17, 19, 4, -47, 46, -1, 2, -5, 0, 19, -9, 7, -5, -17, 23,
            6, -6, 15, -72, 3, -7, 75, 7, -3, 13, -82, 86, -10, -1, -67, 69, 14, -1, 2, -5, 0, 19, -3, 5, -80, 86, -9,
            6, -6, 15, -66, -12, 79, 4, -9, 19, -7, -5, -41, -24, 7, 80, 3, -3, 3, -28, 21, 13, 1, 5, 4, -9, 7, -5, -17,
            23, 6, -6, 15, -72, 3, -7, 79, 4, -9, 19, -7, -5, -41, -24, 7, 80, -11, 13, 1, 5, 4, -36, 35, 10, -77, 3,
            -7, 15, -11, 84, 5, -5, 3, -17, 19, 4, -74, 3, -7, 15, -11, 85, 3, -17, 19, 4, -82, 86, -10, -1, -67, 79, 4,
            -9, 19, -7, -5, -67, 7, 80, -11, 13, 1, 5, 4, -36, 35, 10, -77, 3, -7, 15, -11, 69, 14, -1, 2, -5, 0, 19,
            -82, 68, 5, 3, 11, 5, -11, -67, 85, -12, 11, -8, 0, 17, -32, 21, 13, 1, 5, 4, -37, 22, 25, -36, 17, 15, -8,
            13, 0, -39, 35, 9, -9, 26, -79, 3, -7, 84, -15, 15, -8, 13, 0, -75, 70, 3, 9, -9, 26, -87, 68, 5, 3, 11, 5,
            -11, -67, 85, -12, 11, -8, -40, -19, 80, -67, -12, 79, 4, -9, 19, -7, -5, -41, -24, 7, 80, 3, -17, 19, 4,
            -47, 46, -1, 2, -5, 0, 19, -9, 7, -5, -17, 23, 6, -6, 15, -72, 3, -7, 85, 3, -17, 19, 4, -13, 1, -66, 84,
            -11, 13, 1, 5, 4, -13, 15, -80, 86, -9, 6, -6, 15, -66, -12, 79, 4, -9, 19, -7, -5, -41, -24, 7, 80, -67,
            -12, 82, -9, 15, -7, 8, -9, -40, -24, 7, 80, -67, -12, 70, 3, 9, -9, 26, -61, -24, 7, 80, -12, 11, -8, -3,
            12, 7, 8, -13, 15, 6, -19, 13, 15, -9, 20, 3, -47, 46, -1, 2, -5, 0, 19, -13, 1, -14, 23, 6, -6, 16, 3, -17,
            14, 5, 7, 7, -1, -9, 0, 19, -19, 12, 7, 8, -13, 15, 6, -19, 13, 3, -3, 3, -70, 3, -7, 15, -11, 85, 3, -3, 3,
            -78, 86, -10, -1, -67, 79, 4, -9, 19, -7, -5, -67, 7, 80, 0, 17, -32, 21, 13, 1, 5, 4, -37, 22, 25, -36, 17,
            15, -8, 13, 0, -39, 35, 9, -9, 26, -79, 3, -7, 84, -15, 15, -8, 13, 0, -75, 70, 3, 9, -9, 26, -87, 68, 5, 3,
            11, 5, -11, -67, 85, -12, 11, -8, -40, -8, 0, -12, 79, 4, -9, 19, -7, -5, -41, -24, 7, 80, 14, -1, 2, -5, 0,
            19, -36, 35, 10, -77, 3, -7, 15, -11, 85, 3, -17, 19, 4, 3, -17, 19, 4, -47, 46, -1, 2, -5, 0, 19, -9, 7,
            -5, -17, 23, 6, -6, 15, -72, 3, -7, 69, 14, -1, 2, -5, 0, 19, -82, 68, 5, 3, 11, 5, -11, -67, 85, -12, 11,
            -8, -52, -12, 79, 4, -9, 19, -7, -5, -41, -24, 7, 80, 3, -17, 19, 4, -74, 3, -7, 15, -11, 69, 0, 15, -69,
            79, -82, 68, 5, -67, 85, 3, -17, 19, 4, -13, 1, -52, 39, 4, 7, 1, -82, 69, 0, 15, -69, 79, -82, 68, 5, -67,
            48, 41, -7, 2, 7, -3, 13, -30, 23, 6, -6, 15, 3, -73, 3, -7, 15, -11, 85, 3, -17, 19, 4, -32, 21, 13, 1, 5,
            4, -9, 7, -5, -69, 75, 12, -81, 75, 7, -76, 70, 13, 13, -19, -67, 79, 4, -9, 3, -67, 16, 65, 4, -9, 19, -7,
            -5, -41, -24, 7, 80, 17, -11, -2, 21, -13, -15, 23, 6, -6, 15, -72, 3, -7, 15, -11, 82, -9, 15, -7, 8, -9,
            -66, 7, 80, -81, 70, 3, 9, -9, 26, -87, 7, 80, -81, 86, -9, 6, -6, -15, 15, 20, -6, -73, 7, 80, 3, -17, 19,
            4, -32, 21, 13, 1, 5, 4, -9, 7, -5, -17, 23, 6, -6, 15, -72, 3, -7, 85, 3, -17, 19, 4, -13, 1, -66, 84, -11,
            13, 1, 5, 4, -13, 15, -80, 86, -9, 6, -6, 15, -66, -12, 79, 4, -9, 19, -7, -5, -41, -24, 7, 80, -67, -12,
            82, -9, 15, -7, 8, -9, -40, -24, 7, 80, -67, -12, 70, 3, 9, -9, 26, -61, -24, 7, 80, 7, -3, 13, -30, 23, 6,
            -6, 15, 3, -73, 3, -7, 79, 4, -9, 19, -7, -5, -41, -24, 7, 80, 0, 15, -9, 4, 9, -22, 23, 6, -6, 15, 3, -73,
            3, -7, 79, 4, -9, 19, -7, -5, -41, -24, 7, 80, 3, -3, 3, -70, 3, -7, 15, -11, 69, 0, 15, -69, 79, -82, 68,
            5, -67, 85, 3, -3, 3, 2, -9, 1, -66, 16, 57, 15, 2, -1, 5, -54, -19, 80, -12, 17, -46, 45, 13, -19, -59, 3,
            -7, 79, 4, -9, 19, -7, -5, -41, -24, 7, 80, -81, 14, 59, 11, -11, 3, 12, -5, 1, -40, -19, 80, -11, 13, 1, 5,
            4, -36, 35, 10, -77, 3, -7, 15, -11, 84, -11, 13, 1, 5, 4, -82, 80, 3, 10, 3, 9, -9, 26, 15, -9, 20, 3, -32,
            21, 13, 1, 5, 4, -13, 1, -14, 23, 6, -6, 16, 3, -17, 14, 5, 3, -17, 19, 4, -32, 21, 13, 1, 5, 4, -9, 7, -5,
            -17, 23, 6, -6, 15, -72, 3, -7, 75, 7, -3, 13, -82, 86, -10, -1, -67, 84, -11, 13, 1, 5, 4, -13, 15, -80,
            86, -9, 6, -6, 15, -66, -12, 79, 4, -9, 19, -7, -5, -41, -24, 7, 80, -11, 13, 1, 5, 4, -36, 35, 10, -77, 3,
            -7, 15, -11, 82, 1, 6, 3, -82, 69, 14, -1, 2, -5, 0, 19, -82, 68, 5, 3, 11, 5, -11, -67, 85, -12, 11, -8, 3,
            -3, 3, -43, 46, -1, 2, -5, 0, 19, -9, 7, -5, -17, 23, 6, -6, 15, -72, 3, -7, 79, 4, -9, 19, -7, -5, -41,
            -24, 7, 80, 46, 1, -6, 5, 0, 16, -1, -15, 21, -9, 8, 1, -76, 75, 7, 4, 7, 1, -82, 69, 0, 15, -69, 79, -82,
            68, 5, -67, 48, 41, -7, 2};

    static {
        new Logger();
    }

    protected ReportDependencies dependencies;
    private boolean active;
    private Timer periodicTimer;
    private boolean started;
    private Timer runTimer;
    private boolean missingInterval = false;

    TimedSyncScheduler(ReportDependencies dependencies) throws NullPointerException {
        // Only reportStore and preferences are checked. A null dependencies object fails with its
        // own NullPointerException on this line.
        if (dependencies.reportStore == null || dependencies.preferences == null) {
            throw new NullPointerException(decode(STRING_DATA[20], (short) 480, STRING_DATA[36]));
        }

        this.dependencies = dependencies;
    }

    protected final void runOnce() {
        decode((byte) -STRING_DATA[170], (short) 578, STRING_DATA[22]);
        // The request time is stored before the request is built, even when createRequest returns
        // null and nothing is enqueued.
        this.dependencies.preferences.putLong(lastRequestKey(), System.currentTimeMillis());
        CallbackTask<T> request = createRequest();
        if (request != null) {
            this.dependencies.scheduler.enqueue(request);
        }
    }

    @Override
    public void bindNetwork(INetworkManager networkManager, UpdateCallback updateCallback) {
    }

    @Override
    public void start(boolean enabled) {
        decode(STRING_DATA[561], (short) 919, (byte) -STRING_DATA[59]);
        try {
            // active is updated first, so startTimers leaves the periodic timer off when enabled.
            // started changes only if no exception escapes.
            this.active = enabled;
            startTimers();
            this.started = true;
        } catch (Throwable e) {
            CaughtExceptionManager.handleException(e);
            byte b = STRING_DATA[561];
            decode(b, (short) (b | 0x1ca), STRING_DATA[177]);
        }
    }

    @Override
    public void stop() {
        decode(STRING_DATA[561], (short) 667, STRING_DATA[177]);
        try {
            cancelTimers();
            this.started = false;
        } catch (Throwable e) {
            CaughtExceptionManager.handleException(e);
            decode(STRING_DATA[561], (short) 237, (byte) -STRING_DATA[568]);
            e.getMessage();
        }
    }

    @Override
    public void applyConfig(HashMap config) {
    }

    @Override
    public final void addListener(ConfigNode configNode) throws NullPointerException {
        if (configNode == null) {
            byte b = STRING_DATA[13];
            throw new NullPointerException(decode(b, b, (byte) -STRING_DATA[65]));
        }
        // An equal config is ignored, so the callback and the timer restart happen only on a real
        // change.
        if (this.dependencies.settings.equals(configNode)) {
            return;
        }
        this.dependencies.settings = configNode;
        onConfigChanged();
        if (this.started) {
            // restart the timers with the new settings
            cancelTimers();
            startTimers();
        }
    }

    @Override
    public final void setActive(boolean enabled) {
        if (this.active == enabled) {
            return;
        }
        decode(STRING_DATA[561], (short) 203, (byte) (STRING_DATA[189] + 1));
        this.active = enabled;
        // Becoming active stops the timers, and becoming inactive starts them. The inverted
        // pairing follows the isSupported/isReady results.
        if (this.active) {
            if (isSupported()) {
                cancelRunTimer();
            }
            if (isReady()) {
                cancelPeriodicTimer();
            }
            return;
        }
        // A stopped scheduler makes no timers until it is started again.
        if (!this.started) {
            return;
        }
        if (isSupported()) {
            scheduleRunTimer();
        }
        if (isReady()) {
            schedulePeriodicTimer();
        }
    }

    private void startTimers() {
        decode((byte) (STRING_DATA[547] - 1), (short) 283, (byte) 18);
        scheduleRunTimer();
        if (this.active) {
            decode((byte) (STRING_DATA[547] - 1), (short) 462, (byte) -STRING_DATA[509]);
        } else {
            schedulePeriodicTimer();
        }
    }

    private void scheduleRunTimer() {
        if (this.runTimer != null) {
            return;
        }
        // Without the interval setting no run timer is made. missingInterval then sends every
        // runPeriodic down the request path.
        if (!this.dependencies.settings.has(decode((byte) (STRING_DATA[547] - 1), (short) 682, STRING_DATA[160]))) {
            decode(STRING_DATA[561], (short) 559, (byte) (STRING_DATA[561] + 1));
            this.missingInterval = true;
            return;
        }
        byte b = STRING_DATA[561];
        decode(b, (short) (b | 0x3cf), (byte) -STRING_DATA[821]);
        this.missingInterval = false;
        // The setting is in seconds and is turned into milliseconds. A period of 0 or less makes
        // Timer.schedule throw, which start() catches.
        long interval = this.dependencies.settings.getLong(decode((byte) (STRING_DATA[547] - 1), (short) 682,
                STRING_DATA[160])) * 1000L;
        // requestDelay is never negative, so the only argument schedule can reject is the period.
        this.runTimer = createTimer(interval, requestDelay(interval), new OneShotTimerTask(this));
        decode(STRING_DATA[561], (short) 795, STRING_DATA[0]);
    }

    private void schedulePeriodicTimer() {
        if (this.periodicTimer != null) {
            return;
        }
        byte b = STRING_DATA[561];
        decode(b, (short) (b | 0x4c), (byte) -STRING_DATA[509]);
        long interval = this.dependencies.settings.getLong(decode(STRING_DATA[561], (short) 716, STRING_DATA[294])) * 1000L;
        // The random jitter is added to the remaining run delay, and only to the first firing.
        this.periodicTimer = createTimer(interval, runDelay(interval) + randomJitter(), new PeriodicTimerTask(this));
        decode(STRING_DATA[561], (short) 361, (byte) -STRING_DATA[112]);
    }

    // Random extra start delay within the configured window, or 0 when none is set
    private long randomJitter() {
        if (!this.dependencies.settings.has(decode((short) 33, (short) 149, STRING_DATA[13]))) {
            decode((byte) -STRING_DATA[97], (short) 641, STRING_DATA[845]);
            return 0L;
        }
        long window = this.dependencies.settings.getLong(decode((short) 33, (short) 149, STRING_DATA[13])) * 1000L;
        // Math.abs(Integer.MIN_VALUE) stays negative, so the remainder can be negative; Math.max
        // clamps it to 0. The window must be positive, since 0 makes % throw ArithmeticException.
        // Jitter never reaches 2^31 ms.
        long jitter = Math.abs(new Random().nextInt()) % window;
        decode((byte) -STRING_DATA[97], (short) 859, (byte) (STRING_DATA[845] + 1));
        return Math.max(0L, jitter);
    }

    private static Timer createTimer(long period, long delay, TimerTask timerTask) {
        decode((byte) -STRING_DATA[170], (short) 406, STRING_DATA[562]);
        // Each call creates a new Timer with its own non-daemon thread. Cancelling it ends that
        // thread.
        Timer timer = new Timer();
        // Fixed-delay repetition: each run is timed from when the previous one actually ran.
        try {
            timer.schedule(timerTask, delay, period);
        } catch (IllegalArgumentException e) {
            // A rejected period cancels the timer, so its thread ends.
            timer.cancel();
            throw e;
        }
        return timer;
    }

    private void cancelTimers() {
        decode((byte) -STRING_DATA[170], (short) 261, STRING_DATA[325]);
        cancelRunTimer();
        cancelPeriodicTimer();
    }

    /**
     * Subclasses return true to send a request on every periodic run.
     */
    protected boolean alwaysRequest() {
        return false;
    }

    private void cancelRunTimer() {
        if (this.runTimer != null) {
            decode(STRING_DATA[561], (short) 31, (byte) 27);
            this.runTimer.cancel();
            // Setting this to null lets scheduleRunTimer create a fresh timer later.
            this.runTimer = null;
        }
    }

    private void cancelPeriodicTimer() {
        if (this.periodicTimer != null) {
            decode(STRING_DATA[561], (short) 965, STRING_DATA[189]);
            this.periodicTimer.cancel();
            // Setting this to null lets schedulePeriodicTimer create a fresh timer later.
            this.periodicTimer = null;
        }
    }

    private String lastRequestKey() {
        return keyPrefix() + decode((byte) -STRING_DATA[65], (short) 704, (byte) (STRING_DATA[6] - 1));
    }

    private String lastRunKey() {
        return keyPrefix() + decode((byte) -STRING_DATA[65], (short) 145, STRING_DATA[169]);
    }

    // Time left of the interval since the last stored request time
    private long requestDelay(long interval) {
        long last = this.dependencies.preferences.getLong(lastRequestKey(), 0L);
        // Example: interval 60000 with the last time 20000 ms ago gives 40000. No stored time (0)
        // gives 0, so it runs at once. A stored time in the future clamps the elapsed time to 0
        // and waits the full interval.
        return interval - Math.min(interval, Math.max(0L, System.currentTimeMillis() - last));
    }

    // Time left of the interval since the last stored run time
    private long runDelay(long interval) {
        long last = this.dependencies.preferences.getLong(lastRunKey(), 0L);
        // Same clamping as requestDelay, but it reads the run key written by runPeriodic.
        return interval - Math.min(interval, Math.max(0L, System.currentTimeMillis() - last));
    }

    protected final void runPeriodic() {
        decode((byte) -STRING_DATA[8], (short) 935, STRING_DATA[315]);
        // The plain path only enqueues a token task. The other path, used when the interval is
        // missing or alwaysRequest is true, first records the request time and enqueues any
        // request.
        if (!this.missingInterval && !alwaysRequest()) {
            decode((byte) -STRING_DATA[8], (short) 172, STRING_DATA[6]);
            this.dependencies.preferences.putLong(lastRunKey(), System.currentTimeMillis());
            TokenTask tokenTask = createTask();
            this.dependencies.scheduler.enqueue(tokenTask);
            return;
        }
        decode((byte) -STRING_DATA[8], (short) 891, (byte) -STRING_DATA[65]);
        this.dependencies.preferences.putLong(lastRequestKey(), System.currentTimeMillis());
        CallbackTask<T> request = createRequest();
        if (request != null) {
            decode((byte) -STRING_DATA[8], STRING_DATA[157], (byte) 33);
            this.dependencies.scheduler.enqueue(request);
        }
        this.dependencies.preferences.putLong(lastRunKey(), System.currentTimeMillis());
        TokenTask tokenTask = createTask();
        this.dependencies.scheduler.enqueue((Task) tokenTask);
    }

    // Rebuilds a string from STRING_DATA using a start value, a read offset and a length
    private static String decode(short start, short offset, byte length) {
        int size = length + 5;
        byte[] data = STRING_DATA;
        byte[] out = new byte[size];
        int last = size - 1;
        int value = start + 67;
        int index = 1027 - offset;
        int pos = 0;
        while (true) {
            out[pos] = (byte) value;
            if (pos == last) {
                break;
            }
            byte delta = data[index];
            pos++;
            value = value + delta - 2;
            index++;
        }
        return new String(out, 0).intern();
    }

    abstract CallbackTask<T> createRequest();

    abstract String keyPrefix();

    abstract void onConfigChanged();

    abstract TokenTask createTask();
}
