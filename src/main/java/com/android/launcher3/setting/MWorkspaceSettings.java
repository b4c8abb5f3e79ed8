package com.android.launcher3.setting;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The desktop's settings, read from SharedPreferences when made; saveSettings writes them back.
 */
public class MWorkspaceSettings {
    private static final String PREFS_NAME = "workspace_settings";

    public boolean lockScreen;
    public boolean lockWallpaper;
    public boolean unShowSearchBar;
    /** 1 vertical, 2 list, 3 horizontal. */
    public int indicatorStyle;
    /** 1 normal, 2 nougat. */
    public int searchbarStyle;
    public int rows;
    public int columns;
    /** Desktop icon size in dp. */
    public int iconSize;

    public MWorkspaceSettings(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        lockScreen = prefs.getBoolean("lockScreen", false);
        lockWallpaper = prefs.getBoolean("lockWallpaper", false);
        unShowSearchBar = prefs.getBoolean("unShowSearchBar", false);
        indicatorStyle = prefs.getInt("indicatorStyle", 3);
        searchbarStyle = prefs.getInt("searchbarStyle", 1);
        rows = prefs.getInt("rows", 5);
        columns = prefs.getInt("columns", 4);
        iconSize = prefs.getInt("iconSize", 48);
    }

    public void saveSettings(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean("lockScreen", lockScreen)
                .putBoolean("lockWallpaper", lockWallpaper)
                .putBoolean("unShowSearchBar", unShowSearchBar)
                .putInt("indicatorStyle", indicatorStyle)
                .putInt("searchbarStyle", searchbarStyle)
                .putInt("rows", rows)
                .putInt("columns", columns)
                .putInt("iconSize", iconSize)
                .apply();
    }
}
