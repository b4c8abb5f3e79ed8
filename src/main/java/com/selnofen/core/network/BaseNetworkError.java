/*
 * Wraps a Volley VolleyError behind INetworkError and exposes it with its network time;
 * createParseError wraps a new ParseError the same way.
 */
package com.selnofen.core.network;

import com.android.volley.ParseError;
import com.android.volley.VolleyError;

public class BaseNetworkError implements INetworkError<VolleyError> {

    private final VolleyError error;

    public static INetworkError createParseError() {
        return new BaseNetworkError(new ParseError());
    }

    public BaseNetworkError(VolleyError error) {
        this.error = error;
    }

    @Override
    public long getNetworkTimeMs() {
        return error.getNetworkTimeMs();
    }

    @Override
    public VolleyError getError() {
        return error;
    }
}
