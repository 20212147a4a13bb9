/*
 * Base class for call tests that logs in as alice through SipTest, after granting RECORD_AUDIO,
 * and clears the ShadowPJSUA event log before each test. Every step it offers (sending an intent,
 * ringing, answering, broadcasting) ends in idle(), which settles twice, so work posted late by
 * the SIP thread runs before the test asserts. call() and listen() capture the result receiver's
 * answer and local broadcasts for later assertions, and screen() and toast() read what the app
 * showed.
 */
package max;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.global.App;
import com.cysadex.pjsip.ShadowPJSUA;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

/** Calls as the app runs them, logged in as alice; ShadowPJSUA plays the far end. */
public abstract class CallTest extends SipTest {
    /**
     * A static list shared with ShadowPJSUA; it is cleared after login, so a test sees only the
     * events it caused.
     */
    static final List<String> events = ShadowPJSUA.events;
    String result;

    @Before
    public void loginAsAlice() {
        // Granted before login so that the permission is already in place for everything the login
        // and the test start.
        shadowOf(App.instance).grantPermissions(Manifest.permission.RECORD_AUDIO);
        login("alice", "secret");
        events.clear();
    }

    // The SIP thread runs freely: what it posts to the main looper late in a settle runs in the next.
    @Override
    void idle() {
        super.idle();
        super.idle();
    }

    @Override
    void send(String action, Object... extras) {
        super.send(action, extras);
        idle();
    }

    CallManager manager() {
        return ((PjSipManager) app.sipService.sipManager).callManager;
    }

    /** CALL; returns what the result receiver got: the code, then the reason of a refusal. */
    String call(String number) {
        // Reset first, so a call whose receiver never fires returns null instead of an earlier
        // test's result.
        result = null;
        send(P + "call.action.CALL", "android.intent.extra.PHONE_NUMBER", number, "result_receiver",
             new ResultReceiver(null) {
                 @Override
                 protected void onReceiveResult(int code, Bundle data) {
                     // A null bundle gives just the code, such as "0"; otherwise a space and the
                     // reason follow.
                     result = code + (data == null ? "" : " " + data.getString("reason"));
                 }
             });
        return result;
    }

    int ring(String... alertInfo) {
        // The incoming call comes from a fixed SIP URI, and the returned id is what answer()
        // takes.
        int id = ShadowPJSUA.ring("sip:300@sip.example.test", alertInfo, null);
        idle();
        return id;
    }

    void answer(int id) {
        ShadowPJSUA.answer(id);
        idle();
    }

    void broadcast(Intent intent, boolean local) {
        if (local) {
            LocalBroadcastManager.getInstance(App.instance).sendBroadcast(intent);
        } else {
            App.instance.sendBroadcast(intent);
        }
        idle();
    }

    /** The local broadcasts of these actions, as they come. */
    List<Intent> listen(String... actions) {
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The receiver is never unregistered, so got keeps filling after listen returns.
        LocalBroadcastManager.getInstance(App.instance).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    /** The simple name of the latest screen started (forgetting the others), or null. */
    String screen() {
        Intent latest = shadowOf(App.instance).getNextStartedActivity();
        // Drains the rest of the queue so that the next screen() call sees only activities started
        // later.
        while (shadowOf(App.instance).getNextStartedActivity() != null) {
        }
        // The regex strips everything through the last dot: a.b.CallPullActivity becomes
        // CallPullActivity.
        return latest == null ? null : latest.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }
}
