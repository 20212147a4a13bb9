/*
 * Covers incoming calls raised by ShadowPJSUA.ring. The app answers with SIP 180 while ringing and
 * 200 once accepted, and rejects with 486 or 488 when a rule forbids the call. Each test reads the
 * events list the stack records. Beyond that it checks the stored diversions, the ringing
 * notification, the in-call screen, the waiting flag and the call tracker. Rules covered are a
 * meeting that is starting or running, the Alert-Info markers, a ringing cellular call and
 * cellular calls being disallowed.
 */
package max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.cysadex.call.frontend.SingleCallAnswerLockScreen;
import com.cysadex.global.App;
import com.cysadex.pjsip.ShadowPJSUA;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Incoming calls ring with 180, are answered or wait, or are turned away by the rules. */
public class CallIncomingTest extends CallTest {
    @Test
    public void aCallRingsIsAnsweredAndASecondOneWaits() {
        // The third argument is a diversion header; its %2B is decoded, so the stored diversion
        // number is "+15550100".
        ShadowPJSUA.ring("sip:300@sip.example.test", null, "<sip:%2B15550100@sip.example.test>;reason=no-answer");
        idle();
        assertEquals("+15550100", ServiceLocator.get(CallConfig.class).diversions.get(0).number);
        assertTrue(events.contains("answer 0 180"));
        assertTrue(manager().getCallById(0).isRinging());
        Notification ringing = shadowOf(App.instance.getSystemService(NotificationManager.class))
            .getNotification(CallNotifications.NOTIFICATION_ID);
        assertEquals("Incoming call", ringing.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(ringing.fullScreenIntent); // heads-up

        Robolectric.buildActivity(SingleCallAnswerLockScreen.class).setup(); // answered from its screen
        send(P + "call.action.ANSWER_CALL", CALL_ID, 0);
        assertTrue(events.contains("answer 0 200"));
        assertEquals("InAudioCallActivity", screen());

        // A second ring while a call is live is answered with 180 and marked waiting.
        ring();
        assertTrue(events.contains("answer 1 180"));
        assertTrue(manager().getCallById(1).waiting);
    }

    @Test
    public void callsWaitForAStartingMeetingAndAreTurnedAwayInOne() {
        // While a meeting is waiting to start, the call is not answered; ending the wait lets the
        // held ring through with 180.
        broadcast(meetingWaiting(true), false);
        ring();
        assertFalse(events.contains("answer 0 180"));
        broadcast(meetingWaiting(false), false);
        assertTrue(events.contains("answer 0 180"));

        send(P + "call.action.HANGUP", CALL_ID, 0);
        // Once in a meeting, new calls are rejected with 486.
        broadcast(new Intent(P + "meeting.action.MEETING_STATE_CHANGE")
                  .putExtra("meeting state", MeetingStatus.MEETING_STATUS_INMEETING), false);
        events.clear();
        ring();
        assertTrue(events.contains("reject 0 486"));
    }

    @Test
    public void alertInfoCellCallsAndTheNetworkTurnCallsAway() {
        ring("info=X-MSW-client-jumpto"); // a jump-to needs the secondary invite marker
        assertTrue(events.remove("reject 0 486"));
        ring("info=X-MSW-secondary-invite");
        assertTrue(events.remove("reject 0 486"));
        // Only a jump-to with autoanswer together with the secondary invite marker, given as two
        // Alert-Info values, is answered at once with 200.
        ring("info=X-MSW-client-jumpto;autoanswer", "info=X-MSW-secondary-invite");
        assertTrue(events.contains("answer 0 200"));
        assertEquals("InAudioCallActivity", screen());
        send(P + "call.action.HANGUP", CALL_ID, 0);

        TelephonyManager telephony = App.instance.getSystemService(TelephonyManager.class);
        // A ringing cellular call turns the VoIP call away, and the tracker's last entry logs it
        // with the call log's rejected type.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        ring();
        assertTrue(events.remove("reject 0 486"));
        CallTracker tracker = ServiceLocator.get(CallTracker.class);
        assertTrue(tracker.entries.get(tracker.entries.size() - 1)
                   .endsWith("status " + CallLog.Calls.REJECTED_TYPE));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);

        App.activeAccount = null; // on cellular, with cellular calls not allowed
        PreferenceStore.putBoolean("cellular_calls_allowed", false);
        ring();
        // This refusal uses 488 rather than the 486 of the others.
        assertTrue(events.contains("reject 0 488"));
    }

    private static Intent meetingWaiting(boolean waiting) {
        // The key is P without its trailing dot, followed by "meeting is waiting".
        return new Intent(P + "meeting.action.MEETING_WAITING")
            .putExtra(P.substring(0, P.length() - 1) + "meeting is waiting", waiting);
    }
}
