package com.dorletec.mlauncher.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherProvider;
import com.android.launcher3.LauncherScreens;
import com.tortuga.launcher.oreo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AllAppShortcutActivityTest {

    private Activity request(String action) {
        // Only created, never started; the result and finish are expected to be set during create.
        return Robolectric.buildActivity(AllAppShortcutActivity.class, new Intent(action)).create()
                .get();
    }

    @Test
    public void createShortcutReturnsNameIconAndLauncherIntent() {
        Activity shortcut = request(Intent.ACTION_CREATE_SHORTCUT);
        assertTrue(shortcut.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(shortcut).getResultCode());
        Intent result = shadowOf(shortcut).getResultIntent();
        assertEquals("All apps", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon =
                result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        // The icon is given by resource name, in the form package:type/name.
        assertEquals("com.tortuga.launcher.oreo:drawable/all_apps_button_icon", icon.resourceName);
        Intent launch = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Launcher.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra("toallapp", false));
    }

    @Test
    public void secondRequestIsRefusedOnceTheLauncherStoredTheShortcut() {
        // The Launcher stores the all-apps shortcut, so any further request must be refused.
        LauncherScreens.addAllAppsShortcut(Robolectric.buildActivity(Launcher.class).setup());
        Activity second = request(Intent.ACTION_CREATE_SHORTCUT);
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
        assertNull(shadowOf(second).getResultIntent());
        // The refusal is shown as a toast, with no result intent.
        assertEquals(second.getString(R.string.all_app_button_exist),
                ShadowToast.getTextOfLatestToast());

        // Once the desktop's row is deleted the shortcut can be made again.
        second.getContentResolver().delete(LauncherProvider.CONTENT_URI,
                "iconResource = ?", new String[] {
                        "com.tortuga.launcher.oreo:drawable/all_apps_button_icon" });
        assertEquals(Activity.RESULT_OK,
                shadowOf(request(Intent.ACTION_CREATE_SHORTCUT)).getResultCode());
    }

    @Test
    public void otherActionFinishesWithNoResult() {
        // Any action other than ACTION_CREATE_SHORTCUT finishes cancelled and returns nothing.
        Activity other = request(Intent.ACTION_VIEW);
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
        assertNull(shadowOf(other).getResultIntent());
    }
}
