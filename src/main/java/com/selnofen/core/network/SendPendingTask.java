/*
 * Sends the oldest stored request when the manager is running, the network is connected and no
 * send is in progress. It is queued on start, on enqueue, on reconnect and after each success.
 */
package com.selnofen.core.network;

import com.selnofen.core.io.JsonRequestItem;

final class SendPendingTask implements Runnable {
    private SendAndForgetManager owner;
    SendPendingTask(SendAndForgetManager owner) {
        this.owner = owner;
    }


    public final void run() {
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
        // compareAndSet checks and claims the flag in one step, so two tasks cannot both pass
        // here; PendingRequestCallback or the paths below release it.
        switch (!owner.sending.compareAndSet(false, true) ? 1 : 0) {
            case 1:
                return;
            default:
        }
        // A null key means no usable item is stored; the default branch then releases the flag.
        final String oldestValidKey = owner.pendingRequests.getOldestValidKey();
        switch (null != oldestValidKey ? 12 : 98) {
            case 12: {

                // peek leaves the item stored; only onFinished deletes it, so a failed send keeps
                // it for retry.
                final JsonRequestItem item = (JsonRequestItem) owner.pendingRequests.peek(oldestValidKey);
                switch (null == item ? 1 : 0) {
                    case 1: {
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
