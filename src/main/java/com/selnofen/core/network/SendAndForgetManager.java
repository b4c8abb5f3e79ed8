package com.selnofen.core.network;

import android.content.Context;
import android.text.format.DateUtils;

import com.selnofen.core.async.SuccessCallback;
import com.selnofen.core.io.BaseRestrictedFolder;
import com.selnofen.core.io.JsonRequestItem;
import com.selnofen.core.log.Logger;
import com.selnofen.core.util.GenericEventType;
import com.selnofen.core.util.NetworkEventsReceiver;
import com.selnofen.core.util.Utility;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manager which can receive generic JSON requests then
 * guarantee to send them even if it should take several applications
 * restarts.
 * Each instance of this class is identified by a key and can restore outstanding requests
 * for a limited amount of time.
 */
public class SendAndForgetManager {
    static final Logger logger = new Logger();
    /**
     * Builds a string of b + 6 chars. The first char is c + 68, and each next one is the previous
     * plus encodedBytes[p + 5], encodedBytes[p + 6] and so on, minus 1. Each value is cut to a
     * byte and read as an unsigned char (high byte 0). The result is interned, so repeated calls
     * return the same instance.
     */
    static final String decodeString(byte b, int c, short p) {
        int g = b + 6, k = 0, q = 4;
        byte[] h = new byte[g]; c += 68; p += q;
        do {h[k++] = (byte) (c); if (k == g) break; c = -1 + c + encodedBytes[++p]; } while (q == 4); return (new String(h,0)).intern();
    }
    /**
     * Maps each key to its manager, one manager per key. It is only touched from the synchronized
     * static factory methods, which is what guards this raw HashMap.
     */
    private static final HashMap instances = new HashMap();

    /**
     * A single worker thread, so the send and retry tasks queued here never run at the same time
     * as each other.
     */
    final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    private final String key;
    private final Context context;

    final INetworkManager networkManager;
    private final NetworkEventsReceiver networkEventsReceiver;

    /**
     * The on-disk queue of requests not yet acknowledged. Entries stay here until a send succeeds,
     * so they outlive process restarts.
     */
    final BaseRestrictedFolder pendingRequests;

    /**
     * Starts false, so nothing is sent until a connect event has been received.
     */
    AtomicBoolean networkConnected = new AtomicBoolean(false);
    AtomicBoolean running = new AtomicBoolean(false);
    /**
     * True while one request is in flight. It is taken by compareAndSet in the tasks and released
     * by the request callback or when the queue is empty.
     */
    AtomicBoolean sending = new AtomicBoolean(false);

    final static byte[]  encodedBytes = new byte[] {98, 16, -127, 110, 19, 10, -9, -34, 46, -9, -29, 42, 4, -10, -1, 16, -38, 21, 14, -12, 7, -1, 14, -13, 10, -9, -20, 32, -8, -30, 45, -2, -1, -27, 37, -15, 17, -15, -27, 30, -28, 28, 9, -6, -60, 2, -8, 14, -12, 70, 10, 7, -14, 14, 2, -18, 18, 3, -75, 2, -1, 16, -42, 38, 6, 2, -18, 14, -10, 3, -60, 2, 2, -4, 2, -71, 2, -13, 10, -9, -20, 32, -8, -30, 45, -2, -1, -27, 37, -15, 17, -15, -27, 30, -28, 28, 9, -6, -60, 2, -8, 14, -12, 79, 2, 6, -83, 74, -4, 9, -6, -13, 10, -9, -20, 32, -8, -30, 45, -2, -1, -27, 37, -15, 17, -15, -60, 2, -8, 14, -12, 70, 10, 7, -14, 14, 16, -12, -3, 20, -14, -27, 38, 6, 2, -18, 14, -10, 3, -60, 2, -13, 10, -9, -20, 32, -8, -30, 45, -2, -1, -27, 37, -15, 17, -15, -27, 30, -28, 28, 9, -6, -60, 2, -8, 14, -12, 79, 2, 6, -83, 84, 2, -18, 18, 3, -14, 0, -13, 10, -9, -20, 32, -8, -30, 45, -2, -1, -27, 37, -15, 17, -15, -60, 2, -8, 14, -12, 88, -13, 4, 1, -75, 84, -13, 10, -9, -67, 80, 0, -8, 34, 2, -4, 21, -8, 9, 19, 10, -9, -34, 46, -9, -29, 42, 4, -10, -1, 16, -38, 21, 14, -12, 7, -1, 14, -81, 83, -12, 13, 5, -15, 15, 2, -83, 85, -18, 7, 12, -14, 9, -25, 19, 10, -9, 6, 6, -6, -35, 31, 12, 1, -9, 0, 3, 9, -66, 2, -8, 14, -12, 83, -12, 16, 2, -2, -3, -77, 85, -11, -2, -68, 68, -1, 12, 1, -9, 0, 3, 9, -13, 10, -9, -20, 32, -8, -30, 45, -2, -1, -27, 37, -15, 17, -15, -60, 2, -8, 14, -12, 69, 12, 0, -70, 78, -83, 73, -6, 22, -16, -68, 81, -10, 14, 2, -9, 11, 2, -14, 0, -67, 71, 4, 4, -6, -68, 85, -4, -78, 84, -13, 10, -9, 19, 10, -9, -34, 46, -9, -29, 42, 4, -10, -1, 16, -38, 21, 14, -12, 7, -1, 14, -73, 2, 21, 14, -12, 7, -1, 14, -81, 88, -13, 12, -11, -71, 81, 3, -2, 8, -12, -4, 2, 0, -67, 76, -5, 21, -88, 66, 12, 7, -12, -3, 4, 22, -88, 70, 20, -14, 11, 2, 0, -13, 10, -9, -34, 35, 18, 2, -19, 12, -25, 20, 13, 5, -15, 15, 2, -75, 2, 6, -10, 16, -12, -3, 19, -13, -18, 20, 16, -1, -8, -3, 15, -47, 45, 7, -6, 7, -75, 2, 0, 5, 2, -41, 42, -3, 0, -26, 34, -1, -8, 6, -6, -18, 28, -25, 30, -5, -67, 2, -8, 14, -12, 70, 10, 7, -14, 14, 16, -12, -3, 20, -14, -27, 38, 6, 2, -18, 14, -10, 3, -13, 19, 12, -11, -28, 27, 21, -80, 2, -13, 10, -9, -20, 32, -8, -30, 45, -2, -1, -27, 37, -15, 17, -15, -27, 30, -28, 28, 9, -6, -60, 2, -8, 14, -12, 84, -13, 10, -9, 6, 6, -6, -13, 10, -9, -20, 32, -8, -30, 45, -2, -1, -27, 37, -15, 17, -15, -27, 30, -28, 28, 9, -6, -60, 2, -8, 14, -12, 79, 2, -78, 79, -8, 16, 4, -7, 4, -6};
    /**
     * Class's constructor.
     * @param key      Identifier of this manager. It is used to identify requests enqueued by this
     *                 object and it's needed to restore after a shutdown.
     *
     * @param context A resolvable Context, it is mainly used to intercept network events and
     *                to write content on the device's internal storage.
     *                The context is kept as an hard reference.
     *
     * @param manager A network manager.
     *
     * @throws IOException Exceptions returned in case of problems in the creation of the folder
     * holding the outstanding requests.
     */
    private SendAndForgetManager(final String key, final Context context, final INetworkManager manager) throws IOException {
        this.context = context;
        this.key = key;
        // The folder name is the MD5 of the key, so any key string gives a valid file name and the
        // same key reopens the same folder after a restart.
        this.pendingRequests = new BaseRestrictedFolder<JsonRequestItem>(
                new File(context.getFilesDir(), Utility.md5(key)), BaseRestrictedFolder.CAPACITY_10MB
        );
        this.networkManager = manager;
        this.networkEventsReceiver = new NetworkEventsReceiver();
    }

    /**
     * Starts the object.
     * Possible pending requests are sent.
     */
    public void start(){
        networkManager.start(context);
        networkEventsReceiver.registerReceiver(context);
        // The tag passed here must equal the one used in stop(), or the callbacks will not be
        // unregistered.
        networkEventsReceiver.registerCallback(GenericEventType.ConnectedByWiFi, decodeString((byte) encodedBytes[18], (byte) encodedBytes[252], (short) encodedBytes[14]), connectedCallback);
        networkEventsReceiver.registerCallback(GenericEventType.ConnectedByMobile, decodeString((byte) encodedBytes[18], (byte) encodedBytes[252], (short) encodedBytes[14]), connectedCallback);
        networkEventsReceiver.registerCallback(GenericEventType.NotConnected, decodeString((byte) encodedBytes[18], (byte) encodedBytes[252], (short) encodedBytes[14]), disconnectedCallback);
        // Set before the task is queued, or the task would return at its first check.
        running.set(true);

        // Tries to flush requests left over from earlier runs. It only sends once a connect event
        // has set networkConnected.
        scheduler.execute(new SendPendingTask(this));
    }

    /**
     * Stops the sending of pending requests until the {@link #start()} method is called
     * again.
     */
    public void stop(){
        networkManager.stop();
        // With running false, queued send and retry tasks return without sending anything.
        running.set(false);
        networkEventsReceiver.unregisterCallback(GenericEventType.ConnectedByWiFi, decodeString((byte) encodedBytes[18], (byte) encodedBytes[252], (short) encodedBytes[14]));
        networkEventsReceiver.unregisterCallback(GenericEventType.ConnectedByMobile, decodeString((byte) encodedBytes[18], (byte) encodedBytes[252], (short) encodedBytes[14]));
        networkEventsReceiver.unregisterCallback(GenericEventType.NotConnected, decodeString((byte) encodedBytes[18], (byte) encodedBytes[252], (short) encodedBytes[14]));
        networkEventsReceiver.unregisterReceiver(context);
    }

    /**
     * Creates a new instance for this class. This is the only way to create an instance,
     * the constructor is private.
     * @param key      Identifier of this manager. It is used to identify requests enqueued by this
     *                 object and it's needed to restore after a shutdown.
     *
     * @param context A resolvable Context, it is mainly used to intercept network events and
     *                to write content on the device's internal storage.
     *                The context is kept as an hard reference.
     *
     * @param manager A network manager.
     *
     * @throws IOException Exceptions returned in case of problems in the creation of the folder
     * holding the outstanding requests.
     *
     * @throws IllegalAccessError Exception returned in case an instance with this key is already
     * available.
     */
    public static synchronized SendAndForgetManager createInstance(final String key, final Context context, final INetworkManager manager) throws IOException {
        // A null key is replaced by a fixed default key, the same one getInstance uses, so null
        // finds the same manager on both sides.
        return createAndRegister(null == key ? decodeString((byte) encodedBytes[211], (byte) encodedBytes[187], (short) (encodedBytes[187] | 0xd8)) : key, context, manager);
    }

    private static SendAndForgetManager createAndRegister(final String key, final Context context, final INetworkManager manager) throws IOException {
        // A duplicate key throws IllegalAccessError, which is an Error and not an IOException. The
        // entry is added only after the constructor succeeds, so a failed folder creation
        // registers nothing.
        if (instances.containsKey(key)){
            throw new IllegalAccessError(decodeString((byte) encodedBytes[221], (byte) encodedBytes[42], (short) 369));
        }
        SendAndForgetManager instance = new SendAndForgetManager(key, context, manager);
        instances.put(key, instance);
        return instance;
    }

    /**
     * Method used to return an instance of this class.
     * @param key The identifier of this manager.
     * @return The manager with the specified key or null if there is no such manager.
     */
    public static synchronized SendAndForgetManager getInstance(final String key){
        // Uses the same null-key default as createInstance.
        return (SendAndForgetManager) instances.get(null == key ? decodeString((byte) encodedBytes[211], (byte) encodedBytes[187], (short) (encodedBytes[187] | 0xd8)) : key);
    }

    /**
     * Enqueue a request to be sent by Volley.
     * This request need to have the same behaviour in term of server side usage
     * of {@link com.selnofen.core.network.PostRequestWithJsonResponse}.
     * @param jsonData The JSON data.
     * @param url The URL destination.
     */
    public void postJsonStringToUrl(final String jsonData, final String url) {
        // Expires 7 days after enqueue. The request is written
        // to disk before the send is scheduled, so it survives a crash before sending.
        final JsonRequestItem requestItem = new JsonRequestItem(url, jsonData, System.currentTimeMillis() + DateUtils.WEEK_IN_MILLIS);
        pendingRequests.put(requestItem);
        scheduler.execute(new SendPendingTask(this));
    }

    /**
     * Wi-Fi and mobile both count as connected, and either one starts a flush of the queue.
     */
    private SuccessCallback connectedCallback = new SuccessCallback() {
        @Override
        public void onFinished(Object value) {
            networkConnected.set(true);
            scheduler.execute(new SendPendingTask(SendAndForgetManager.this));
        }
    };

    /**
     * Only clears the flag. Tasks then stop early, and a failed send stops retrying until the next
     * connect event.
     */
    private SuccessCallback disconnectedCallback = new SuccessCallback() {
        @Override
        public void onFinished(Object value) {
            networkConnected.set(false);
        }
    };
}
