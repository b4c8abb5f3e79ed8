package com.selnofen.core.network;

import com.android.volley.RetryPolicy;

public interface IRetryPolicy<RP extends RetryPolicy> {

    int getCurrentTimeout();

    int getCurrentRetryCount();

    /**
     * Gives the underlying Volley RetryPolicy, typed as RP.
     */
    RP getPolicy();
}
