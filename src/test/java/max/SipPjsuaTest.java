/*
 * Drives PJSUA through ShadowPJSUA after a SIP login and checks what it records in its events
 * list. The tests cover reject codes chosen from the PPS data, transfers with or without the hold
 * file, and post-dial DTMF. They also cover instant messages coming back into AppService as
 * started-service intents, and native logging, MOS reports and crash reports. ring() creates an
 * incoming call and settles, so the engine has seen the call before the test acts on its id.
 */
package max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.ResultReceiver;
import android.util.Log;

import com.cysadex.engine.AppService;
import com.cysadex.global.App;
import com.cysadex.pjsip.ShadowPJSUA;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** PJSUA's own jobs as the engine uses them. */
public class SipPjsuaTest extends SipTest {
    private int ring() {
        int id = ShadowPJSUA.ring("sip:200@sip.example.test", null, null);
        // Lets the engine handle the new call before its id is used.
        idle();
        return id;
    }

    @Test
    public void rejectCodesFollowThePpsData() {
        login("alice", "secret"); // alice's PPS data asks for 603 Decline
        int id = ring();
        send(P + "call.action.REJECT", CALL_ID, id);
        assertTrue(ShadowPJSUA.events.contains("reject " + id + " 603"));

        // Changed in place on the live PPS data, so the next reject reads it and sends 486 Busy
        // Here instead of 603.
        pjsua().ppsData.sendDeclineOnCallRejection = false;
        id = ring();
        send(P + "call.action.REJECT", CALL_ID, id);
        assertTrue(ShadowPJSUA.events.contains("reject " + id + " 486"));

        id = ring();
        // Called directly rather than through an intent; the expected code is 488.
        pjsua().rejectCallNotAcceptable(id);
        assertTrue(ShadowPJSUA.events.contains("reject " + id + " 488"));
    }

    @Test
    public void transferToANumberPlaysTheHoldFileUnlessMuted() {
        login("alice", "secret");
        send(P + "call.action.ATTENDED_CALL_TRANSFER", CALL_ID, 0, Intent.EXTRA_PHONE_NUMBER, "300");
        String line = ShadowPJSUA.events.get(ShadowPJSUA.events.size() - 1);
        assertTrue(line, line.startsWith("transfer 0 sip:300@sip.example.test ["));
        // Drops the opening "[" and the closing "]" to leave the path.
        File hold = new File(line.substring(line.indexOf('[') + 1, line.length() - 1));
        assertEquals("please_hold.wav", hold.getName());
        // The file must be larger than 44 bytes.
        assertTrue(hold.length() > 44);

        // With call 0 muted, the transfer passes null instead of a file.
        pjsua().setMute(0, true);
        send(P + "call.action.ATTENDED_CALL_TRANSFER", CALL_ID, 0, Intent.EXTRA_PHONE_NUMBER, "300");
        assertTrue(ShadowPJSUA.events.contains("transfer 0 sip:300@sip.example.test null"));
    }

    @Test
    public void postDialDigitsGoAsDtmf() {
        login("alice", "secret");
        // The digits after the comma are held back until CONTINUE_POSTDIAL; the result_receiver
        // extra gets a receiver with no handler, whose replies the test ignores.
        send(P + "call.action.CALL", Intent.EXTRA_PHONE_NUMBER, "200,99", "result_receiver", new ResultReceiver(null));
        send(P + "call.action.CONTINUE_POSTDIAL", CALL_ID, 0);
        assertTrue(ShadowPJSUA.events.contains("dtmf 0 99"));
    }

    @Test
    public void imsGoOutAndTheirCallbacksReachAppService() {
        login("alice", "secret");
        pjsua().sendIm("hi".getBytes(), "m1", "sip:bob@sip.example.test", "text/plain", null);
        // The response to a sent IM comes back as a started-service intent for AppService,
        // carrying the message id and status 200.
        Intent response = shadowOf(App.instance).getNextStartedService();
        assertEquals(AppService.class.getName(), response.getComponent().getClassName());
        assertEquals("com.example.client.im.action.ON_SIP_RESPONSE", response.getAction());
        assertEquals("m1", response.getStringExtra("message id"));
        assertEquals(200, response.getIntExtra("sms status code", 0));

        ShadowPJSUA.incomingIm("hello".getBytes(), "sip:bob@sip.example.test");
        Intent incoming = shadowOf(App.instance).getNextStartedService();
        assertEquals("com.example.client.im.action.INCOMING_SIP_SMS", incoming.getAction());
        // AppService.isImAction must recognise the incoming-SMS action.
        assertTrue(AppService.isImAction(incoming.getAction()));
        assertEquals("sip:bob@sip.example.test", incoming.getStringExtra("sms response target"));
    }

    @Test
    public void nativeLogsFollowTheLoggingSwitchAndReportsAreKept() {
        login("alice", "secret");
        // Nothing is logged under PJSIP until the tag is made loggable at DEBUG.
        assertTrue(ShadowLog.getLogsForTag("PJSIP").isEmpty()); // PJSIP logging is off
        ShadowLog.setLoggable("PJSIP", Log.DEBUG);
        int id = ring();
        // The first PJSIP line is the ring event, with its two null arguments printed as "null".
        assertEquals("ring " + id + " sip:200@sip.example.test null null", ShadowLog.getLogsForTag("PJSIP").get(0).msg);

        ShadowPJSUA.mos(id, 4.1f, 3.9f);
        // MOS scores are stored per SIP call id with one decimal, as RX 4.1 and TX 3.9 here.
        assertTrue(MosStats.MOS_SCORES.records.contains("Call " + ShadowPJSUA.sipCallIds[id] + " RX: 4.1 TX: 3.9"));
        ShadowPJSUA.crash();
        assertTrue(ShadowLog.getLogsForTag("CrashReporter").get(0).msg.contains("Native crash!"));
    }
}
