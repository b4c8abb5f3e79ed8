/*
 * A HandlerThread that, once its looper is ready, gives the manager a Handler on that looper,
 * builds and starts the request queue, and only then sets running to true. Any failure goes to
 * CaughtExceptionManager and leaves running false.
 */
package com.selnofen.core.network;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.selnofen.core.Exceptions.CaughtExceptionManager;

final class NetworkManagerThread extends HandlerThread {
    private final Context context;
    private NetworkManager manager;

    NetworkManagerThread(NetworkManager manager, String name, Context context) {
        super(name);
        this.manager = manager;
        this.context = context;
    }

    @Override
    protected final void onLooperPrepared() {
        super.onLooperPrepared();
        manager.handler = new Handler(manager.loopThread.getLooper());
        try {
            manager.requestQueue = NetworkManager.createRequestQueue(manager, context);
            manager.requestQueue.start();
            manager.running = true;
        } catch (Throwable e) {
            CaughtExceptionManager.handleException(e);
        }
    }
}
