/*
 * Base for SIP engine tests. Each test starts a PPS server and a fresh AppService with mailbox 1
 * as the active account, and stops both afterwards. Tests act through send, which turns name/value
 * pairs into an intent for AppService, and through login, which sends LOGGED_IN pointing at the
 * PPS server.
 */
package max;

import android.content.Intent;
import android.os.Parcelable;

import com.cysadex.engine.AppService;
import com.cysadex.global.App;
import com.cysadex.host.Host;
import com.cysadex.pjsip.PJSUA;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SIP engine as the app runs it: AppService, its SipService, the PPS server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class SipTest {
    static final String P = "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.";
    static final String CALL_ID = P + "pjsip.CALL_ID";
    PpsServer pps;
    AppService app;

    @Before
    public void startApp() throws Exception {
        pps = new PpsServer().start();
        app = Host.start();
        // Mailbox 1, with number "100", is the active account in every test.
        App.activeAccount = new MailboxAccountInterface(1, "100");
    }

    @After
    public void stopApp() {
        // Runs in the reverse order of startApp: the app is destroyed before the server it fetched
        // from is stopped.
        app.onDestroy();
        pps.stop();
    }

    /** Starts AppService with the action and extras (name, value, ...) and runs what follows. */
    void send(String action, Object... extras) {
        Intent intent = new Intent(action);
        for (int i = 0; i < extras.length; i += 2) {
            Object v = extras[i + 1];
            // Only int, String and Parcelable values are handled, and any other type fails the
            // Parcelable cast. Unlike ImTest, no result receiver is attached.
            if (v instanceof Integer) {
                intent.putExtra((String) extras[i], (int) v);
            } else if (v instanceof String) {
                intent.putExtra((String) extras[i], (String) v);
            } else {
                intent.putExtra((String) extras[i], (Parcelable) v);
            }
        }
        Host.send(intent);
    }

    void idle() {
        Host.settle();
    }

    void login(String user, String password) {
        // The user is sent as both the user name and the auth user name.
        send(P + "call.action.LOGGED_IN", "uri", pps.url(), "user_name", user, "auth_user_name", user,
                "password", password);
    }

    PJSUA pjsua() {
        // Can be null, as the tests expect after a failed login.
        return PJSUA.getInstanceOrNull();
    }
}
