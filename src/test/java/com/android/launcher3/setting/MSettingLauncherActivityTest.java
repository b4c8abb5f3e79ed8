package com.android.launcher3.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherScreens;
import com.android.launcher3.LauncherTest;
import com.tortuga.launcher.oreo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MSettingLauncherActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MSettingLauncherActivity open() {
        return Robolectric.buildActivity(MSettingLauncherActivity.class).setup().get();
    }

    private MSettingItemInfo row(Activity settings, int position) {
        ListView list = (ListView) settings.findViewById(R.id.rui_setting_launcher_list);
        return (MSettingItemInfo) list.getAdapter().getItem(position);
    }

    /**
     * getDrawable gives a new instance each time, so the shared constant state is compared. The
     * state must be one of the two icons.
     */
    private boolean isOn(Activity settings, int position) {
        Object state = row(settings, position).settingItemGo.getConstantState();
        assertTrue(state == app.getDrawable(R.drawable.default_desktop_off).getConstantState()
                || state == app.getDrawable(R.drawable.default_desktop_on).getConstantState());
        return state == app.getDrawable(R.drawable.default_desktop_on).getConstantState();
    }

    /**
     * A new instance reads what is stored, not what the activity holds in memory.
     */
    private MWorkspaceSettings saved() {
        return new MWorkspaceSettings(app);
    }

    private void pick(int viewId) {
        ShadowDialog.getLatestDialog().findViewById(viewId).performClick();
    }

    @Test
    public void showsSevenRowsWithTheirSavedState() {
        MWorkspaceSettings settings = saved();
        settings.lockScreen = true;
        settings.lockWallpaper = true;
        settings.saveSettings(app);
        MSettingLauncherActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.rui_setting_launcher_list);
        assertEquals(7, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(app.getString(R.string.desktop_line_row),
                ((TextView) first.findViewById(R.id.setting_item_text)).getText().toString());
        // Row 0 opens a screen and shows no toggle.
        assertEquals(View.GONE, first.findViewById(R.id.setting_item_go).getVisibility());
        assertNull(row(activity, 3).settingItemGo);
        assertTrue(isOn(activity, 4));
        // Rows 5 and 6 show "on" when their flag is false. Here lockWallpaper is saved true, so
        // row 5 is off, and unShowSearchBar was never set, so row 6 is on.
        assertFalse(isOn(activity, 5));
        assertTrue(isOn(activity, 6));
    }

    @Test
    public void rowsZeroAndOneStartTheirScreens() {
        MSettingLauncherActivity activity = open();
        LauncherScreens.clickRow(activity, 0);
        Intent lineRow = shadowOf(activity).getNextStartedActivity();
        assertEquals(MSettingLineRowActivity.class.getName(), lineRow.getComponent().getClassName());
        assertEquals(0, lineRow.getIntExtra("setting_type", -1));
        LauncherScreens.clickRow(activity, 1);
        Intent icons = shadowOf(activity).getNextStartedActivity();
        assertEquals(MSettingIconsLayoutActivity.class.getName(), icons.getComponent().getClassName());
        assertEquals(0, icons.getIntExtra("icon_setting_type", -1));
    }

    @Test
    public void styleDialogsSaveAndRestyleTheRunningLauncher() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        MSettingLauncherActivity activity = open();
        LauncherScreens.clickRow(activity, 2);
        pick(R.id.list_layout);
        assertEquals(2, saved().indicatorStyle);
        // Style 2 from list_layout shows the page indicator as "[1]".
        assertEquals("[1]",
                ((TextView) launcher.findViewById(R.id.page_indicator)).getText().toString());
        LauncherScreens.clickRow(activity, 3);
        pick(R.id.nougat_layout);
        assertEquals(2, saved().searchbarStyle);
        GradientDrawable searchBar =
                (GradientDrawable) launcher.findViewById(R.id.search_bar).getBackground();
        // 24 dp converted to pixels, within half a pixel.
        assertEquals(24 * app.getResources().getDisplayMetrics().density,
                searchBar.getCornerRadius(), 0.5f);
    }

    @Test
    public void togglesSaveAndReachTheRunningLauncher() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        MSettingLauncherActivity activity = open();
        // Each toggle row is tapped once, flipping each flag from its default.
        for (int position = 4; position <= 6; position++) {
            LauncherScreens.clickRow(activity, position);
        }
        MWorkspaceSettings settings = saved();
        assertTrue(settings.lockScreen && settings.lockWallpaper && settings.unShowSearchBar);
        assertTrue(isOn(activity, 4));
        assertFalse(isOn(activity, 5));
        assertFalse(isOn(activity, 6));
        ((ViewGroup) launcher.findViewById(R.id.desktop_pages)).getChildAt(0).performLongClick();
        assertNull(shadowOf(launcher).getNextStartedActivityForResult());
        // The running Launcher takes the lock and the hidden search bar without a restart.
        assertEquals(View.GONE, launcher.findViewById(R.id.search_bar).getVisibility());
    }

    @Test
    public void togglesSaveWithNoLauncherRunning() {
        MSettingLauncherActivity activity = open();
        for (int position = 4; position <= 6; position++) {
            LauncherScreens.clickRow(activity, position);
        }
        MWorkspaceSettings settings = saved();
        assertTrue(settings.lockScreen && settings.lockWallpaper && settings.unShowSearchBar);
        // A second tap on row 5 turns lockWallpaper back off, and its icon shows on.
        LauncherScreens.clickRow(activity, 5);
        assertFalse(saved().lockWallpaper);
        assertTrue(isOn(activity, 5));
    }

    @Test
    public void backArrowFinishes() {
        MSettingLauncherActivity activity = open();
        ViewGroup toolbar = (ViewGroup) activity.findViewById(R.id.title_tool_bar);
        // The back arrow has no id of its own; it is the toolbar's ImageButton.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void subScreensSaveAndTheLauncherLaysOutWithThem() {
        ActivityController<Launcher> launcher = Robolectric.buildActivity(Launcher.class).setup();
        LauncherScreens.addAllAppsShortcut(launcher);
        MSettingLineRowActivity lineRow =
                Robolectric.buildActivity(MSettingLineRowActivity.class).setup().get();
        ViewGroup pickers = (ViewGroup) ((ViewGroup) lineRow.findViewById(android.R.id.content))
                .getChildAt(0);
        // Arguments are picker, old value, new value. The pickers at indexes 1 and 3 set the rows
        // (5 to 3) and the columns (4 to 6).
        lineRow.onValueChange((NumberPicker) pickers.getChildAt(1), 5, 3);
        lineRow.onValueChange((NumberPicker) pickers.getChildAt(3), 4, 6);
        MSettingIconsLayoutActivity icons =
                Robolectric.buildActivity(MSettingIconsLayoutActivity.class).setup().get();
        // The icon size goes from 48 to 60; the picker argument is null here.
        icons.onValueChange(null, 48, 60);
        MWorkspaceSettings settings = saved();
        assertEquals(3, settings.rows);
        assertEquals(6, settings.columns);
        assertEquals(60, settings.iconSize);

        // Pause and resume, then the desktop should use the saved 3 rows, 6 columns and size 60.
        launcher.pause().resume();
        ViewGroup page = (ViewGroup) ((ViewGroup) launcher.get().findViewById(R.id.desktop_pages))
                .getChildAt(0);
        assertEquals(3, page.getChildCount());
        assertEquals(6, ((ViewGroup) page.getChildAt(0)).getChildCount());
        TextView item = (TextView) LauncherTest.cell(launcher.get(), 0, 0, 0);
        // 60 dp in pixels, rounded as the drawable bounds are.
        assertEquals(Math.round(60 * app.getResources().getDisplayMetrics().density),
                item.getCompoundDrawables()[1].getBounds().width());
    }
}
