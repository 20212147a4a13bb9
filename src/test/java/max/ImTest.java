/*
 * Base for messaging tests that run under Robolectric against a local prosody XMPP server. The
 * server is started once per class, and each test gets a fresh AppService from Host, which is
 * logged out and destroyed afterwards. Tests drive the app through send, which attaches a
 * ResultReceiver and captures the reply. They create other XMPP users with peer, wait for
 * asynchronous effects with await, and read the message store back through rows. Peer connections
 * are collected in peers so stopApp can disconnect them.
 */
package max;

import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.*;

import com.cysadex.engine.AppService;
import com.cysadex.host.Host;
import com.cysadex.im.IMProvider;

import org.jivesoftware.smack.*;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;
import java.util.function.BooleanSupplier;

/** Messaging as the app runs: AppService (through the Host stand-in) and prosody's alice, bob, carol. */
@RunWith(RobolectricTestRunner.class)
public abstract class ImTest {
    static final String IM = "com.example.client.im.action.";
    static final String[] BOB = {"bob@localhost"};
    AppService app;
    final List<XMPPConnection> peers = new ArrayList<>();
    Bundle reply;

    @BeforeClass
    public static void startProsody() throws Exception {
        // The script must exit with status 0, or every test in the class fails before it runs.
        assertEquals(0, new ProcessBuilder("prosody/start.sh").inheritIO().start().waitFor());
    }

    @Before
    public void startApp() {
        app = Host.start();
    }

    @After
    public void stopApp() {
        // LOGOUT goes first, while the service and the peer connections are still up; only then
        // are the peers disconnected and the service destroyed.
        send(IM + "LOGOUT");
        peers.forEach(XMPPConnection::disconnect);
        app.onDestroy();
    }

    int send(String action, Object... extras) {
        return send(new Intent(action), extras);
    }

    /** Starts AppService with the intent, extras (name, value, ...) and a receiver: the last reply or -1. */
    int send(Intent intent, Object... extras) {
        // A one-element array, because the anonymous receiver can capture only effectively final
        // locals; it stays -1 if no reply is sent before Host.send returns.
        int[] code = {-1};
        // With a null Handler, ResultReceiver runs onReceiveResult on the thread that sends the
        // result, so a reply sent during Host.send is recorded before this method returns.
        intent.putExtra("receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                code[0] = resultCode;
                reply = data;
            }
        });
        // Extras come as name/value pairs, and the value's runtime type picks the putExtra
        // overload. Any other type must be a Parcelable or the cast throws, and an odd count fails
        // on extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            String name = (String) extras[i];
            Object value = extras[i + 1];
            if (value instanceof String) intent.putExtra(name, (String) value);
            else if (value instanceof String[]) intent.putExtra(name, (String[]) value);
            else if (value instanceof Integer) intent.putExtra(name, (int) value);
            else if (value instanceof Long) intent.putExtra(name, (long) value);
            else intent.putExtra(name, (Parcelable) value);
        }
        Host.send(intent);
        return code[0];
    }

    /** LOGIN, after which the IM system starts COMPLETE_LOGIN. */
    XmppImProcessor login(String user, String password, int port) {
        send(IM + "LOGIN", "server", "127.0.0.1", "port", port, "domain", "localhost", "user", user,
             "password", password);
        // The cast assumes that the IM service's processor is the XMPP one once LOGIN has run.
        return (XmppImProcessor) app.imIntentService.imProcessor;
    }

    XmppImProcessor login() {
        // Port 5298 is also the port that peer() connects on.
        return login("alice", "alicepw", 5298);
    }

    /** Another user on a connection of its own (resource "test"). */
    XMPPConnection peer(String user) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5298, "localhost");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection c = new XMPPConnection(config);
        c.connect();
        // Each peer's password is its user name followed by "pw", the same pattern as alice's in
        // login().
        c.login(user, user + "pw", "test");
        // Recorded so that stopApp disconnects it.
        peers.add(c);
        return c;
    }

    static void say(XMPPConnection from, String text) {
        // Always addressed to alice, the user that login() signs in.
        Message m = new Message("alice@localhost", Message.Type.chat);
        m.setBody(text);
        from.sendPacket(m);
    }

    static PacketCollector collect(XMPPConnection c, String xml) {
        // Matches a substring of the packet's XML, so collect(bob, "<body>hi") catches any packet
        // whose XML contains that text.
        return c.createPacketCollector((p) -> p.toXML().contains(xml));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for at most 100 tries, about five seconds. It then checks once more,
        // so a timeout fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    List<String> rows(String columns, String selection) {
        return rows(IMProvider.MESSAGES_URI, columns, selection);
    }

    /** The rows that match, each the values of the columns joined by commas. */
    List<String> rows(Uri uri, String columns, String selection) {
        List<String> rows = new ArrayList<>();
        // Turns the comma list into one SQL expression: "body,type" becomes "body || ',' || type",
        // so column 0 holds something like "hi,1". Under SQL's ||, one null value makes the whole
        // entry null.
        String[] joined = {columns.replace(",", " || ',' || ")};
        // Rows come back sorted by _id.
        try (Cursor c = app.getContentResolver().query(uri, joined, selection, null, "_id")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0));
            }
        }
        return rows;
    }
}
