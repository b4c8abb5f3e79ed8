package com.selnofen.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.selnofen.core.async.ICallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Broadcast receiver that hands each broadcast, with its Intent, to the callbacks registered under
 * its event type and under the group's All... type. Callbacks are kept by type and label.
 */
abstract class EventsReceiver extends BroadcastReceiver {

    private final GenericEventType allEvents;
    /**
     * A later on() call for the same action replaces its type.
     */
    private final Map<String, GenericEventType> actions = new HashMap<>();
    /**
     * Type, then label, to callback; registering a label again under the same type replaces its
     * callback.
     */
    private final Map<GenericEventType, Map<String, ICallback<Intent>>> callbacks = new HashMap<>();

    EventsReceiver(GenericEventType allEvents) {
        this.allEvents = allEvents;
    }

    /** Listens for the action and reports it as the type. */
    final void on(String action, GenericEventType type) {
        actions.put(action, type);
    }

    IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        // Built from the actions at this moment, so every on() call must come before
        // registerReceiver.
        for (String action : actions.keySet()) {
            filter.addAction(action);
        }
        return filter;
    }

    /** @return the event type of the broadcast, or null when it is none of the group's */
    GenericEventType typeOf(Context context, Intent intent) {
        // The base ignores the context; subclasses may use it to refine the type.
        return actions.get(intent.getAction());
    }

    public void registerReceiver(Context context) {
        context.registerReceiver(this, createFilter());
    }

    public void unregisterReceiver(Context context) {
        context.unregisterReceiver(this);
    }

    public synchronized void registerCallback(GenericEventType type, String label, ICallback<Intent> callback) {
        Map<String, ICallback<Intent>> labelled = callbacks.get(type);
        if (labelled == null) {
            labelled = new HashMap<>();
            callbacks.put(type, labelled);
        }
        labelled.put(label, callback);
    }

    public synchronized void unregisterCallback(GenericEventType type, String label) {
        Map<String, ICallback<Intent>> labelled = callbacks.get(type);
        if (labelled != null) {
            labelled.remove(label);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        GenericEventType type = typeOf(context, intent);
        // Broadcasts of actions outside the group are dropped here.
        if (type == null) {
            return;
        }
        List<ICallback<Intent>> targets = new ArrayList<>();
        // The targets are copied under the lock and called outside it, so a callback may register
        // or unregister callbacks without changing a map while it is being read.
        synchronized (this) {
            // Callbacks for the specific type run before the All... ones; a callback registered
            // under both runs twice. Order within one type is not defined.
            for (GenericEventType key : new GenericEventType[]{type, allEvents}) {
                if (callbacks.containsKey(key)) {
                    targets.addAll(callbacks.get(key).values());
                }
            }
        }
        for (ICallback<Intent> callback : targets) {
            callback.onFinished(intent);
        }
    }
}
