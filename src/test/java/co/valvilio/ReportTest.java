package co.valvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.selnofen.core.network.INetworkManager;
import com.selnofen.core.network.NetworkManager;
import com.selnofen.core.network.SendAndForgetManager;
import com.selnofen.core.storage.SecuredFilePersistence;
import com.selnofen.core.util.ContextHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import reportserver.ReportServer;

/**
 * Runs on Robolectric, with AnyNameSendAndForget shadowing the send-and-forget lookup so each test
 * can hand in its own manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnyNameSendAndForget.class)
public class ReportTest {

    /** The core keeps its managers in static registries: each test takes new names. */
    private static int instances;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContextHelper helper = new ContextHelper(app);
    private ReportServer server;
    private INetworkManager network;

    /** Settings that have every key, each with the same number of seconds. */
    static final class AnyConfig implements ConfigNode {
        private final long seconds;

        AnyConfig(long seconds) {
            this.seconds = seconds;
        }

        @Override
        public boolean has(String key) {
            return true;
        }

        @Override
        public long getLong(String key) {
            return seconds;
        }

        /**
         * Equality by seconds matters: an equal config passed to addListener leaves the periodic
         * timer in place, and a different one replaces it.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof AnyConfig && ((AnyConfig) other).seconds == seconds;
        }

        @Override
        public int hashCode() {
            // Consistent with equals. The int cast only truncates, so equal seconds still give
            // equal hashes.
            return (int) seconds;
        }
    }

    @Before
    public void setUp() throws IOException {
        server = new ReportServer();
        // The device info must be ready before any VersionStore runs, because the first test
        // compares the report against collectInfo().
        DeviceInfoTest.ready(DeviceInfoCollector.getInstance(), helper, DeviceInfoTest.preferences(app));
        // The pre-increment gives this test a new number. startSender reads the same number
        // without incrementing, so both managers share one suffix.
        network = NetworkManager.createInstance("report-test-" + ++instances, null);
    }

    @After
    public void tearDown() {
        // Both stop after every test, so a failing test leaves no running manager or listening
        // server for the next one.
        network.stop();
        server.stop();
    }

    /**
     * Polls every 20 ms for up to 10 s. A condition that is already true returns before any sleep.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Sets up the send-and-forget manager the library looks up, and tells it the network is up. */
    private void startSender() throws Exception {
        AnyNameSendAndForget.answerWith(SendAndForgetManager.createInstance("report-test-" + instances, app, network)).start();
        // The network must be running before the connectivity broadcast, or the sender would hear
        // of a network that is not up yet.
        await(((NetworkManager) network)::isRunning);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is queued on the main looper; idling delivers it now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SecuredFilePersistence cache(Object content) throws IOException {
        // Every call opens the same file, so a later call sees what an earlier one saved. A null
        // content saves nothing.
        SecuredFilePersistence cache = new SecuredFilePersistence(new File(app.getFilesDir(), "cache").getPath(), "k");
        if (content != null) {
            cache.save(content);
        }
        return cache;
    }

    private static StatsRecord record() {
        StatsRecord record = new StatsRecord();
        record.label = "wide";
        record.primaryValue = 2.5;
        record.secondaryValue = 5.2;
        record.tertiaryValue = 4.5;
        return record;
    }

    /**
     * getDeclaredField sees only fields declared on owner, not inherited ones. That is why the
     * timers are read with TimedSyncScheduler.class.
     */
    private static Object field(Object target, Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    @Test
    public void versionStorePostsDeviceInfoTypeAndCacheAsOneReportThenClearsTheCache() throws Exception {
        startSender();
        new VersionStore(cache(null), server::url).run();
        SecuredFilePersistence cache = cache(record());
        VersionStore store = new VersionStore(cache, server::url);
        store.run();
        await(() -> server.reports().size() == 1);
        // A successful post empties the cache.
        assertNull(cache.read());

        JSONObject report = server.reports().get(0);
        Map<String, Object> device = DeviceInfoCollector.getInstance().collectInfo();
        for (Map.Entry<String, Object> entry : device.entrySet()) {
            // Only string values are compared directly; other values may come back from the JSON
            // as a different boxed type.
            if (entry.getValue() instanceof String) {
                assertEquals(entry.getValue(), report.get(entry.getKey()));
            }
        }
        JSONObject cached = new JSONObject(record().asMap());
        Set<String> rest = new HashSet<>();
        report.keys().forEachRemaining(rest::add);
        for (String key : cached.keySet()) {
            // Compared as text for the same reason: 2.5 stored as a double must match whatever
            // number type the JSON parses.
            assertEquals(cached.get(key).toString(), report.get(key).toString());
        }
        // With the device keys and the record keys removed, exactly one key must remain, and it
        // holds the request type.
        rest.removeAll(device.keySet());
        rest.removeAll(cached.keySet());
        assertEquals(1, rest.size());
        assertEquals(store.getRequestType(), report.getInt(rest.iterator().next()));
    }

    @Test
    public void unreadableCacheIsDeletedAndNothingIsSent() throws Exception {
        // A String in place of a StatsRecord, which cannot be read back as a record.
        SecuredFilePersistence cache = cache("not a record");
        new VersionStore(cache, server::url).run();
        assertNull(cache.read());
        assertTrue(server.reports().isEmpty());
    }

    @Test
    public void requestWithResponseGivesTheServersJsonOrTheErrorAndKeepsTheCacheOnError() throws Exception {
        // The network is started directly, without the send-and-forget manager; the request gets
        // it through setNetworkManager.
        network.start(app);
        await(((NetworkManager) network)::isRunning);
        List<Object> answers = new CopyOnWriteArrayList<>();
        SecuredFilePersistence cache = cache(record());
        CachedPostRequest<StatsRecord> request = new CachedPostRequest<StatsRecord>(cache, server::url, new ResponseCallback() {
            @Override
            public void onFinished(JSONObject response) {
                answers.add(response);
            }

            @Override
            public void onError(Throwable error) {
                answers.add(error);
            }
        }) {
            @Override
            int getRequestType() {
                return 2;
            }

            @Override
            public boolean isCacheable() {
                return false;
            }
        };
        request.setNetworkManager(network);
        request.run();
        await(() -> answers.size() == 1);
        // The server answers a stored report with "stored": 1.
        assertEquals(1, ((JSONObject) answers.get(0)).getInt("stored"));
        assertNull(cache.read());

        // With the server down, the second post fails and must reach onError.
        server.stop();
        // Saved again, because the first success cleared the cache.
        cache.save(record());
        request.run();
        await(() -> answers.size() == 2);
        assertTrue(answers.get(1) instanceof Throwable);
        assertNotNull(cache.read());
    }

    @Test
    public void storedTaskRunsTheVersionStoreOnItsTimersAndFollowsItsSettings() throws Exception {
        startSender();
        TaskQueues queues = new TaskQueues(helper);
        // Every setting is 1 s, so the timers fire well inside await's 10 s.
        ReportDependencies deps = new ReportDependencies(helper, server::url, DeviceInfoTest.preferences(app), queues, new AnyConfig(1));
        // The cached record is written through the task's own private store.
        StoredTask task = new StoredTask(deps);
        ((VersionStore) field(task, StoredTask.class, "store")).cacheFile.save(record());
        task.start(false);
        await(() -> server.reports().size() == 1);

        Object periodic = field(task, TimedSyncScheduler.class, "periodicTimer");
        // An equal config keeps the same timer; 3600 s differs and replaces it.
        task.addListener(new AnyConfig(1));
        assertSame(periodic, field(task, TimedSyncScheduler.class, "periodicTimer"));
        task.addListener(new AnyConfig(3600));
        assertNotNull(field(task, TimedSyncScheduler.class, "periodicTimer"));
        assertNotSame(periodic, field(task, TimedSyncScheduler.class, "periodicTimer"));
        // While active a restart leaves the periodic timer off.
        task.setActive(true);
        task.addListener(new AnyConfig(7200));
        assertNull(field(task, TimedSyncScheduler.class, "periodicTimer"));
        // Stopping drops the run timer as well.
        task.stop();
        assertNull(field(task, TimedSyncScheduler.class, "runTimer"));
        queues.quit();
    }

    @Test
    public void schedulerKeepsItsTimersToStartStopActiveAndTheStoredRequestTime() throws Exception {
        // One hour for every setting, so a restart within the test must not run again: 3600 s from
        // the stored request time is far beyond the 300 ms below.
        ReportDependencies deps = new ReportDependencies(helper, server::url, DeviceInfoTest.preferences(app), null, new AnyConfig(3600));
        AtomicInteger requests = new AtomicInteger();
        TimedSyncScheduler<EventList> scheduler = new TimedSyncScheduler<EventList>(deps) {
            public boolean hasPermission() { return true; }
            public boolean isSupported() { return true; }
            public boolean isReady() { return true; }
            CallbackTask<EventList> createRequest() { requests.incrementAndGet(); return null; }
            String keyPrefix() { return "counted"; }
            void onConfigChanged() { }
            TokenTask createTask() { return null; }
        };
        // Started active: the run timer fires at once, and no periodic timer is made.
        scheduler.start(true);
        assertNull(field(scheduler, TimedSyncScheduler.class, "periodicTimer"));
        await(() -> requests.get() == 1);
        // A restart waits out the interval from the stored request time.
        scheduler.stop();
        scheduler.start(true);
        // 300 ms is the window in which an early second run would show up.
        Thread.sleep(300);
        assertEquals(1, requests.get());
        // Once stopped, switching off makes no timers.
        scheduler.stop();
        scheduler.setActive(false);
        assertNull(field(scheduler, TimedSyncScheduler.class, "runTimer"));
        assertNull(field(scheduler, TimedSyncScheduler.class, "periodicTimer"));
    }

    @Test
    public void toMapTurnsNestedJsonIntoParamMapsAndListsWithoutNulls() throws Exception {
        // Nulls sit at three depths: a top key, a nested key and a list element.
        JSONObject json = new JSONObject("{\"a\": 7, \"gone\": null, \"o\": {\"b\": \"x\", \"n\": null}, \"l\": [1, null, {\"c\": 2}]}");
        ParamMap map = ServiceIdInfo.toMap(json);
        assertSame(json, map.json);
        // Nulls are dropped, not kept as entries. The list [1, null, {c:2}] becomes [1, {c:2}], so
        // the nested map moves to index 1.
        assertEquals(Map.of("a", 7, "o", Map.of("b", "x"), "l", List.of(1, Map.of("c", 2))), map);
        // Nested maps, including those inside lists, link back to the top map.
        assertSame(map, ((ParamMap) map.get("o")).parent);
        assertSame(map, ((ParamMap) ((List) map.get("l")).get(1)).parent);
    }
}
