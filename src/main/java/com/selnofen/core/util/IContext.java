package com.selnofen.core.util;

import android.content.ContextWrapper;
import android.content.pm.PackageManager;

public interface IContext {

    /**
     * The wrapped Android context, for calls this interface does not cover.
     */
    ContextWrapper getContext();

    PackageManager getPackageManager();
}
