package com.android.launcher3.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.launcher3.LauncherAppState;
import com.tortuga.launcher.oreo.R;

/**
 * The desktop's rows and columns (extra setting_type 0), picked with NumberPickers and saved in
 * MWorkspaceSettings; the Launcher lays its desktop out with them when it resumes.
 */
public class MSettingLineRowActivity extends Activity implements NumberPicker.OnValueChangeListener {
    protected MWorkspaceSettings workspaceSettings;
    private LinearLayout mContent;
    private NumberPicker mRowsPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LauncherAppState.setApplicationContext(getApplicationContext());
        workspaceSettings = LauncherAppState.getInstance().getInvariantDeviceProfile()
                .getDeviceProfile(this).launcherCustomSettings.workspaceSettings;
        mContent = new LinearLayout(this);
        mContent.setOrientation(LinearLayout.VERTICAL);
        mContent.setGravity(Gravity.CENTER_HORIZONTAL);
        setContentView(mContent);
        addPickers();
    }

    protected void addPickers() {
        mRowsPicker = addPicker(R.string.desktop_rows, 3, 8, workspaceSettings.rows);
        addPicker(R.string.desktop_columns, 3, 7, workspaceSettings.columns);
    }

    protected NumberPicker addPicker(int label, int min, int max, int value) {
        TextView text = new TextView(this);
        text.setText(label);
        mContent.addView(text);
        NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        picker.setOnValueChangedListener(this);
        mContent.addView(picker);
        return picker;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (picker == mRowsPicker) {
            workspaceSettings.rows = newVal;
        } else {
            workspaceSettings.columns = newVal;
        }
        workspaceSettings.saveSettings(this);
    }
}
