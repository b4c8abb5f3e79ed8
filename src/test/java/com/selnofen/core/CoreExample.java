package com.selnofen.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.selnofen.core.network.NetworkManager;
import com.selnofen.core.network.SendAndForgetManager;
import com.selnofen.core.security.SecureUtility;
import com.selnofen.core.storage.SecuredPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import reportserver.ReportServer;

/**
 * The core library as a caller uses it (run: mvn -B -q test -Dtest=CoreExample): values kept in
 * encrypted preferences, then one JSON report posted through SendAndForgetManager to the report
 * server stand-in on 127.0.0.1, printing what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Preferences are written through the SecureUtility built from this key and read back with
        // the same instance.
        SecuredPreferences preferences = new SecuredPreferences(app, "example", new SecureUtility("example key"), true);
        preferences.putString("user", "ada");
        // Read-then-write counter: the first run reads the default 0 and stores 1.
        preferences.putInt("launches", preferences.getInt("launches", 0) + 1);
        // The raw stored map, printed next to the read-back values, shows what the preferences
        // keep on disk.
        System.out.println("preferences file:  " + app.getSharedPreferences("example", 0).getAll());
        System.out.println("read back:         user=" + preferences.getString("user", null)
                + " launches=" + preferences.getInt("launches", 0));

        ReportServer server = new ReportServer();
        // Cast so that isRunning, used below, can be reached.
        NetworkManager network = (NetworkManager) NetworkManager.createInstance("example", null);
        SendAndForgetManager sender = SendAndForgetManager.createInstance("example", app, network);
        sender.start();
        JSONObject report = new JSONObject().put("user", preferences.getString("user", null))
                .put("launches", preferences.getInt("launches", 0));
        // Kept on disk until a connect event; that event must find the network queue running.
        sender.postJsonStringToUrl(report.toString(), server.url());
        // Bounded wait of up to 100 × 50 ms = 5 s for the network queue to start.
        for (int i = 0; i < 100 && !network.isRunning(); i++) {
            Thread.sleep(50);
        }
        // The system's connectivity broadcast (Robolectric's default network is connected).
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Robolectric delivers the broadcast on the main looper, so the receiver runs only once
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Bounded wait of up to 5 s for the posted report to reach the server.
        for (int i = 0; i < 100 && server.reports().isEmpty(); i++) {
            Thread.sleep(50);
        }
        System.out.println("server stored:     " + server.reports());
        // Stop the sender before the server, so no send is left aimed at a closed port.
        sender.stop();
        server.stop();
    }
}
