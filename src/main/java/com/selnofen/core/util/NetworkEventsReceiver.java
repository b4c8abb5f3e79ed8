package com.selnofen.core.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity changes, told apart by the active network: Wi-Fi, mobile (any other connected
 * network) or none.
 */
public class NetworkEventsReceiver extends EventsReceiver {

    public NetworkEventsReceiver() {
        super(GenericEventType.AllNetworkEvents);
        // The type here only marks the action as the group's; typeOf always replaces it with the
        // current network state.
        on(ConnectivityManager.CONNECTIVITY_ACTION, GenericEventType.NotConnected);
    }

    @Override
    GenericEventType typeOf(Context context, Intent intent) {
        if (super.typeOf(context, intent) == null) {
            return null;
        }
        // Read when the broadcast arrives, from the active network rather than from the Intent.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return GenericEventType.NotConnected;
        }
        // Any connected network other than Wi-Fi counts as mobile, Ethernet included.
        return info.getType() == ConnectivityManager.TYPE_WIFI
                ? GenericEventType.ConnectedByWiFi : GenericEventType.ConnectedByMobile;
    }
}
