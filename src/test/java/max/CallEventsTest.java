/*
 * Verifies how stack callbacks and app broadcasts change call state. listen collects named
 * broadcasts, and each step sends an event, then checks the collected intent, the last played
 * tone, the ongoing notification or the call's flags. The first test follows one answered call
 * through a CPU warning, a remote identity change and video being enabled, when CPU warnings are
 * dropped. The stack then hangs up, and the call, its notification and the in-call audio mode go
 * away. The second drops the network ten seconds into a call and checks that events on it are held
 * off for about five seconds.
 */
package max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.cysadex.global.App;
import com.cysadex.pjsip.ShadowPJSUA;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToneGenerator;

/** The stack's call and media states, and the call event broadcasts, drive the calls. */
public class CallEventsTest extends CallTest {
    @Test
    public void callStatesAndEventsDriveTonesNotificationsAndRemoval() {
        List<Intent> got = listen("NotifyPersistentCallEvent", P + "pjsip.NoCallsInProgress");
        NotificationManager notifications = App.instance.getSystemService(NotificationManager.class);
        call("200");
        answer(0);
        Notification ongoing = shadowOf(notifications).getNotification(CallNotifications.NOTIFICATION_ID);
        assertEquals("Call in progress", ongoing.extras.getString(Notification.EXTRA_TITLE));

        // A CPU_BOUND action is re-broadcast as a persistent call event and plays the supervisory
        // pip tone.
        broadcast(new Intent(P + "call.action.CPU_BOUND"), true);
        assertEquals(CallEvent.CPU_BOUND, got.remove(0).getSerializableExtra("CallEvent"));
        assertEquals(ToneGenerator.TONE_SUP_PIP,
                     ShadowToneGenerator.getPlayedTones().get(ShadowToneGenerator.getPlayedTones().size() - 1).type());

        // A call-state update carrying new identity info is reported as a remote identity change.
        send(P + "pjsip.action.CALL_STATE", CALL_ID, 0, P + "pjsip.CALL_STATE", 5,
             P + "pjsip.EXTRA_ID_INFO", "Transferred from 300");
        assertEquals(CallEvent.EXTRA_REMOTE_IDENTITY_CHANGE, got.remove(0).getSerializableExtra("CallEvent"));

        broadcast(new Intent("video_enabled").putExtra(CALL_ID, 0).putExtra("is_video_enabled", true), true);
        assertTrue(manager().getCallById(0).hasLocalVideo());
        broadcast(new Intent(P + "call.action.CPU_BOUND"), true); // ignored during video
        assertTrue(got.isEmpty());

        // Earlier intents were removed as checked, so after the hang-up the first collected one is
        // NoCallsInProgress with state 6.
        ShadowPJSUA.hangup(0);
        idle();
        assertEquals(0, manager().getCallCount());
        assertEquals(6, got.get(0).getIntExtra(P + "pjsip.CALL_STATE", 0));
        assertNull(shadowOf(notifications).getNotification(CallNotifications.NOTIFICATION_ID));
        assertEquals(AudioManager.MODE_NORMAL, App.instance.getSystemService(AudioManager.class).getMode());
    }

    @Test
    public void lostNetworkCancelsItsEventAndHoldsOffEventsOnTheCall() {
        List<Intent> cancelled = listen("CancelPersistentCallEvent");
        call("200");
        answer(0);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        ConnectivityManager connectivity = App.instance.getSystemService(ConnectivityManager.class);
        // With no active network, the connectivity change cancels a LOST_3G_CONNECTION event.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send("android.net.conn.CONNECTIVITY_CHANGE");
        assertEquals(CallEvent.LOST_3G_CONNECTION, cancelled.get(0).getSerializableExtra("CallEvent"));

        broadcast(new Intent(P + "call.action.CPU_BOUND"), true); // within 5 s of the loss
        assertTrue(manager().getCallById(0).callEvents.isEmpty());
        // Six more seconds takes the clock past the five-second hold-off, so the next event is
        // kept.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        broadcast(new Intent(P + "call.action.CPU_BOUND"), true);
        assertTrue(manager().getCallById(0).callEvents.contains(CallEvent.CPU_BOUND));
    }
}
