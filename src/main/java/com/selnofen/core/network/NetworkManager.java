/*
 * Keeps a static registry of keyed network managers, each owning a Volley RequestQueue built on
 * its own HandlerThread. createInstance registers a stopped manager, start launches the thread,
 * and the thread builds the HTTP stack and queue before setting running. addToRequestQueue drops
 * requests until then, and otherwise sets the tag, disables caching, applies a 30-second one-retry
 * policy and the error callback before queueing. stop closes the client, stops the queue and quits
 * the thread, after which start can build fresh ones.
 */
package com.selnofen.core.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.async.ICallback;
import com.selnofen.core.log.ILogger;
import com.selnofen.core.log.Logger;
import com.selnofen.core.security.ICert;
import com.selnofen.core.security.SecureUtility;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public class NetworkManager implements INetworkManager {

    protected static final String defaultUniqueIdentifier = "Default";
    protected static final ILogger logger = new Logger();
    /**
     * Registry of managers by key, touched only by the synchronized static methods, so the class
     * lock guards it.
     */
    protected static final Map<String, INetworkManager> managersMap = new HashMap<String, INetworkManager>();
    protected static final String USER_AGENT = "CoreUtils/0";
    /**
     * Assigned on the loop thread in NetworkManagerThread.onLooperPrepared and set to null by
     * stop.
     */
    RequestQueue requestQueue;
    Handler handler;
    /**
     * When null, createHttpStack skips the custom TLS stack.
     */
    protected final ICert certificate;
    //Indicates if the network manager crashed/stopped or it is still in good state
    volatile boolean running = false;
    private final String uniqueKey;

    public static synchronized INetworkManager createInstance(String uniqueIdentifier, ICert certificate) {
        // A null identifier takes the '^' case, which replaces it with a decoded default key and
        // then falls through into default, so both paths reach createManager.
        switch ((uniqueIdentifier == null) ? '^' : '0') {
            case '^':
                uniqueIdentifier = decodeString((short) 300, (short) 50, (byte) -lookupBytes[240]);
            default:
                return createManager(uniqueIdentifier, certificate);
        }
    }

    /**
     * Not synchronized itself; it relies on createInstance holding the class lock.
     */
    private static NetworkManager createManager(String uniqueKey, ICert certificate) {
        // A key already in the map throws IllegalAccessError instead of returning the existing
        // manager; existing managers are found through getInstance.
        if (!managersMap.containsKey(uniqueKey)) {
            NetworkManager instance = new NetworkManager(uniqueKey, certificate);
            managersMap.put(uniqueKey, instance);
            return instance;
        } else {
            throw new IllegalAccessError(decodeString((short) 326, (byte) (lookupBytes[2] + 1), (byte) lookupBytes[12]));
        }
    }

    public static synchronized INetworkManager getInstance(String uniqueKey) {
        if (uniqueKey == null) {
            // Uses the same decoded default key as createInstance, so a null key finds the manager
            // created with a null identifier; an unknown key returns null.
            uniqueKey = decodeString((short) 300, (short) 50, (byte) -lookupBytes[240]);
        }
        return managersMap.get(uniqueKey);
    }

    public static synchronized INetworkManager removeInstance(String uniqueKey) {
        if (uniqueKey == null) {
            uniqueKey = decodeString((short) 300, (short) 50, (byte) -lookupBytes[240]);
        }
        // Only removes the map entry; it does not call stop, so a running manager keeps its thread
        // and queue.
        return managersMap.remove(uniqueKey);
    }

    protected NetworkManager(String uniqueKey, ICert certificate) {
        this.uniqueKey = uniqueKey;
        this.certificate = certificate;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    /**
     * Each stop call is also synchronized on its manager, taken while the class lock is held.
     */
    public static synchronized void stopAll() {
        for (Iterator<INetworkManager> iterator = managersMap.values().iterator(); iterator.hasNext(); ) {
            iterator.next().stop();
        }
    }

    /**
     * Managers already running skip thread creation inside start.
     */
    public static synchronized void startAll(Context context) {
        for (Iterator<INetworkManager> iterator = managersMap.values().iterator(); iterator.hasNext(); ) {
            iterator.next().start(context);
        }
    }

    @Override
    public synchronized void start(Context context) throws NullPointerException {
        if (context == null) {
            throw new NullPointerException(decodeString((short) lookupBytes[338], (short) 51, (byte) lookupBytes[325]));
        } else if (!running) {
            // The thread name is a decoded prefix followed by the key. running stays false until
            // the new thread's onLooperPrepared finishes, so isRunning can still return false
            // right after start returns.
            loopThread = new NetworkManagerThread(this, decodeString((short) 279, (byte) lookupBytes[2], (byte) lookupBytes[2]) + uniqueKey, context);
            loopThread.start();
        }
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    public synchronized void stop() {
        // httpClient exists only when createHttpStack took the fallback path.
        if (httpClient != null) {
            httpClient.close();
        }
        if (requestQueue != null) {
            requestQueue.stop();
            // Nulling the queue makes cancelPendingRequests a no-op until the next start.
            requestQueue = null;
        }
        if (loopThread != null) {
            loopThread.quit();
        }
        // Cleared last, so later addToRequestQueue calls do nothing and a later start creates a
        // new thread.
        running = false;
    }

    @Override
    public <T, P extends Request<T>> void addToRequestQueue(IRequest<T, P> request, String tag) {
        // While not running, the request is dropped with no callback.
        if (running) {
            try {
                // isEmpty is true for both null and "", and both get the same decoded tag that the
                // one-argument overload passes.
                if (TextUtils.isEmpty(tag)) {
                    tag = decodeString((short) 290, (byte) lookupBytes[0], (byte) (lookupBytes[2] + 1));
                }
                request.setRequestTag(tag);
                request.setRequestShouldCache(false);
                // The timeout is 30 * 1000 = 30000 ms with one retry; Volley's DefaultRetryPolicy
                // grows the timeout by timeout times the multiplier, so with the default
                // multiplier of 1 the retry waits 60000 ms.
                request.setRequestRetryPolicy(new RetryPolicyWrapper<>(new DefaultRetryPolicy(30 * (int) DateUtils.SECOND_IN_MILLIS, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)));
                request.setErrorCallback(getNetworkErrorCallback());
                requestQueue.add(request.getRequest());
            } catch (Exception e) {
                // Exceptions go to CaughtExceptionManager and are not rethrown, so the caller gets
                // no sign of the failure.
                CaughtExceptionManager.handleException(e);
            }
        }
    }

    /**
     * Protected hook; this class returns null, and a subclass can override it to supply a callback
     * for every queued request.
     */
    protected ICallback<Exception> getNetworkErrorCallback() {
        return null;
    }

    @Override
    public <T, P extends Request<T>> void addToRequestQueue(IRequest<T, P> request) {
        addToRequestQueue(request, decodeString((short) 290, (byte) lookupBytes[0], (byte) (lookupBytes[2] + 1)));
    }

    @Override
    public void cancelPendingRequests(String tag) {
        // The queue is null before the loop thread builds it and after stop.
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    protected HttpStack createHttpStack(Context context) {
        HttpStack stack = null;
        // The custom TLS stack is used only when a certificate is given and a socket factory can
        // be built from it.
        if (certificate != null) {
            SSLSocketFactory sslSocketFactory = sslSocketFactoryInstance();
            if (sslSocketFactory != null) {
                // HurlStack gets no URL rewriter, only the custom socket factory.
                stack = new HurlStack(null, sslSocketFactory);
            }
        }
        if (stack != null) {
            return stack;
        }
        // Without a secure stack, fall back to an HTTP client with a user agent built from the context
        String userAgent = decodeString((short) 316, (short) 51, (byte) (lookupBytes[2] + 1));
        // The decoded default user agent stays in place if the lookup below fails with
        // NameNotFoundException.
        try {
            String packageName;
            Object packageManager;
            Object packageInfo;
            // Method.invoke wraps a failure of the called method in InvocationTargetException;
            // rethrowing its cause lets a NameNotFoundException reach the matching outer catch.
            try {
                // The first two calls invoke no-argument methods on the context; the third invokes
                // a (String, int) method on the second result, passing the first result and 0.
                packageName = (String) Class.forName(decodeString((short) lookupBytes[13], (byte) lookupBytes[19], (byte) -lookupBytes[30])).getMethod(decodeString((short) 406, (byte) lookupBytes[59], (byte) (lookupBytes[138] + 1))).invoke(context);
                packageManager = Class.forName(decodeString((short) lookupBytes[13], (byte) lookupBytes[19], (byte) -lookupBytes[30])).getMethod(decodeString((short) 390, (byte) lookupBytes[59], (byte) -lookupBytes[37])).invoke(context);
                packageInfo = Class.forName(decodeString((short) -lookupBytes[235], (byte) lookupBytes[19], (byte) lookupBytes[24])).getMethod(decodeString((short) 266, (byte) lookupBytes[59], (byte) (lookupBytes[138] + 1)), String.class, int.class).invoke(packageManager, packageName, 0);
            } catch (Throwable th) {
                // Unwraps the failure of the reflective call
                throw th.getCause();
            }
            // The user agent is the first result, a decoded separator, and an int field read from
            // the third result.
            userAgent = packageName + decodeString((short) 316, (byte) -lookupBytes[102], (byte) 51) +
                    Class.forName(decodeString((short) 107, (byte) lookupBytes[19], (byte) (lookupBytes[19] + 1))).getField(decodeString((short) 306, (byte) lookupBytes[27], (byte) (lookupBytes[27] | 41))).getInt(packageInfo);
        } catch (PackageManager.NameNotFoundException e) {
            // Keeps the default user agent
        } catch (Throwable th) {
            // Other failures propagate unchecked out of createHttpStack; inside
            // NetworkManagerThread this reaches CaughtExceptionManager and leaves running false.
            throw rethrow(th);
        }
        // Kept in httpClient so that stop can close it.
        httpClient = AndroidHttpClient.newInstance(userAgent);
        return new HttpClientStack(httpClient);
    }

    /**
     * Called from NetworkManagerThread.onLooperPrepared on the manager's own thread.
     */
    static RequestQueue createRequestQueue(NetworkManager manager, Context context) {
        // The on-disk cache lives in a decoded subdirectory of the context's cache directory.
        File cacheDir = new File(context.getCacheDir(), decodeString((short) 419, (short) 51, (byte) lookupBytes[149]));
        BasicNetwork network = new BasicNetwork(manager.createHttpStack(context));
        // onLooperPrepared sets the handler just before this call, so responses are delivered on
        // the manager's looper thread; the main looper is used only when the handler is null.
        Handler deliveryHandler = manager.handler != null ? manager.handler : new Handler(Looper.getMainLooper());
        // Four network dispatcher threads serve the queue.
        return new RequestQueue(new DiskBasedCache(cacheDir), network, 4, new ExecutorDelivery(deliveryHandler));
    }

    protected SSLSocketFactory sslSocketFactoryInstance() {
        SSLSocketFactory sslSocketFactory = null;
        try {
            // Any failure yields null, which makes createHttpStack fall back to the user-agent
            // HTTP client.
            sslSocketFactory = SecureUtility.sslSocketFactory(certificate.getCert(), certificate.getKeyStore());
        } catch (Throwable th) {
            // No custom socket factory when it cannot be built
        }
        return sslSocketFactory;
    }

    private AndroidHttpClient httpClient;
    /**
     * Assigned in start before the thread starts, so NetworkManagerThread can read its own looper
     * through it.
     */
    NetworkManagerThread loopThread;

    // Builds a string from the lookup table: every next character is the previous one plus a table delta
    private static String decodeString(short offset, short start, byte length) {
        // Callers pass length below 52; 52 or more leaves no room for the first character and
        // fails.
        byte[] table = lookupBytes;
        // Output length is 52 - length, so a length of 50 gives two characters.
        byte[] chars = new byte[52 - length];
        int last = chars.length - 1;
        // The first character is 118 - start, and each later delta is read from table index offset
        // + index + 5, which must stay inside the table.
        int value = 118 - start;

        for (int index = 0; ; ++index) {
            chars[index] = (byte) value;
            if (index == last) {
                // With high byte 0 each byte becomes a character from 0 to 255; the result is
                // interned.
                return new String(chars, 0).intern();
            }
            value += table[offset + index + 5];
        }
    }

    /**
     * Callers also read some decodeString arguments from this table, so changing an entry can
     * change both arguments and decoded characters.
     */
    static final byte[] lookupBytes = new byte[]{18, 47, 40, -66, 13,
            -10, 14, -3, -6, -5,
            -54, 53, 12, -1, 6,
            -15, 9, 6, -70, 21,
            44, -1, 6, -15, 19,
            -4, 3, 0, -16, 27,
            -29, 19, 12, 4, -16,
            14, 1, -35, 36, -16,
            16, -16, -69, 13, -13,
            78, 1, 5, -84, 83,
            1, -19, 17, 2, -15,
            -1, -68, 89, -20, 15,
            13, -10, 14, -3, -6,
            -5, -54, 53, 12, -1,
            6, -15, 9, 6, -70,
            66, -3, -63, 34, 17,
            2, 8, -10, 6, -2,
            -24, 20, 13, -13, 6,
            -2, 13, 44, -1, 6,
            -15, 9, 6, -84, 67,
            -2, 13, -71, 77, -84,
            66, 3, -69, 46, 7,
            -9, 0, 13, -10, 14,
            -3, -6, -5, -54, 53,
            12, -1, 6, -15, 9,
            6, -70, 66, -3, -63,
            34, 17, 2, 8, -10,
            6, -2, -28, 37, -8,
            9, 1, -19, 17, 2,
            -84, 13, -13, 33, 43,
            6, -13, -4, 3, 21,
            -89, 83, 1, -19, 17,
            2, -15, -1, 3, 0,
            -16, 27, -29, 19, 12,
            4, -16, 14, 1, -35,
            36, -16, 16, -16, -61,
            1, -9, 13, -13, 69,
            13, 0, -3, 3, -68,
            3, 0, -16, 27, -29,
            19, 12, 4, -16, 14,
            1, -35, 36, -16, 16,
            -16, -61, 1, -9, 13,
            -13, 65, 3, 0, -68,
            78, -9, 18, -87, 82,
            -13, 12, 4, -16, 14,
            1, -84, 84, -5, -79,
            81, 4, -16, 16, -16,
            -55, -14, 84, -19, 6,
            -45, 1, -19, 17, 2,
            -76, 1, -9, 13, -13,
            83, 1, -19, 17, 2,
            -84, 46, 23, 15, 3,
            -8, 3, -7, -75, 77,
            -12, 13, -13, 6, -2,
            13, -2, 15, -36, 17,
            2, 8, -10, 6, -2,
            -28, 37, -8, 9, 23,
            15, -49, 30, 11, 0,
            -10, -1, 2, 8, -12,
            1, 1, -5, 20, -9,
            8, -21, 21, -19, 6,
            33, 1, -5, 20, -9,
            8, -17, 13, 1, -10,
            6, -1, -43, 44, -11,
            1, 44, 3, -13, -16,
            31, -11, 3, 7, -68,
            1, 20, 13, -13, 6,
            -2, 13, -82, 87, -14,
            11, -12, -72, 80, 2,
            -3, 7, -13, -5, 1,
            -1, -68, 75, -6, 20,
            -89, 65, 11, 6, -13,
            -4, 3, 21, -89, 69,
            19, -15, 10, 1, -1,
            0, -7, -25, 28, -12,
            8, -6, 15, -46, 27,
            2, 17, -5, 3, 7,
            -48, 37, 5, 1, -19,
            13, -11, 2, -61, 1,
            -2, 15, -36, 17, 2,
            8, -10, 6, -2, -24,
            20, 13, -13, 6, -2,
            13, -2, 15, -36, 17,
            2, 8, -10, 6, -2,
            -23, 19, 12, -8, 44,
            3, -13, -16, 31, -11,
            3, 7};

    // Throws any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged; the
        // RuntimeException return type lets callers write throw rethrow(th), and the method never
        // returns.
        throw (T) thrown;
    }
}
