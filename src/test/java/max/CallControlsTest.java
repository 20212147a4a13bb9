/*
 * Exercises the in-call control broadcasts. control() sends P + "call.action." plus the action
 * name, with alternating key and value extras, through send. assertEvents compares the events the
 * stack recorded and then clears them, so each block checks only its own calls. One test covers
 * hold toggling, mute, switching between two answered calls, merge, attended transfer and hanging
 * up both legs. The other covers the headset media button, return-to-call, hang-up-all and
 * resolving calls.
 */
package max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.cysadex.global.App;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The in-call controls reach the stack through CallManager and the calls' hold states. */
public class CallControlsTest extends CallTest {
    /**
     * Extra key naming the second call for actions that act on two calls.
     */
    static final String HELD_CALL_ID = P + "pjsip.HELD_CALL_ID";

    void control(String action, Object... extras) {
        send(P + "call.action." + action, extras);
    }

    void assertEvents(String... expected) {
        assertEquals(Arrays.asList(expected), events);
        events.clear();
    }

    @Test
    public void holdMuteSwitchMergeTransferAndHangUpBothLegs() {
        App.activeAccount.settings().allowsExtraCalls = true;
        call("200");
        answer(0);
        events.clear();
        // CALL_HOLD toggles: the first sends hold true, the second hold false.
        control("CALL_HOLD", CALL_ID, 0);
        control("CALL_HOLD", CALL_ID, 0);
        control("MUTE", CALL_ID, 0);
        assertEvents("hold 0 true", "hold 0 false", "mute 0 true");

        call("201");
        answer(1);
        events.clear();
        // Switching holds call 1 and resumes call 0; merging then resumes the held leg, which
        // shows as "hold 1 false" before the transfer.
        control("SWITCH_CALL", CALL_ID, 0);
        control("BACKGROUND_CALL", CALL_ID, 0);
        control("FOREGROUND_CALL", CALL_ID, 0);
        control("MERGE_CALLS", CALL_ID, 0, HELD_CALL_ID, 1);
        control("ATTENDED_CALL_TRANSFER", CALL_ID, 0, HELD_CALL_ID, 1);
        assertEvents("hold 1 true", "hold 0 false", "hold 0 true", "hold 0 false", "merge 0 1", "hold 1 false",
                     "attended-transfer 0 1");
        // Hanging up one leg of the merged pair ends both, leaving no calls.
        control("HANGUP", CALL_ID, 0);
        assertTrue(events.containsAll(Arrays.asList("hangup 0", "hangup 1")));
        assertEquals(0, manager().getCallCount());
    }

    @Test
    public void mediaButtonReturnToCallHangupAllAndResolve() {
        KeyEvent press = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK);
        ring();
        send(Intent.ACTION_MEDIA_BUTTON, Intent.EXTRA_KEY_EVENT, press); // answers the ringing call
        control("RETURN_TO_CALL");
        assertEquals("InAudioCallActivity", screen());
        ring();
        events.clear();
        send(Intent.ACTION_MEDIA_BUTTON, Intent.EXTRA_KEY_EVENT, press); // hangs up, leaves the waiting one
        control("HANGUP_ALL_CALLS");
        assertEvents("hangup 0", "hangup 1");

        // Once nothing is left, RESOLVE_CALLS broadcasts NoCallsInProgress carrying call state 6.
        List<Intent> noCalls = listen(P + "pjsip.NoCallsInProgress");
        control("RESOLVE_CALLS");
        assertEquals(6, noCalls.get(0).getIntExtra(P + "pjsip.CALL_STATE", 0));
    }
}
