/*
 * Keeps one process-wide instance that creates the screen, network and package receivers,
 * registers them against a ContextWrapper, and sends each callback registration to the receiver
 * for its event type. The registered flag gates the callback methods: until registerReceivers
 * completes all three registrations, and from the moment unregisterReceivers starts,
 * registerCallback and unregisterCallback throw IllegalAccessException with a message built by
 * decodeString. Failures while registering or unregistering receivers go to CaughtExceptionManager
 * and are not rethrown.
 */
package co.valvilio;

import android.content.ContextWrapper;
import android.content.Intent;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.async.ICallback;
import com.selnofen.core.log.Logger;
import com.selnofen.core.util.GenericEventType;
import com.selnofen.core.util.NetworkEventsReceiver;
import com.selnofen.core.util.PackageEventsReceiver;
import com.selnofen.core.util.ScreenEventsReceiver;

final class ReceiverManager {

    /**
     * Table of steps read by decodeString; each entry it reads, plus 1, is subtracted from the
     * running character value.
     */
    private static final byte[] ENCODED_BYTES = {124, 90, 42, -49, -2, 18, -18, -3, 75, -2, 8, -14, -57, -14, -1, 2, -4, 81, -88, 14, 2, -10, 77, -85, 1, -8, 88, -85, 4, 78, -84, -2, 4, -2, 79, -38, -50, 16, -10, -7, 83, -83, 12, 1, -3, -5, -14, 16, -14, -2, 6, -5, 12, -3, -3, -11, -2, 14, -14, 46, -31, -12, -1, 9, 0, -3, -9, 66, -2, 8, -14, 12, -6, -79, 82, -6, -79, -2, 18, -18, -3, 75, -2, 6, -5, 12, -3, -3, -11, -2, 14, -14, 46, -31, -12, -1, 9, 0, -3, -9, 66, -2, 8, -14, 12, -88, 13, -12, 11, 71, -85, -6, 8, 10, 42, 20, -79, 12, -3, -3, -11, -2, 14, -14, 46, -31, -12, -1, 9, 0, -3, -9, 66, -2, 8, -14, 12, -6, -79, 82, -6, -79, 12, -3, -3, -11, -2, 14, -14, 46, -31, -12, -1, 9, 0, -3, -9, 66, -2, 8, -14, 12, -88, 13, -12, 11, 71, -85, -6, 8, 10, 42, 20, -79, -2, 4, -2, 71, -2, 8, -14, -57, -14, -1, 2, -4, 81, -88, 14, 2, -10, 77, -85, 1, -8, 88, -85, 4, 78, -84, -2, 4, -2, 79, -38, -50, 16, -10, -7, 83, -83, 12, 1, -3, -5, -14, 16, -14, -2, -21, 2, 68, -8, -77, -2, 18, -18, -3, 75, -2, 1, 6, -78, 7, -16, 11, -8, 10, 67, -84, 10, -8, -7, 8, 7, 67, -73, 6, -22, 16, 68, -67, -4, -1, -10, 77, -68, 1, -12, -1, 6, 0, 67, -71, -4, -10, -2, -2};
    /**
     * Created when the class loads, so getInstance needs no locking and always returns this
     * object.
     */
    private static final ReceiverManager INSTANCE = new ReceiverManager();
    private ScreenEventsReceiver screenReceiver;
    private NetworkEventsReceiver networkReceiver;
    private PackageEventsReceiver packageReceiver;
    /**
     * Set only after all three receivers register; both callback methods read it to reject calls
     * early.
     */
    private boolean registered = false;

    static {
        new Logger();
    }

    private ReceiverManager() {
    }

    static ReceiverManager getInstance() {
        return INSTANCE;
    }

    /**
     * Each receiver is stored before it registers, so if a later registration throws, the earlier
     * receivers stay registered and the flag stays false.
     */
    final void registerReceivers(ContextWrapper context) {
        try {
            screenReceiver = new ScreenEventsReceiver();
            screenReceiver.registerReceiver(context);
            networkReceiver = new NetworkEventsReceiver();
            networkReceiver.registerReceiver(context);
            packageReceiver = new PackageEventsReceiver();
            packageReceiver.registerReceiver(context);
            this.registered = true;
        } catch (Throwable e) {
            CaughtExceptionManager.handleException(e);
        }
    }

    final void unregisterReceivers(ContextWrapper context) {
        try {
            // Cleared first so that callback calls are rejected even if a receiver's
            // unregistration throws partway through.
            registered = false;
            screenReceiver.unregisterReceiver(context);
            networkReceiver.unregisterReceiver(context);
            packageReceiver.unregisterReceiver(context);
        } catch (Throwable e) {
            CaughtExceptionManager.handleException(e);
        }
    }

    /**
     * Picks the receiver by the event family of type; each All value goes to the same receiver as
     * the specific events in its family. A value not listed in the switch registers nothing.
     */
    final void registerCallback(GenericEventType type, String callbackLabel, ICallback<Intent> callback) throws IllegalAccessException {
        if (!registered) {
            // Both callback methods pass offset 214, so they throw with the same 50-character
            // message.
            throw new IllegalAccessException(decodeString((short) 214));
        } else {
            switch (type) {
                case PackageInstalled:
                case PackageRemoved:
                case AllPackageEvents:
                case PackageUpdated:
                    packageReceiver.registerCallback(type, callbackLabel, callback);
                    break;
                case ConnectedByMobile:
                case ConnectedByWiFi:
                case NotConnected:
                case AllNetworkEvents:
                    networkReceiver.registerCallback(type, callbackLabel, callback);
                    break;
                case ScreenOn:
                case ScreenOff:
                case ScreenOnUser:
                case AllScreenEvents:
                    screenReceiver.registerCallback(type, callbackLabel, callback);
                    break;
            }
        }
    }

    /**
     * Uses the same routing as registerCallback, so the same type and label reach the receiver
     * that registered the callback.
     */
    final void unregisterCallback(GenericEventType type, String callbackLabel) throws IllegalAccessException {
        if (!registered) {
            throw new IllegalAccessException(decodeString((short) 214));
        } else {
            switch (type) {
                case PackageInstalled:
                case PackageRemoved:
                case AllPackageEvents:
                case PackageUpdated:
                    packageReceiver.unregisterCallback(type, callbackLabel);
                    break;
                case ConnectedByMobile:
                case ConnectedByWiFi:
                case NotConnected:
                case AllNetworkEvents:
                    networkReceiver.unregisterCallback(type, callbackLabel);
                    break;
                case ScreenOn:
                case ScreenOff:
                case ScreenOnUser:
                case AllScreenEvents:
                    screenReceiver.unregisterCallback(type, callbackLabel);
                    break;
            }
        }
    }

    /**
     * Always builds 50 characters: the first is 84, and each later one subtracts the entry at the
     * advancing position and 1. With offset 214 the first read is at index 219, and the 49 reads
     * continue upward from there.
     */
    private static String decodeString(short offset) {
        byte[] str = ENCODED_BYTES;
        byte[] msg = new byte[50];
        int position = offset + 4;
        int value = 84;
        int i = 0;
        while (true) {
            position++;
            msg[i] = (byte) value;
            if (++i == 50) {
                return new String(msg, 0).intern();
            }
            value = value - str[position] - 1;
        }
    }
}
