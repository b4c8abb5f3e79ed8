package com.android.launcher3;

import android.content.Context;
import android.content.res.Configuration;

import com.android.launcher3.setting.MWorkspaceSettings;

/** A profile per orientation; both read one MWorkspaceSettings, so a change shows in either. */
public class InvariantDeviceProfile {
    public final DeviceProfile portraitProfile;
    public final DeviceProfile landscapeProfile;

    InvariantDeviceProfile(Context context) {
        MWorkspaceSettings workspaceSettings = new MWorkspaceSettings(context);
        portraitProfile = new DeviceProfile(workspaceSettings);
        landscapeProfile = new DeviceProfile(workspaceSettings);
    }

    public DeviceProfile getDeviceProfile(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? landscapeProfile : portraitProfile;
    }
}
