package com.selnofen.core.network;

import com.selnofen.core.async.ICallback;

import java.util.Map;

/**
 * A request for the network manager, wrapping a Volley request of type P with result T.
 */
public interface IRequest<T, P> {

    P getRequest();

    /**
     * Body bytes, sent with the type from getRequestBodyContentType.
     */
    byte[] getRequestBody();

    IRetryPolicy getRetryPolicy();

    String getRequestBodyContentType();

    Map<String, String> getRequestHeaders();

    boolean isRequestCanceled();

    void cancelRequest();

    String getRequestCacheKey();

    int getRequestSequence();

    /**
     * The setters return an IRequest, so calls can be chained.
     */
    IRequest<?, ?> setRequestSequence(int sequence);

    int getRequestTrafficStatsTag();

    Object getRequestTag();

    IRequest<?, ?> setRequestTag(Object tag);

    IRequest<?, ?> setRequestRetryPolicy(IRetryPolicy retryPolicy);

    IRequest<?, ?> setRequestShouldCache(boolean shouldCache);

    boolean shouldCache();

    void setErrorCallback(ICallback<Exception> callback);

    /**
     * In milliseconds.
     */
    int getTimeoutMs();
}
