/*
 * Robolectric tests of CallStateNotifier that drive it with call-status intents, meeting-state
 * broadcasts, local no-calls broadcasts, registration changes and softphone state changes. After
 * each input they read the CALL_STATE notification through the shadow NotificationManager. setUp
 * starts the host and marks registration ACTIVE first, so a call status alone is enough to show
 * the notification. The meeting and no-calls helpers settle the host after sending, so each
 * assertion sees the notifier's reaction.
 */
package max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.call.CallStatus;
import com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.R;
import com.cysadex.host.Host;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CallStateNotifierTest {
    /**
     * Prefix for the app's action and extra names; every helper appends its own suffix to it.
     */
    static final String P = "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.";
    CallStateNotifier notifier;
    ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        notifier = Host.start().callStateNotifier;
        notifications = shadowOf(Host.app().getSystemService(NotificationManager.class));
        // Registration must be ACTIVE from the start, since the second test shows that FAILED
        // hides the notification.
        notifier.onRegistrationStateChanged(SipRegistration.RegistrationState.ACTIVE);
    }

    void status(CallStatus... statuses) {
        Host.send(new Intent(P + "action.CALL_STATUS").putExtra(P + "CallStatus", statuses));
    }

    boolean shown() {
        // The notification is looked up by the ordinal of NotificationId.CALL_STATE, so that
        // enum's order fixes the id.
        return notifications.getNotification(NotificationId.CALL_STATE.ordinal()) != null;
    }

    void meeting(MeetingStatus state) {
        // This goes out as a global broadcast carrying the state under the "meeting state" extra,
        // while noCalls below uses the local broadcast manager.
        Host.app().sendBroadcast(new Intent(P + "meeting.action.MEETING_STATE_CHANGE").putExtra("meeting state", state));
        Host.settle();
    }

    void noCalls(boolean rejecting) {
        LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(
                new Intent(P + "pjsip.NoCallsInProgress").putExtra(P + "pjsip.Rejecting", rejecting));
        Host.settle();
    }

    @Test
    public void callStatusShowsTheNotificationThatOpensCallPull() {
        status(new CallStatus("c1", "1002"));
        Notification shown = notifications.getNotification(NotificationId.CALL_STATE.ordinal());
        // Title and text are joined with ": " so that one comparison checks both, the brand name
        // and the call-jump string.
        assertEquals(Host.app().getString(R.string.BRAND_NAME) + ": " + Host.app().getString(R.string.dialer_call_jump),
                shown.extras.getString(Notification.EXTRA_TITLE) + ": " + shown.extras.getString(Notification.EXTRA_TEXT));

        status(new CallStatus("c2", "1003"));
        // After a second status the tap intent carries the newest call, c2, and opens
        // CallPullActivity.
        Intent tap = shadowOf(notifications.getNotification(NotificationId.CALL_STATE.ordinal()).contentIntent).getSavedIntent();
        assertTrue(tap.getComponent().getClassName().endsWith("CallPullActivity"));
        assertEquals("c2", tap.<CallStatus>getParcelableExtra(P + "CallStatus").callId);
    }

    @Test
    public void hidesWhileSomethingElseHasTheUserAndShowsAgainAfter() {
        status(new CallStatus("c1", "1002"));
        notifier.onRegistrationStateChanged(SipRegistration.RegistrationState.FAILED);
        assertFalse(shown());
        notifier.onRegistrationStateChanged(SipRegistration.RegistrationState.ACTIVE);
        assertTrue(shown());

        meeting(MeetingStatus.MEETING_STATUS_CONNECTING);
        assertFalse(shown());
        meeting(MeetingStatus.MEETING_STATUS_IDLE);
        assertTrue(shown());

        // A rejecting no-calls broadcast hides the notification, and after a second one it shows
        // again only once ten seconds have been idled.
        noCalls(true);
        assertFalse(shown());
        noCalls(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shown());

        // A mailbox error built with true keeps the notification hidden even on a non-rejecting
        // no-calls broadcast.
        ServiceLocator.get(MailboxSource.class).state = new MailboxSource.MailboxSourceError(true);
        noCalls(false);
        assertFalse(shown());
        ServiceLocator.get(MailboxSource.class).state = new MailboxSource.MailboxSourceError(false);
        // With the error cleared to false, two calls in one status still leave it hidden.
        status(new CallStatus("c1", "1002"), new CallStatus("c2", "1003"));
        assertFalse(shown());
    }

    @Test
    public void softphoneChangesOutsideACallUpdateOnceASecondAfterTheLast() {
        notifier.callStatus = new CallStatus("c1", "1002");
        // Timing trace: a change at 0 ms and another at 600 ms leave nothing shown at 1500 ms, and
        // the notification appears at 1600 ms, one second after the last change.
        notifier.onSoftphoneCallStateChanged(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        notifier.onSoftphoneCallStateChanged(6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertFalse(shown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shown());

        // Destroying the host service must remove the notification.
        Host.service.onDestroy();
        assertFalse(shown());
    }
}
