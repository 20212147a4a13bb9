package max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.cysadex.engine.AppService;
import com.cysadex.host.Host;
import com.cysadex.im.IMProvider;
import com.cysadex.pjsip.ShadowPJSUA;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Messaging as the app runs it: AppService (started by the Host stand-in) and prosody with alice, bob, carol. */
@RunWith(RobolectricTestRunner.class)
public abstract class ImTest {
    static final String IM = "com.example.client.im.action.";
    AppService app;
    final List<XMPPConnection> peers = new ArrayList<>();
    Bundle reply;

    @BeforeClass
    public static void startProsody() throws Exception {
        assertEquals(0, new ProcessBuilder("prosody/start.sh").inheritIO().start().waitFor());
    }

    @Before
    public void startApp() {
        ServiceLocator.clear();
        ShadowPJSUA.reset();
        app = Host.start();
    }

    @After
    public void stopApp() {
        send(IM + "LOGOUT");
        peers.forEach(XMPPConnection::disconnect);
        app.onDestroy();
    }

    /** Starts AppService with the action, the extras (name, value, ...) and a receiver: the last reply code or -1. */
    int send(String action, Object... extras) {
        return send(new Intent(action), extras);
    }

    int send(Intent intent, Object... extras) {
        int[] code = {-1};
        intent.putExtra("receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                code[0] = resultCode;
                reply = data;
            }
        });
        for (int i = 0; i < extras.length; i += 2) {
            String k = (String) extras[i];
            Object v = extras[i + 1];
            if (v instanceof String) intent.putExtra(k, (String) v);
            else if (v instanceof String[]) intent.putExtra(k, (String[]) v);
            else if (v instanceof Integer) intent.putExtra(k, (int) v);
            else if (v instanceof Long) intent.putExtra(k, (long) v);
            else if (v instanceof Boolean) intent.putExtra(k, (boolean) v);
            else if (v instanceof byte[]) intent.putExtra(k, (byte[]) v);
            else intent.putExtra(k, (Parcelable) v);
        }
        Host.send(intent);
        return code[0];
    }

    /** LOGIN (the IM system then starts COMPLETE_LOGIN) to the local prosody. */
    XmppImProcessor login(String user, String password, int port) {
        send(IM + "LOGIN", "server", "127.0.0.1", "port", port, "domain", "localhost", "user", user,
             "password", password);
        return (XmppImProcessor) app.imIntentService.imProcessor;
    }

    XmppImProcessor login() {
        return login("alice", "alicepw", 5298);
    }

    /** Another user's own connection (resource "test"). */
    XMPPConnection peer(String user) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5298, "localhost");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection c = new XMPPConnection(config);
        c.connect();
        c.login(user, user + "pw", "test");
        peers.add(c);
        return c;
    }

    static void say(XMPPConnection from, String to, String text) {
        Message m = new Message(to, Message.Type.chat);
        m.setBody(text);
        from.sendPacket(m);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The stored messages that match the selection, each as the values of the columns joined by commas. */
    List<String> rows(String columns, String selection) {
        return rows(IMProvider.MESSAGES_URI, columns, selection);
    }

    List<String> rows(Uri uri, String columns, String selection) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri, columns.split(","), selection, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(i > 0 ? "," : "").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }
}
