package co.valvilio;

import android.os.SystemClock;

import com.selnofen.core.network.SendAndForgetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * CachedPostRequest looks its SendAndForgetManager up under a name only its hidden strings hold;
 * this shadow answers that lookup, under any name, with the manager the caller set up.
 */
@Implements(SendAndForgetManager.class)
public class AnyNameSendAndForget {

    /**
     * Static, so it is shared across tests; until answerWith runs, every lookup returns null.
     */
    private static SendAndForgetManager manager;

    /**
     * Shadowing instruments SendAndForgetManager, so its System.currentTimeMillis() reads
     * Robolectric's clock: that clock is set to the real time, or the expiry it gives each request
     * would already be past by the request's own clock.
     */
    static SendAndForgetManager answerWith(SendAndForgetManager sender) {
        // Must run before the manager creates any request.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        manager = sender;
        return sender;
    }

    @Implementation
    protected static SendAndForgetManager getInstance(String key) {
        return manager;
    }
}
