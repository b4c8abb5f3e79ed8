package co.valvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.util.DisplayMetrics;

import adservice.AdIdBinder;

import com.selnofen.core.security.SecureUtility;
import com.selnofen.core.storage.SecuredFilePersistence;
import com.selnofen.core.storage.SecuredPreferences;
import com.selnofen.core.util.ContextHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContextHelper helper = new ContextHelper(app);

    /** Knows every package, so the ad-id service's package, whatever its name, is installed. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class AnyPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        protected PackageInfo getPackageInfo(String name, int flags) throws NameNotFoundException {
            try {
                return super.getPackageInfo(name, flags);
            } catch (NameNotFoundException e) {
                // Names that really are installed still get their own info.
                return new PackageInfo();
            }
        }
    }

    static SecuredPreferences preferences(Application app) {
        return new SecuredPreferences(app.getSharedPreferences("test", 0), new SecureUtility("test-key"), false);
    }

    /** Sets the collector up as the library's entry class does. */
    static DeviceInfoCollector ready(DeviceInfoCollector collector, ContextHelper helper, SecuredPreferences prefs) {
        collector.setContext(helper);
        collector.setAppKey("app-key");
        collector.setPreferences(prefs);
        return collector;
    }

    private static DeviceInfoCollector newCollector() throws Exception {
        // getInstance shares one collector across tests; this builds a fresh one through the
        // declared no-argument constructor, made accessible.
        Constructor<DeviceInfoCollector> constructor = DeviceInfoCollector.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private void bindAdService() {
        // The ad-id service answers with id "ad-1" and limited tracking on, and onServiceConnected
        // runs inside bindService, so no looper has to be idled.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("ads", "ads.IdService"), new AdIdBinder("ad-1", true));
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
    }

    private static <T> T offMainThread(Callable<T> call) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // The 10 s bound fails a hung call instead of blocking the run; a thrown exception
            // comes back wrapped in ExecutionException.
            return executor.submit(call).get(10, TimeUnit.SECONDS);
        } finally {
            executor.shutdown();
        }
    }

    @Test
    public void collectInfoHoldsKeyPackageModelSummaryAndKeepsInstallId() throws Exception {
        SecuredPreferences prefs = preferences(app);
        // Uses the shared instance, so whatever another test set on it is replaced by ready().
        Map info = ready(DeviceInfoCollector.getInstance(), helper, prefs).collectInfo();
        assertTrue(info.containsValue("app-key"));
        assertTrue(info.containsValue(app.getPackageName()));
        assertTrue(info.containsValue(Build.MODEL));
        assertTrue(info.containsValue(new DeviceInfoSource(helper).buildSummary(false)));

        // The install id is the only entry of the preferences; a second collector reads it back.
        SharedPreferences raw = app.getSharedPreferences("test", 0);
        // The key's name is not known here, so it is read as the only key present.
        assertEquals(1, raw.getAll().size());
        // Read back through prefs rather than raw, so the value compares with what collectInfo
        // reports.
        String installId = prefs.getString(raw.getAll().keySet().iterator().next(), null);
        assertTrue(info.containsValue(installId));
        // In session mode 1 the summary holds the app's own package info too.
        DeviceInfoCollector second = ready(newCollector(), helper, prefs);
        second.setSessionMode(1);
        Map again = second.collectInfo();
        Map summary = new DeviceInfoSource(helper).buildSummary(true);
        assertTrue(again.containsValue(installId));
        assertTrue(summary.containsKey("app") && again.containsValue(summary));
    }

    @Test
    public void collectInfoWithoutAppKeyOrContextIsRefused() throws Exception {
        DeviceInfoCollector collector = newCollector();
        collector.setContext(helper);
        // Without an app key, and likewise without a context, collectInfo refuses with
        // IllegalAccessException.
        assertThrows(IllegalAccessException.class, collector::collectInfo);
        DeviceInfoCollector noContext = newCollector();
        noContext.setAppKey("app-key");
        assertThrows(IllegalAccessException.class, noContext::collectInfo);
    }

    @Test
    @Config(shadows = AnyPackageManager.class)
    public void collectInfoAddsAdvertisingFieldsWhenTheServiceAnswers() throws Exception {
        bindAdService();
        DeviceInfoCollector collector = ready(newCollector(), helper, preferences(app));
        Map info = offMainThread(collector::collectInfo);
        assertTrue(info.containsValue("ad-1"));
        // Limited tracking, set true by the binder, is reported as the integer 1.
        assertTrue(info.containsValue(1));
    }

    @Test
    @Config(shadows = AnyPackageManager.class)
    public void advertisingInfoComesFromTheBoundServiceOffTheMainThreadOnly() throws Exception {
        bindAdService();
        ServiceIdInfo info = offMainThread(() -> AdvertisingInfoLoader.queryServiceInfo(app));
        assertEquals("ad-1", info.advertisingId);
        assertTrue(info.limitAdTracking);
        // The same query made on the main thread is refused with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> AdvertisingInfoLoader.queryServiceInfo(app));

        ContextWrapper unbindable = new ContextWrapper(app) {
            @Override
            public boolean bindService(Intent service, ServiceConnection conn, int flags) {
                return false;
            }
        };
        // When bindService returns false, the query fails with IOException, which reaches here as
        // the cause of an ExecutionException.
        ExecutionException e = assertThrows(ExecutionException.class,
                () -> offMainThread(() -> AdvertisingInfoLoader.queryServiceInfo(unbindable)));
        assertTrue(e.getCause() instanceof IOException);
    }

    @Test
    public void displayRecordComesFromTheMetricsAndIsSaved() throws Exception {
        SecuredFilePersistence file = new SecuredFilePersistence(new File(app.getFilesDir(), "display").getPath(), "k");
        StatsRecord record = (StatsRecord) new DisplayInfoProvider(helper, file).get();
        DisplayMetrics metrics = app.getResources().getDisplayMetrics();
        // Inches are pixels over dpi; e.g. 320 px at 160 dpi gives 2.0 and 470 px gives 2.9375.
        double width = metrics.widthPixels / metrics.xdpi;
        double height = metrics.heightPixels / metrics.ydpi;
        // Width and height are rounded to two decimals (2.9375 gives 2.94), the diagonal to one,
        // from unrounded sides: hypot(2.0, 2.9375) = 3.55 gives 3.6.
        assertEquals(Math.round(width * 100) / 100.0, record.primaryValue, 1e-9);
        assertEquals(Math.round(height * 100) / 100.0, record.tertiaryValue, 1e-9);
        assertEquals(Math.round(Math.hypot(width, height) * 10) / 10.0, record.secondaryValue, 1e-9);
        // The saved record must read back with the same map as the one returned.
        assertEquals(record.asMap(), ((StatsRecord) file.read()).asMap());

        // In landscape the record must carry a different label.
        RuntimeEnvironment.setQualifiers("+land");
        assertNotEquals(record.label, ((StatsRecord) new DisplayInfoProvider(helper, null).get()).label);
    }

    private void install(String name, int icon) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        // Icon 0 makes the package count as disabled and as not installed, as asserted below.
        info.applicationInfo.icon = icon;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void packageInfoOfInstalledAbsentAndIconlessPackages() {
        install("org.example.tool", 1);
        install("org.example.hidden", 0);
        AppInfo tool = PackageInfoLoader.loadPackageInfo(helper, "org.example.tool");
        assertEquals("org.example.tool", tool.name);
        assertTrue(tool.enabled);
        assertFalse(PackageInfoLoader.loadPackageInfo(helper, "org.example.hidden").enabled);
        // A package that is not installed gives null rather than an AppInfo.
        assertNull(PackageInfoLoader.loadPackageInfo(helper, "org.example.absent"));
        assertTrue(PackageInfoLoader.isPackageInstalled(helper, "org.example.tool"));
        assertFalse(PackageInfoLoader.isPackageInstalled(helper, "org.example.hidden"));
        assertFalse(PackageInfoLoader.isPackageInstalled(helper, "org.example.absent"));
    }
}
