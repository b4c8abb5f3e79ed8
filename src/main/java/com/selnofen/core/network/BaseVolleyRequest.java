package com.selnofen.core.network;

import com.selnofen.core.async.ICallback;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Collections;
import java.util.Map;

/**
 * Base call to set a body and listen for the error callbacks with the possibility
 * of choosing between different headers computation.
 * The headers can be set, if this is not done fields returned by {@link #getHeaders()} are used.
 *
 * @param <T> The type of the success callbacks.
 */
abstract class BaseVolleyRequest<T> extends Request<T> {

    private final byte[] body;
    private ICallback<Exception> errorCallback;
    private Map<String, String> headers;

    /**
     * Constructor from string body.
     * @param method Request methods.
     * @param url Target URL.
     * @param body Request body.
     * @param callback Success callbacks.
     */
    BaseVolleyRequest(final int method, final String url, final String body, final ICallback<T> callback){
        // Volley errors reach the callback as a plain Exception that carries only the localized
        // message. A null callback ignores errors.
        super(method, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (null != callback) {
                    callback.onError(new Exception(error.getLocalizedMessage()));
                }
            }
        });
        if (null != body) {
            // Encoded with the platform default charset. A null body stays null and getBody
            // returns null.
            this.body = body.getBytes();
        } else {
            this.body = null;
        }
    }

    /**
     * Constructor from byte body.
     * @param url Target URL.
     * @param body Byte's Request body.
     * @param callback Success callbacks.
     */
    BaseVolleyRequest(String url, byte[] body, final ICallback<T> callback) {
        // This constructor always sends a POST. The array is stored as passed, so later changes to
        // it by the caller show up in the request.
        super(Method.POST, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (null != callback) {
                    callback.onError(new Exception(error.getLocalizedMessage()));
                }
            }
        });
        this.body = body;
    }

    /**
     * Sets up an handle for errors.
     * @param errorCallback Error callback.
     */
    protected final void setErrorCallback(ICallback<Exception> errorCallback) {
        this.errorCallback = errorCallback;
    }

    /**
     * Method used to set the header's map. Be mindful of the fact that it won't be used if headers
     * are already read.
     * @param headers Request header.
     */
    protected final void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Headers given to setHeaders take precedence over Volley's defaults. If the default
        // lookup throws AuthFailureError, an empty immutable map is sent instead.
        if (null != headers) {
            return headers;
        }
        try {
            return super.getHeaders();
        } catch (AuthFailureError e) {
            return Collections.emptyMap();
        }
    }

    abstract void onResponse(T response);

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // This runs in addition to the constructor's error listener, so one failure can reach both
        // callbacks. This one receives the raw VolleyError.
        if (null != errorCallback) {
            errorCallback.onFinished(volleyError);
        }
        return super.parseNetworkError(volleyError);
    }

    @Override
    protected final void deliverResponse(T response) {
        // Final, so subclasses handle results only through onResponse.
        onResponse(response);
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return body;
    }
}
