/*
 * Handles the outcome of one stored request sent by SendPendingTask or RetryTask. On success it
 * deletes the stored item and queues the next send. On failure it records a retry and schedules
 * RetryTask one second later.
 */
package com.selnofen.core.network;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.async.ICallback;
import com.selnofen.core.io.JsonRequestItem;

import java.io.FileNotFoundException;
import java.util.concurrent.TimeUnit;

final class PendingRequestCallback implements ICallback {

    private String key;
    private JsonRequestItem item;
    private SendAndForgetManager owner;
    PendingRequestCallback(SendAndForgetManager owner, String key, JsonRequestItem item) {
        this.owner = owner;
        this.key = key;
        this.item = item;
    }


    public final void onFinished(Object value) {
        // Deleting first means the following SendPendingTask picks the next oldest key instead of
        // resending this one.
        owner.pendingRequests.remove(key);
        owner.sending.set(false);
        owner.scheduler.execute(new SendPendingTask(owner));
    }

    public final void onError(Throwable th) {
        th.getMessage();
        // While offline the sending flag is released and the item stays stored; the connected
        // callback queues a new SendPendingTask.
        switch (owner.networkConnected.get() ? 1 : 0) {
            case 0: 
                owner.sending.set(false);
                return;
            default: 
        }
        switch (!owner.pendingRequests.contains(key) ? 0 : 1) {
            case 0: 
                break;
            default: 
                item.increaseNumberOfRetries();
                try {
                    owner.pendingRequests.replace(item, key);
                } catch (FileNotFoundException e) {
                    CaughtExceptionManager.handleException(e);
                }
        }
        // The sending flag stays set during the wait; RetryTask releases it first.
        owner.scheduler.schedule(new RetryTask(owner), 1, TimeUnit.SECONDS);
    }
}
