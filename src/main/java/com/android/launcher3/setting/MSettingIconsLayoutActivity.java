package com.android.launcher3.setting;

import android.widget.NumberPicker;

import com.tortuga.launcher.oreo.R;

/** The desktop icon size in dp (extra icon_setting_type 0), saved like the rows and columns. */
public class MSettingIconsLayoutActivity extends MSettingLineRowActivity {

    @Override
    protected void addPickers() {
        addPicker(R.string.desktop_icon_size, 32, 72, workspaceSettings.iconSize);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        workspaceSettings.iconSize = newVal;
        workspaceSettings.saveSettings(this);
    }
}
