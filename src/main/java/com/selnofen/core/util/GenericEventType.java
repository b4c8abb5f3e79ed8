package com.selnofen.core.util;

/**
 * Events the screen, network and package receivers report; each group has an All... type that
 * hears every event of the group.
 */
public enum GenericEventType {
    ScreenOn,
    ScreenOff,
    ScreenOnUser,
    /**
     * Used only as a registration key: the receivers always report the specific type.
     */
    AllScreenEvents,
    ConnectedByWiFi,
    ConnectedByMobile,
    NotConnected,
    AllNetworkEvents,
    PackageInstalled,
    PackageRemoved,
    PackageUpdated,
    AllPackageEvents
}
