/*
 * Adapts a Volley RetryPolicy to IRetryPolicy by forwarding timeout and retry-count reads to the
 * wrapped policy, which getPolicy returns unchanged.
 */
package com.selnofen.core.network;

import com.android.volley.RetryPolicy;

final class RetryPolicyWrapper<RP extends RetryPolicy> implements IRetryPolicy<RP> {
    private RP policy;

    public RetryPolicyWrapper(RP policy) {
        this.policy = policy;
    }

    public final int getCurrentTimeout() {
        return policy.getCurrentTimeout();
    }

    public final int getCurrentRetryCount() {
        return policy.getCurrentRetryCount();
    }

    public final RP getPolicy() {
        return policy;
    }
}
