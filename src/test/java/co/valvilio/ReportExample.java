package co.valvilio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;

import com.selnofen.core.network.NetworkManager;
import com.selnofen.core.network.SendAndForgetManager;
import com.selnofen.core.security.SecureUtility;
import com.selnofen.core.storage.SecuredFilePersistence;
import com.selnofen.core.storage.SecuredPreferences;
import com.selnofen.core.util.ContextHelper;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import reportserver.ReportServer;

/**
 * The reporting library set up as its entry class would, sending one report to the report-server
 * stand-in: mvn -B -q test -Dtest=ReportExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnyNameSendAndForget.class)
public class ReportExample {

    @Test
    public void sendOneReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReportServer server = new ReportServer();
        ContextHelper context = new ContextHelper(app);
        SecuredPreferences preferences = new SecuredPreferences(app, "reports", new SecureUtility("example-secret"), true);
        DeviceInfoCollector collector = DeviceInfoCollector.getInstance();
        collector.setContext(context);
        collector.setAppKey("example-app");
        collector.setPreferences(preferences);

        NetworkManager network = (NetworkManager) NetworkManager.createInstance("reports", null);
        // Set before start, so every lookup by name finds this manager and the clock is already
        // real time.
        SendAndForgetManager sender = AnyNameSendAndForget.answerWith(SendAndForgetManager.createInstance("reports", app, network));
        sender.start();
        TaskQueues queues = new TaskQueues(context);
        // An empty JSONObject, so the report carries no advertising fields.
        ReportDependencies deps = new ReportDependencies(context, server::url, preferences, queues, ServiceIdInfo.toMap(new JSONObject()));

        // The display record is cached; the version store sends it with the device info.
        SecuredFilePersistence cache = new SecuredFilePersistence(new File(app.getFilesDir(), "display").getPath(), "example-secret");
        // get() saves the record to the cache that VersionStore reads, so it has to run before the
        // task is enqueued.
        StatsRecord display = (StatsRecord) new DisplayInfoProvider(context, cache).get();
        deps.scheduler.enqueue(new TokenTask(1, new VersionStore(cache, deps.reportStore)));

        // The platform tells the send-and-forget manager that the network is up.
        ReportTest.await(network::isRunning);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivers the connectivity broadcast on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        ReportTest.await(() -> !server.reports().isEmpty());

        // Its field names are the library's hidden strings: only the values set here are shown.
        String report = server.reports().get(0).toString();
        System.out.println("Report server stored " + server.reports().size() + " report; values found in it:");
        for (Object value : new Object[]{"example-app", app.getPackageName(), Build.MODEL, display.primaryValue, display.tertiaryValue, display.secondaryValue}) {
            // Numbers are written as JSON writes them, e.g. 2.0 as "2", which Double.toString
            // would give as "2.0" and not find.
            String text = value instanceof Number ? JSONObject.numberToString((Number) value) : (String) value;
            System.out.println("  " + text + ": " + report.contains(text));
        }
        sender.stop();
        queues.quit();
        server.stop();
    }
}
