package com.selnofen.core.network;

import com.android.volley.Response;

public class ErrorListener implements IErrorListener<Response.ErrorListener> {
    private final Response.ErrorListener listener;

    public ErrorListener(Response.ErrorListener listener) {
        this.listener = listener;
    }

    @Override
    public Response.ErrorListener getListener() {
        return listener;
    }

    @Override
    public void onErrorResponse(INetworkError error) {
        // The wrapped listener always receives null, whatever error is passed in.
        listener.onErrorResponse(null);
    }
}
