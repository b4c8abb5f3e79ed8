package com.selnofen.core.util;

import android.content.Intent;
import android.content.IntentFilter;

/**
 * Package added, removed and replaced broadcasts.
 */
public class PackageEventsReceiver extends EventsReceiver {

    public PackageEventsReceiver() {
        super(GenericEventType.AllPackageEvents);
        on(Intent.ACTION_PACKAGE_ADDED, GenericEventType.PackageInstalled);
        on(Intent.ACTION_PACKAGE_REMOVED, GenericEventType.PackageRemoved);
        on(Intent.ACTION_PACKAGE_REPLACED, GenericEventType.PackageUpdated);
    }

    @Override
    IntentFilter createFilter() {
        IntentFilter filter = super.createFilter();
        // Package broadcasts carry a package: URI; without this scheme the filter matches none of
        // them.
        filter.addDataScheme("package");
        return filter;
    }
}
