/*
 * Checks how the CALL helper places or refuses outgoing calls. It returns "0" on success or "1"
 * followed by the refusal reason, and each refusal also shows a toast. A placed call dials the
 * normalised SIP URI and keeps digits after a comma as extra info. It also opens the in-call
 * screen and plays ringback until the call is answered. Refusals cover an over-long number, a
 * mobile call in progress, the allowance of live calls and the stack having no free slot. They
 * also cover a meeting in progress and no active account.
 */
package max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.cysadex.call.frontend.MakeCallActivity;
import com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.R;
import com.cysadex.global.App;
import com.cysadex.pjsip.ShadowPJSUA;

import org.junit.Test;
import org.robolectric.Robolectric;

/** CALL places a call with ringback, or refuses it (1 and its reason, and a toast). */
public class CallOutgoingTest extends CallTest {
    @Test
    public void aCallIsPlacedAndRingsBackUntilAnswered() {
        App.activeAccount.settings().allowsExtraCalls = true;
        Robolectric.buildActivity(MakeCallActivity.class).setup(); // the dialler is in front
        // "+1 555-0100,99" is dialled as %2B15550100 with the separators dropped, and the "99"
        // after the comma is kept as extra digits.
        assertEquals("0", call("+1 555-0100,99"));
        assertTrue(events.contains("call 0 sip:%2B15550100@sip.example.test"));
        assertEquals("99", manager().getCallById(0).extraInfo.digits());
        assertEquals("InAudioCallActivity", screen());
        assertTrue(events.contains("tone-start 1"));

        answer(0);
        assertTrue(events.contains("tone-stop"));
        // With extra calls allowed, a second call succeeds and puts the answered one on hold.
        assertEquals("0", call("201")); // the answered call goes to the background
        assertTrue(events.contains("hold 0 true"));
    }

    @Test
    public void eachRefusalAnswersOneWithItsReasonAndToast() {
        // A 33-digit number is refused as a bad DN.
        assertEquals("1 Bad DN", call("123456789012345678901234567890123"));
        assertEquals(App.instance.getString(R.string.call_very_long_number), toast());

        TelephonyManager telephony = App.instance.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals("1 Active mobile call", call("200"));
        assertEquals(App.instance.getString(R.string.call_cell_call_in_progress), toast());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);

        assertEquals("0", call("200"));
        // one live call reaches the allowance of one call
        assertEquals("1 Active VoIP call", call("201"));
        assertEquals(App.instance.getString(R.string.call_another_in_progress), toast());

        App.activeAccount.settings().allowsExtraCalls = true;
        ShadowPJSUA.remoteUris[1] = "sip:busy@stub"; // the stack has no free call slot: 70010
        // The stack returns call id -1, yet the reason is still "Active VoIP call"; only the toast
        // tells this case apart.
        assertEquals("1 Active VoIP call", call("201"));
        assertTrue(events.contains("call -1 sip:201@sip.example.test"));
        assertEquals(App.instance.getString(R.string.call_maximum_number_of_calls), toast());

        broadcast(new Intent(P + "meeting.action.MEETING_STATE_CHANGE")
                  .putExtra("meeting state", MeetingStatus.MEETING_STATUS_INMEETING), false);
        assertEquals("1 Active meeting", call("201"));
        assertEquals(App.instance.getString(R.string.call_meeting_in_progress), toast());

        // With no active account, the call is refused as bad config.
        App.activeAccount = null;
        assertEquals("1 Bad config", call("201"));
    }
}
