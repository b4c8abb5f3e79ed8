package com.selnofen.core.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.selnofen.core.async.ICallback;
import com.selnofen.core.async.SuccessCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventsReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();

    /** A callback that notes its label and the action of each Intent it is handed. */
    private ICallback<Intent> note(final String label) {
        return new SuccessCallback<Intent>() {
            @Override
            public void onFinished(Intent intent) {
                // The label and action are noted together, so the final list checks both which
                // callback ran and in what order.
                heard.add(label + " " + intent.getAction());
            }
        };
    }

    /**
     * Broadcasts are delivered on the main looper. Idling it runs them before this returns, so
     * heard holds them in send order.
     */
    private void send(Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenEventsReachTheirTypeAndTheAllType() {
        ScreenEventsReceiver receiver = new ScreenEventsReceiver();
        receiver.registerReceiver(context);
        receiver.registerCallback(GenericEventType.ScreenOn, "on", note("on"));
        receiver.registerCallback(GenericEventType.ScreenOnUser, "user", note("user"));
        receiver.registerCallback(GenericEventType.AllScreenEvents, "all", note("all"));
        send(new Intent(Intent.ACTION_SCREEN_ON));
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        send(new Intent(Intent.ACTION_USER_PRESENT));
        receiver.unregisterCallback(GenericEventType.AllScreenEvents, "all");
        send(new Intent(Intent.ACTION_SCREEN_ON));
        receiver.unregisterReceiver(context);
        send(new Intent(Intent.ACTION_USER_PRESENT));
        // For each event the type's own callback runs before the All type's. SCREEN_OFF has no own
        // callback, so only "all" hears it. After "all" is removed, SCREEN_ON reaches "on" alone,
        // and once the receiver is unregistered, USER_PRESENT reaches nobody.
        assertEquals("[on android.intent.action.SCREEN_ON, all android.intent.action.SCREEN_ON,"
                + " all android.intent.action.SCREEN_OFF, user android.intent.action.USER_PRESENT,"
                + " all android.intent.action.USER_PRESENT, on android.intent.action.SCREEN_ON]", heard.toString());
    }

    @Test
    public void connectivityIsToldApartByTheActiveNetwork() {
        NetworkEventsReceiver receiver = new NetworkEventsReceiver();
        receiver.registerReceiver(context);
        // The same id "x" under four types does not make them replace each other.
        receiver.registerCallback(GenericEventType.ConnectedByWiFi, "x", note("wifi"));
        receiver.registerCallback(GenericEventType.ConnectedByMobile, "x", note("mobile"));
        receiver.registerCallback(GenericEventType.NotConnected, "x", note("none"));
        receiver.registerCallback(GenericEventType.AllNetworkEvents, "x", note("all"));
        // -1 stands for no active network, so the shadow returns null and the change must count as
        // NotConnected.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE, -1}) {
            shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                    : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
            send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        receiver.unregisterReceiver(context);
        assertEquals("[wifi android.net.conn.CONNECTIVITY_CHANGE, all android.net.conn.CONNECTIVITY_CHANGE,"
                + " mobile android.net.conn.CONNECTIVITY_CHANGE, all android.net.conn.CONNECTIVITY_CHANGE,"
                + " none android.net.conn.CONNECTIVITY_CHANGE, all android.net.conn.CONNECTIVITY_CHANGE]", heard.toString());
    }

    @Test
    public void packageEventsReachTheirTypeAndTheAllType() {
        PackageEventsReceiver receiver = new PackageEventsReceiver();
        receiver.registerReceiver(context);
        receiver.registerCallback(GenericEventType.PackageInstalled, "x", note("added"));
        receiver.registerCallback(GenericEventType.PackageRemoved, "x", note("removed"));
        receiver.registerCallback(GenericEventType.PackageUpdated, "x", note("replaced"));
        receiver.registerCallback(GenericEventType.AllPackageEvents, "x", note("all"));
        // Removing the PackageRemoved callback leaves the All callback, so PACKAGE_REMOVED is
        // still heard, by "all" only.
        receiver.unregisterCallback(GenericEventType.PackageRemoved, "x");
        for (String action : new String[]{Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_REPLACED}) {
            // Package broadcasts carry a package: data URI, as the platform sends them.
            send(new Intent(action, Uri.parse("package:some.app")));
        }
        receiver.unregisterReceiver(context);
        assertEquals("[added android.intent.action.PACKAGE_ADDED, all android.intent.action.PACKAGE_ADDED,"
                + " all android.intent.action.PACKAGE_REMOVED,"
                + " replaced android.intent.action.PACKAGE_REPLACED, all android.intent.action.PACKAGE_REPLACED]", heard.toString());
    }
}
