package com.selnofen.core.util;

import android.content.Intent;

/**
 * Screen on, screen off and user present broadcasts.
 */
public class ScreenEventsReceiver extends EventsReceiver {

    public ScreenEventsReceiver() {
        super(GenericEventType.AllScreenEvents);
        on(Intent.ACTION_SCREEN_ON, GenericEventType.ScreenOn);
        on(Intent.ACTION_SCREEN_OFF, GenericEventType.ScreenOff);
        // USER_PRESENT comes when the user gets past the keyguard; it is reported as ScreenOnUser.
        on(Intent.ACTION_USER_PRESENT, GenericEventType.ScreenOnUser);
    }
}
