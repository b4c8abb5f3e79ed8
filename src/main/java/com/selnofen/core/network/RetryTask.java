/*
 * Runs one delayed retry after a failed send. It releases the sending flag left set by
 * PendingRequestCallback.onError, then repeats SendPendingTask's checks and posts the oldest valid
 * stored request again.
 */
package com.selnofen.core.network;

import com.selnofen.core.io.JsonRequestItem;

final class RetryTask implements Runnable {
    private SendAndForgetManager owner;
    RetryTask(SendAndForgetManager owner) {
        this.owner = owner;
    }


    public final void run() {
        // Without this, compareAndSet below would fail while the flag is still held from the
        // failure, and no retry would be sent.
        owner.sending.set(false);
        switch (!owner.running.get() ? 0 : 1) {
            case 0:
                return;
            default:
        }
        switch (!owner.networkConnected.get() ? 98 : 4) {
            case 98:
                return;
            default:
        }
        // If another task claimed the flag first, this retry stops and leaves that send in
        // progress.
        switch (!owner.sending.compareAndSet(false, true) ? 1 : 0) {
            case 1:
                return;
            default:
        }
        final String oldestValidKey = owner.pendingRequests.getOldestValidKey();
        switch (null != oldestValidKey ? 12 : 98) {
            case 12: {

                final JsonRequestItem item = (JsonRequestItem) owner.pendingRequests.peek(oldestValidKey);
                switch (null == item ? 1 : 0) {
                    case 1: {
                        // The flag is released on each early exit after claiming it, so later
                        // tasks can send.
                        owner.sending.set(false);
                        return;
                    }
                }
                final PostRequestWithJsonResponse requestWithJsonResponse =
                        new PostRequestWithJsonResponse(item.getUrl(), item.getJsonData(), new PendingRequestCallback(owner, oldestValidKey, item), true);
                owner.networkManager.addToRequestQueue(requestWithJsonResponse, SendAndForgetManager.decodeString((byte) -SendAndForgetManager.encodedBytes[459], (byte) SendAndForgetManager.encodedBytes[252], (short) 222));
                break;
            }
            default: {
                owner.sending.set(false);
            }
        }
    }
}
