package com.selnofen.core.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SendAndForgetManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private SendAndForgetManager manager;

    @After
    public void tearDown() {
        // Every test here sets both manager and server before this runs.
        manager.stop();
        server.stop();
    }

    /** Creates and starts a manager under the key, over a running NetworkManager of that key. */
    private SendAndForgetManager started(String key) throws Exception {
        // The sender is built over the network manager of the same key.
        NetworkManager network = (NetworkManager) NetworkManager.createInstance(key, null);
        manager = SendAndForgetManager.createInstance(key, context, network);
        assertSame(manager, SendAndForgetManager.getInstance(key));
        manager.start();
        for (int i = 0; i < 100 && !network.isRunning(); i++) {
            Thread.sleep(50);
        }
        return manager;
    }

    /** Sets the active network (Wi-Fi or none) and broadcasts the connectivity change. */
    private void connectivity(boolean connected) {
        // A connected Wi-Fi network stands for "connected"; a null active network stands for
        // "none".
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected ? info : null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver runs on the main looper, so idling it delivers the change before this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (bounded) until the manager's folder holds no request. */
    private boolean emptied() throws InterruptedException {
        // Bounded wait of up to 5 s; a null oldest key means the folder is empty.
        for (int i = 0; i < 100 && manager.pendingRequests.getOldestKey() != null; i++) {
            Thread.sleep(50);
        }
        return manager.pendingRequests.getOldestKey() == null;
    }

    @Test
    public void keepsTheRequestUntilConnectedThenSendsAndRemovesIt() throws Exception {
        server = LocalServer.http();
        started("saf-send").postJsonStringToUrl("{\"n\":1}", server.url("/report"));
        // While no connect event has come, nothing is sent and the request stays stored.
        assertNull(server.next(300));
        assertNotNull(manager.pendingRequests.getOldestValidKey());
        connectivity(true);
        assertEquals("POST {\"n\":1}", server.next(5000));
        assertTrue(emptied());
    }

    @Test
    public void retriesAFailedSendWhileConnected() throws Exception {
        server = LocalServer.http();
        // The first send gets 500 and the retry gets the default 200, so the same body arrives
        // twice.
        server.statuses.add(500);
        started("saf-retry");
        connectivity(true);
        manager.postJsonStringToUrl("{\"n\":2}", server.url("/report"));
        assertEquals("POST {\"n\":2}", server.next(5000));
        assertEquals("POST {\"n\":2}", server.next(5000));
        assertTrue(emptied());
    }

    @Test
    public void disconnectStopsSendingAndANewInstanceSendsWhatWasLeft() throws Exception {
        server = LocalServer.http();
        started("saf-restart");
        connectivity(true);
        // After a disconnect, new posts are only stored.
        connectivity(false);
        manager.postJsonStringToUrl("{\"n\":3}", server.url("/report"));
        assertNull(server.next(300));
        manager.stop();
        // A restart: the process-wide registries start empty again.
        NetworkManager.removeInstance("saf-restart");
        // The private static registry is cleared by reflection. The stored folder is left as is,
        // so the new instance finds the request left behind.
        Field instances = SendAndForgetManager.class.getDeclaredField("instances");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
        started("saf-restart");
        connectivity(true);
        assertEquals("POST {\"n\":3}", server.next(5000));
        assertTrue(emptied());
    }
}
