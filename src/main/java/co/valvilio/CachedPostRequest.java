/*
 * Sends one cached set of request parameters as a JSON POST and clears the cache once it is handed
 * off or answered. run loads a MapProvider from the secured cache file through loadCachedParams.
 * buildPayload then merges it with device info, the subclass's request type and optional extra
 * parameters. isCacheable decides whether the body is queued as a PostRequestWithJsonResponse on a
 * network manager or handed to the send-and-forget manager. Subclasses must supply getRequestType
 * and may override shouldSkip, isCacheable, getUrl, getExtraParams and loadCachedParams; a network
 * manager injected with setNetworkManager is used by later runs.
 */
package co.valvilio;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.async.ICallback;
import com.selnofen.core.log.Logger;
import com.selnofen.core.network.INetworkManager;
import com.selnofen.core.network.NetworkManager;
import com.selnofen.core.network.PostRequestWithJsonResponse;
import com.selnofen.core.network.SendAndForgetManager;
import com.selnofen.core.storage.SecuredFilePersistence;
import com.selnofen.core.util.JsonHelper;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

abstract class CachedPostRequest<T extends MapProvider> implements Action {

    static final Logger logger = new Logger();
    private final ReportSink urlSource;
    /**
     * Optional; only the queued path reports to it, and with null the queued path still clears the
     * cache on success.
     */
    private final ResponseCallback callback;
    /**
     * May be null: loading then yields null parameters and clearCache does nothing.
     */
    protected final SecuredFilePersistence cacheFile;
    /**
     * Stays null unless setNetworkManager injects one, in which case run uses it instead of the
     * shared NetworkManager.
     */
    protected INetworkManager networkManager;
    private static int sequenceA = 0;
    private static int sequenceB = 1;
    private static final byte[] encodedStrings = {80, -51, 110, 110, -11, 13, 1, 5, 4, -74, 3, -7, 15, -11, 42, 27, 23, -15, -67, 80, 3, -77, 70, -1, 21, -17, -63, 86, -3, -77, 85, -12, 11, -8, -66, 15, -11, 84, -11, 13, 1, 5, 4, -82, 86, 7, -7, -9, -41, -24, 7, 80, 14, 0, 5, 1, 6, -12, -17, 21, 14, 6, -14, 16, 3, -48, 47, -9, 23, -79, 3, -7, 15, -11, 71, 15, 2, -1, 5, -66, -12, 84, -11, 13, 1, 5, 4, -82, 86, 7, -7, -9, -41, -24, 7, 80, 14, 0, 5, 1, 6, -12, -17, 21, 14, 6, -14, 16, 3, -48, 47, -9, 23, -79, 3, -7, 15, -11, 67, 5, 2, -66, 71, 21, -2, 0, -15, -63, 70, -1, 21, -17, -63, 86, -3, -77, 84, -11, 13, 1, 5, 4, -82, 86, 7, -7, -9, -41, -24, 7, 80, 11, -5, -2, 15, -41, 46, 5, 2, 5, -3, 6, -13, 1, -58, 3, -7, 15, -11, 50, 33, 6, 2, -8, -5, 12, -5, -67, 72, 5, 5, -5, -67, 69, 14, 5, 2, 5, -3, 6, -9, 8, 1, -64, -10, 84, -11, 13, 1, 5, 4, -82, 86, 7, -7, -9, -41, -24, 7, 80, 3, 9, -5, 17, -13, -17, 21, 13, 1, 5, 4, -49, 39, 16, -13, 15, -29, 20, 11, -8, -58, 3, -7, 15, 73, 0, 9, -87, 70, 3, 9, -5, 17, -13, -67, 85, -16, 23, -15, 1, -66, 84, -11, 13, 1, 5, 4, -82, 28, -19, 80, -81, 16, -12, 11, -8, -33, 47, -8, -28, 43, 5, -9, 0, 17, -74, 3, -7, 15, -11, 84, -11, 13, 1, 5, 4, -82, 86, 7, -7, -9, -41, -24, 7, 80, 0, 17, -46, 31, 21, -17, -11, 29, -26, 20, 11, -8, -58, 3, -7, 15, -11, 80, 3, -77, 82, -9, 15, 3, -8, 12, 3, -13, 11, -9, 4, -55, -10, 84, -11, 13, 1, 5, 4, -82, 86, 7, -7, -9, -41, -24, 7, 80, 14, 0, 5, 1, 6, -12, -17, 21, 14, 6, -14, 16, 3, -48, 47, -9, 23, -79, 3, -7, 15, -11, 41, 42, 7, -82, 80, 9, -7, 2, -74, 70, -1, 21, -17, -63, 72, 14, -1, 0, -75, 79, 4, -9, 3, 9, -74, 15, -11, 84, -11, 13, 1, 5, 4, -82, 86, 7, -7, -9, -41, -24, 7, 80, -11, 13, 1, 5, 4, -74, 3, -7, 15, -11, 84, -11, 13, 1, 5, 4, -82, 86, 7, -7, -9, -41, -24, 7, 80, 11, -5, -2, 15, -41, 46, 5, 2, 5, -3, 6, -13, 1, -58, 3, -16, 7, 0, 17, -46, 31, 21, -17, -11, 29, -26, 20, 11, -8, -58, 3, -7, 15, -11, 84, -11, 13, 1, 5, 4, -82, 86, 7, -7, -9, -41, -24, 7, 80, 0, 17, -46, 31, 21, -17, -11, 29, -26, 20, 11, -8, -58, 3, -7, 15, -11, 80, 3, -77, 70, -1, 21, -17, -63, 72, 14, -1, 0, -75, 82, -9, 15, 3, -8, 12, 3, -13, 11, -9, 4, -55, -10, 84, -11, 13, 1, 5, 4, -82, 86, 7, -7, -9, -41, -24, 7, 80, 3, 9, -5, 17, -13, -17, 21, 13, 1, 5, 4, -49, 39, 16, -13, 15, -29, 20, 11, -8, -58, 3, -7, 15, -11, 69, 0, 15, -69, 79, -82, 70, 3, 9, -5, 17, -13, -67, 84, -11, 13, 1, 5, 4, -68, -12, 84, -11, 13, 1, 5, 4, -82, 86, 7, -7, -9, -41, -24, 7, 80, 1};
    private static int maxByte = 255;

    /**
     * Builds a request with no callback, so no caller hears about success or failure of a queued
     * send.
     */
    CachedPostRequest(SecuredFilePersistence cacheFile, UserAgentStore urlSource) {
        this(cacheFile, urlSource, null);
    }

    CachedPostRequest(SecuredFilePersistence cacheFile, UserAgentStore urlSource, ResponseCallback callback) {
        this.cacheFile = cacheFile;
        this.urlSource = urlSource;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            // Null when there is no cache file, the file is missing, it held no provider, or
            // reading failed.
            Map<String, Object> cachedParams = loadCachedParams();
            // Without cached parameters there is nothing to send, unless the subclass allows it
            if (!shouldSkip()) {
                int i = sequenceA + 29;
                sequenceB = i % 128;
                if (cachedParams == null) {
                    decodeString((short) encodedStrings[53], (byte) encodedStrings[156], (byte) encodedStrings[63]);
                    getRequestType();
                    return;
                }
            }
            // Non-cacheable requests take the queued path with a response callback; cacheable ones
            // are sent and forgotten. With the default isCacheable() of true, the switch value is
            // 0, the default case breaks, and postJsonAndForget runs below.
            switch (!isCacheable() ? 1 : 0) {
                case 1:
                    String url = getUrl();
                    String body = buildPayload(cachedParams);
                    PostRequestWithJsonResponse postRequestWithJsonResponse = new PostRequestWithJsonResponse(url, body, new ICallback() {
                        @Override
                        public final void onFinished(Object result) {
                            // The cache is cleared only after a successful response, so a failed
                            // queued request leaves the parameters in place for a later run.
                            JSONObject response = (JSONObject) result;
                            getRequestType();
                            clearCache();
                            if (callback != null) {
                                callback.onFinished(response);
                            }
                        }

                        @Override
                        public final void onError(Throwable throwable) {
                            // The cache is left untouched here, so the same parameters are sent
                            // again by the next run.
                            getRequestType();
                            throwable.getMessage();
                            if (callback != null) {
                                callback.onError(throwable);
                            }
                        }
                    }, isCacheable());
                    INetworkManager manager;
                    // With no injected manager, the shared NetworkManager instance is used.
                    if (networkManager == null) {
                        manager = NetworkManager.getInstance(decodeString(596, (byte) encodedStrings[53], (byte) -encodedStrings[26]));
                    } else {
                        int i = sequenceA + 97;
                        sequenceB = i % 128;
                        manager = networkManager;
                    }
                    // Queuing returns at once; the anonymous callback runs when the response
                    // arrives, after run has returned.
                    manager.addToRequestQueue(postRequestWithJsonResponse);
                    return;
                default:
                    break;
            }
            int i = sequenceB + 125;
            sequenceA = i % 128;
            // The cache is cleared right after the body is handed off, without waiting for any
            // reply.
            postJsonAndForget(getUrl(), buildPayload(cachedParams));
        } catch (Throwable e) {
            CaughtExceptionManager.handleException(e);
            decodeString(403, (byte) encodedStrings[156], (byte) encodedStrings[222]);
            getRequestType();
        }
    }

    /**
     * With the default of false, a missing cache stops run. Returning true sends a payload even
     * without cached parameters.
     */
    public boolean shouldSkip() {
        return false;
    }

    /**
     * The default of true selects the send-and-forget path in run.
     */
    public boolean isCacheable() {
        return true;
    }

    private void postJsonAndForget(String url, String body) {
        decodeString((short) (maxByte + 4), (byte) encodedStrings[66], (byte) ((byte) encodedStrings[66] & 240));
        getRequestType();
        SendAndForgetManager.getInstance(decodeString(443, (byte) encodedStrings[12], (byte) (maxByte & 62)))
                .postJsonStringToUrl(body, url);
        clearCache();
    }

    /**
     * Read on every run, so a changed label takes effect on the next send.
     */
    protected String getUrl() {
        return urlSource.getLabel();
    }

    /**
     * Null means no extra entries; a non-null map is merged last and overrides any clashing key.
     */
    protected HashMap getExtraParams() {
        return null;
    }

    /**
     * Later puts win on key clashes: device info first, then the request type, then cached
     * parameters, then extra parameters. No cached parameters add nothing.
     */
    private String buildPayload(Map<String, Object> cachedParams) throws IllegalAccessException, JSONException {
        // Starts from device info, so the payload carries it even when nothing was cached.
        Map<String, Object> params = DeviceInfoCollector.getInstance().collectInfo();
        params.put(decodeString(428, (byte) -encodedStrings[65], (byte) -encodedStrings[193]), getRequestType());
        if (cachedParams == null) {
            decodeString(339, (byte) encodedStrings[298], (byte) encodedStrings[53]);
            getRequestType();
            int i = sequenceA + 79;
            sequenceB = i % 128;
        } else {
            params.putAll(cachedParams);
        }
        HashMap extraParams = getExtraParams();
        if (extraParams != null) {
            int i2 = sequenceA + 115;
            sequenceB = i2 % 128;
            decodeString((short) (maxByte & 348), (byte) encodedStrings[298], (byte) encodedStrings[211]);
            getRequestType();
            params.putAll(extraParams);
        }
        JSONObject json;
        // A JSONException or OutOfMemoryError from conversion is reported and then rethrown, so
        // run's catch handles it and the cache is kept.
        try {
            json = JsonHelper.toJSON(params);
        } catch (JSONException e) {
            CaughtExceptionManager.handleException(e);
            decodeString((short) -encodedStrings[65], (byte) encodedStrings[298], (byte) encodedStrings[227]);
            getRequestType();
            throw e;
        } catch (OutOfMemoryError e) {
            CaughtExceptionManager.handleException(e);
            decodeString((short) -encodedStrings[65], (byte) encodedStrings[298], (byte) encodedStrings[227]);
            getRequestType();
            throw e;
        }
        int i3 = sequenceB + 5;
        sequenceA = i3 % 128;
        return json.toString();
    }

    /**
     * Its value goes into the payload and into the error message that is reported when a bad cache
     * file is dropped.
     */
    abstract int getRequestType();

    /**
     * Returns null when there is no cache file, when the file is missing, when it holds no
     * provider, or when reading fails; only the last two delete the file.
     */
    protected Map<String, Object> loadCachedParams() {
        Map<String, Object> map = null;
        switch (cacheFile != null ? 1 : 0) {
            case 0:
                decodeString(291, (short) 35, (byte) encodedStrings[63]);
                getRequestType();
                break;
            default:
                try {
                    // A stored object that is not a MapProvider fails this cast and reaches the
                    // Throwable catch, which deletes the file.
                    MapProvider provider = (MapProvider) cacheFile.read();
                    switch (provider == null ? 68 : 36) {
                        case 36:
                            map = provider.asMap();
                            break;
                        default: {
                            int i = sequenceA + 83;
                            sequenceB = i % 128;
                            decodeString(477, (byte) (maxByte & 35), (byte) encodedStrings[56]);
                            getRequestType();
                            deleteCacheFile();
                            break;
                        }
                    }
                } catch (FileNotFoundException e) {
                    CaughtExceptionManager.handleException(e);
                    byte b = (byte) (maxByte & 35);
                    decodeString(445, b, (byte) (b - 3));
                    getRequestType();
                } catch (Throwable e) {
                    deleteCacheFile();
                }
                break;
        }
        return map;
    }

    /**
     * Reports an IllegalStateException whose message is formatted with the request type as a
     * decimal string, then deletes the file and swallows any failure of the delete. Callers reach
     * it only with a non-null cacheFile.
     */
    private void deleteCacheFile() {
        String errorMessage = String.format(decodeString((short) (maxByte & 915), (byte) encodedStrings[298], (byte) encodedStrings[7]), new Object[] {Integer.valueOf(getRequestType()).toString()});
        CaughtExceptionManager.handleException(new IllegalStateException(errorMessage));
        try {
            cacheFile.delete();
        } catch (Throwable e) {
            decodeString(428, (byte) encodedStrings[298], (byte) -encodedStrings[221]);
        }
    }

    /**
     * Does nothing without a cache file. A runtime failure of delete() is reported, not thrown.
     */
    protected final void clearCache() {
        switch (cacheFile != null ? 50 : 86) {
            case 50: {
                int i = sequenceA + 107;
                sequenceB = i % 128;
                decodeString((short) (maxByte & 974), (byte) (maxByte & 32), (byte) encodedStrings[32]);
                getRequestType();
                // Only RuntimeException is caught here; an Error from delete propagates to the
                // caller, such as run's catch or the response callback.
                try {
                    cacheFile.delete();
                } catch (RuntimeException e) {
                    CaughtExceptionManager.handleException(e);
                    decodeString(535, (byte) (maxByte & 32), (byte) encodedStrings[10]);
                    getRequestType();
                }
                break;
            }
        }
    }

    // Rebuilds a string of (65 - key) bytes: the first is b + 68, each next one adds the table entry minus 2
    private static String decodeString(int offset, short b, short key) {
        // key must be at most 64 or the array size is not positive and creation throws; key 64
        // yields a single byte and reads no table entry.
        byte[] decodedBytes = new byte[65 - key];
        int last = decodedBytes.length - 1;
        // Deltas start four entries past offset, so an n-byte result reads entries offset+4
        // through offset+n+2.
        int index = offset + 4;
        int value = b + 68;
        int pos = 0;
        decodedBytes[pos] = (byte) value;
        while (pos != last) {
            pos++;
            byte delta = encodedStrings[index];
            int seqA = sequenceA + 33;
            sequenceB = seqA % 128;
            // value keeps an int running sum, and the byte cast on store keeps only its low 8
            // bits, so overflow wraps.
            value = value + delta - 2;
            index++;
            int seqB = sequenceA + 23;
            sequenceB = seqB % 128;
            decodedBytes[pos] = (byte) value;
        }
        // The String(byte[], int) constructor with hibyte 0 maps each byte to the char of its
        // unsigned value, 0 to 255; intern() returns the pooled instance.
        return new String(decodedBytes, 0).intern();
    }

    /**
     * Affects only sends started after this call; passing null brings back the shared
     * NetworkManager fallback.
     */
    public void setNetworkManager(INetworkManager networkManager) {
        this.networkManager = networkManager;
    }
}
