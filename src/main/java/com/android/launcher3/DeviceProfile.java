package com.android.launcher3;

import com.android.launcher3.setting.MWorkspaceSettings;

/** The desktop profile of one orientation. */
public class DeviceProfile {
    public final LauncherCustomSettings launcherCustomSettings;

    public DeviceProfile(MWorkspaceSettings workspaceSettings) {
        launcherCustomSettings = new LauncherCustomSettings(workspaceSettings);
    }

    /** The user's own settings. */
    public static class LauncherCustomSettings {
        public final MWorkspaceSettings workspaceSettings;

        LauncherCustomSettings(MWorkspaceSettings workspaceSettings) {
            this.workspaceSettings = workspaceSettings;
        }
    }
}
