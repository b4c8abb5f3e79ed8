package com.android.launcher3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.launcher3.setting.MSettingLauncherActivity;
import com.dorletec.mlauncher.widget.AllAppShortcutActivity;
import com.tortuga.launcher.oreo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command: runs the app in Robolectric and saves what its screens show to
 * target/screens/*.png (mvn -B -q test -Dtest=LauncherScreens).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherScreens {

    @Test
    public void startsTheAppAndSavesItsScreens() throws Exception {
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
        // The shortcut is added first, so it shows on the saved desktop.
        addAllAppsShortcut(controller);
        save(controller.get(), "launcher");
        // The toallapp extra, delivered as a new intent, opens all apps in the running Launcher.
        controller.newIntent(new Intent(controller.get(), Launcher.class).putExtra("toallapp", true));
        save(controller.get(), "all_apps");

        MSettingLauncherActivity settings =
                Robolectric.buildActivity(MSettingLauncherActivity.class).setup().get();
        save(settings, "settings");
        clickRow(settings, 2);
        // The dialog draws in its own window, not the settings activity's, so its own decor view
        // is saved.
        save(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "indicator_style");
        assertTrue(new File("target/screens/indicator_style.png").length() > 0);
    }

    /** Long-presses the desktop and hands the all-apps shortcut's answer back to the Launcher. */
    public static Intent addAllAppsShortcut(ActivityController<Launcher> controller) {
        // The long-press must ask for ACTION_CREATE_SHORTCUT. Robolectric does not start the
        // activity, so it is built by hand and its result is passed back.
        Launcher launcher = controller.get();
        ((ViewGroup) launcher.findViewById(R.id.desktop_pages)).getChildAt(0).performLongClick();
        ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, request.intent.getAction());
        Activity shortcut = Robolectric.buildActivity(AllAppShortcutActivity.class,
                new Intent(request.intent)).create().get();
        Intent result = shadowOf(shortcut).getResultIntent();
        shadowOf(launcher).receiveResult(request.intent, shadowOf(shortcut).getResultCode(), result);
        // Pause and resume before returning; the tests then find the shortcut at cell (0, 0, 0).
        controller.pause().resume();
        return result;
    }

    /** Taps a settings row and lets its 500 ms delay pass. */
    public static void clickRow(MSettingLauncherActivity settings, int position) {
        ListView list = (ListView) settings.findViewById(R.id.rui_setting_launcher_list);
        list.performItemClick(null, position, position);
        // Idling 500 ms runs the row's delayed action, which a plain idle would leave queued.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static void save(Activity activity, String name) throws Exception {
        save(activity.getWindow().getDecorView(), name);
    }

    private static void save(View view, String name) throws Exception {
        // Runs pending layout and posts first. createBitmap throws on a width or height of 0, so
        // the view must be laid out.
        ShadowLooper.idleMainLooper();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The fill shows through wherever the view draws nothing.
        canvas.drawColor(Color.rgb(0x30, 0x40, 0x50));
        view.draw(canvas);
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
