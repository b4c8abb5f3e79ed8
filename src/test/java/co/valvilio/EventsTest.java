package co.valvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.selnofen.core.util.GenericEventType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void sendScreenBroadcasts() {
        for (String action : new String[]{Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT}) {
            app.sendBroadcast(new Intent(action));
        }
        // Broadcasts are delivered on the main looper; idling runs them in the order they were
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void screenEventsReachTheCallbackOnlyWhileRegistered() {
        List<GenericEventType> seen = new ArrayList<>();
        EventRegistrar registrar = new EventRegistrar(seen::add);
        // ReceiverManager is shared through getInstance; unregistering first makes the refusal
        // below happen however earlier tests left it.
        ReceiverManager.getInstance().unregisterReceivers(app);
        // Refused before registerReceivers: the registrar reports the refusal instead of throwing.
        ShadowLog.clear();
        registrar.registerCallbacks();
        // The refusal shows in the log under the exception's class name.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains(IllegalAccessException.class.getName())));

        ReceiverManager.getInstance().registerReceivers(app);
        registrar.registerCallbacks();
        sendScreenBroadcasts();
        // Callbacks arrive in the order the broadcasts were sent.
        assertEquals(Arrays.asList(GenericEventType.ScreenOff, GenericEventType.ScreenOn, GenericEventType.ScreenOnUser), seen);

        EventRegistrar.unregisterScreenEvents();
        sendScreenBroadcasts();
        // Still 3: nothing arrives after unregistering.
        assertEquals(3, seen.size());
    }

    @Test
    public void burstOfChangesGivesOneFinishOnTheMainThread() {
        List<Boolean> calls = new ArrayList<>();
        ChangeObserver observer = new ChangeObserver(changed -> calls.add(changed && Looper.myLooper() == Looper.getMainLooper()));
        // Changes 400 ms apart: none is reported at 800 ms and one is at 900 ms, so the quiet
        // period after the last change is over 400 ms and at most 500 ms. Only the last change's
        // flag, true, is passed on.
        observer.onChange(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        observer.onChange(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList(true), calls);
    }
}
