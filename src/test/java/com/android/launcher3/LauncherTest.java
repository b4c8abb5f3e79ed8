package com.android.launcher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.android.launcher3.setting.MWorkspaceSettings;
import com.tortuga.launcher.oreo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherTest.WallpaperOffsets.class)
public class LauncherTest {

    /** Records the wallpaper's x offset, which the platform keeps in the window manager. */
    @Implements(WallpaperManager.class)
    public static class WallpaperOffsets {
        /**
         * Static and shared across tests. Set it to null before a check, so that a stale value
         * from an earlier call cannot pass.
         */
        public static Float xOffset;

        @Implementation
        protected void setWallpaperOffsets(IBinder windowToken, float xOffset, float yOffset) {
            WallpaperOffsets.xOffset = xOffset;
        }
    }

    /** The cell at (page, row, column) of the desktop. */
    public static View cell(Activity launcher, int page, int row, int column) {
        // Pages hold rows and rows hold cells. getChildAt returns null out of range, so a bad
        // index fails at the next cast or call.
        ViewGroup pages = (ViewGroup) launcher.findViewById(R.id.desktop_pages);
        return ((ViewGroup) ((ViewGroup) pages.getChildAt(page)).getChildAt(row)).getChildAt(column);
    }

    @Test
    public void tappedShortcutStartsItsIntentAndOpensAllApps() {
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        Launcher launcher = controller.get();
        LauncherScreens.addAllAppsShortcut(controller);
        GridView allApps = (GridView) launcher.findViewById(R.id.all_apps);
        assertEquals(View.GONE, allApps.getVisibility());

        cell(launcher, 0, 0, 0).performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertTrue(started.getBooleanExtra("toallapp", false));
        // The started intent is handed back as a new intent, which is how the Launcher receives
        // toallapp while running.
        controller.newIntent(started);
        assertEquals(View.VISIBLE, allApps.getVisibility());
        // The launchable apps: this app's Launcher and its settings screen.
        assertEquals(2, allApps.getAdapter().getCount());
        allApps.performItemClick(null, 0, 0);
        assertEquals(Intent.CATEGORY_LAUNCHER,
                shadowOf(launcher).getNextStartedActivity().getCategories().iterator().next());

        // Back closes all apps rather than leaving the Launcher.
        launcher.onBackPressed();
        assertEquals(View.GONE, allApps.getVisibility());
    }

    @Test
    public void startedWithToAllAppShowsAllApps() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Launcher.class)
                .putExtra("toallapp", true);
        Launcher launcher = Robolectric.buildActivity(Launcher.class, intent).setup().get();
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.all_apps).getVisibility());
    }

    @Test
    public void lockedDesktopRefusesLongPress() {
        // The lock is saved before the Launcher is built, so setup already reads it.
        MWorkspaceSettings settings = new MWorkspaceSettings(RuntimeEnvironment.getApplication());
        settings.lockScreen = true;
        settings.saveSettings(RuntimeEnvironment.getApplication());
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ((ViewGroup) launcher.findViewById(R.id.desktop_pages)).getChildAt(0).performLongClick();
        assertNull(shadowOf(launcher).getNextStartedActivityForResult());
    }

    @Test
    public void cancelledShortcutStoresNothing() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ((ViewGroup) launcher.findViewById(R.id.desktop_pages)).getChildAt(0).performLongClick();
        Intent request = shadowOf(launcher).getNextStartedActivityForResult().intent;
        // A cancelled result carries null data, and the provider must stay empty.
        shadowOf(launcher).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(0, launcher.getContentResolver()
                .query(LauncherProvider.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void wallpaperFollowsScrollUnlessLocked() {
        MWorkspaceSettings settings = new MWorkspaceSettings(RuntimeEnvironment.getApplication());
        // A 1×1 grid with two items gives two pages, so the indicator shows the first page of two.
        settings.rows = 1;
        settings.columns = 1;
        settings.saveSettings(RuntimeEnvironment.getApplication());
        ContentValues values = new ContentValues();
        values.put("title", "a");
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(LauncherProvider.CONTENT_URI, values);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(LauncherProvider.CONTENT_URI, values);
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        View desktop = launcher.findViewById(R.id.desktop);
        TextView indicator = (TextView) launcher.findViewById(R.id.page_indicator);
        assertEquals("\u25cf \u25cb", indicator.getText().toString());

        // Cleared so that only this scroll can set it.
        WallpaperOffsets.xOffset = null;
        // One screen width scrolls to the second and last page, which puts the x offset at 1.0.
        desktop.scrollTo(launcher.getResources().getDisplayMetrics().widthPixels, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(1f, WallpaperOffsets.xOffset, 0.01f);
        assertEquals("\u25cb \u25cf", indicator.getText().toString());

        // Once locked, scrolling back to page one leaves the offset at 1.0.
        launcher.lockWallpaper(true);
        desktop.scrollTo(0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(1f, WallpaperOffsets.xOffset, 0.01f);
    }
}
