package com.selnofen.core.network;

import android.content.Context;

import com.android.volley.Request;

public interface INetworkManager {

    void start(Context context);

    void stop();

    <T, P extends Request<T>> void addToRequestQueue(IRequest<T, P> request, String tag);

    <T, P extends Request<T>> void addToRequestQueue(IRequest<T, P> request);

    /**
     * Cancels pending requests that were added under this tag.
     */
    void cancelPendingRequests(String tag);
}
