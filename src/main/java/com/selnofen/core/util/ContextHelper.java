package com.selnofen.core.util;

import android.content.ContextWrapper;
import android.content.pm.PackageManager;

/**
 * The IContext around an application Context (an Application is a ContextWrapper).
 */
public class ContextHelper implements IContext {

    private final ContextWrapper context;

    public ContextHelper(ContextWrapper context) {
        this.context = context;
    }

    @Override
    public ContextWrapper getContext() {
        return context;
    }

    @Override
    public PackageManager getPackageManager() {
        // Asked of the wrapped context on every call; nothing is cached here.
        return context.getPackageManager();
    }
}
