package com.android.launcher3;

import android.content.Context;

/** The app-wide state: the device profiles and the Launcher that is running. */
public class LauncherAppState {
    private static Context sContext;
    private static LauncherAppState sInstance;

    private final InvariantDeviceProfile mInvariantDeviceProfile;
    private Launcher mLauncher;

    private LauncherAppState() {
        mInvariantDeviceProfile = new InvariantDeviceProfile(sContext);
    }

    /** Another application context (a new process) starts a new state. */
    public static void setApplicationContext(Context context) {
        if (sContext != context) {
            sContext = context;
            sInstance = null;
        }
    }

    public static LauncherAppState getInstance() {
        if (sInstance == null) {
            sInstance = new LauncherAppState();
        }
        return sInstance;
    }

    public InvariantDeviceProfile getInvariantDeviceProfile() {
        return mInvariantDeviceProfile;
    }

    /** The running Launcher, or null when none. */
    public Launcher getLauncher() {
        return mLauncher;
    }

    void setLauncher(Launcher launcher) {
        mLauncher = launcher;
    }
}
