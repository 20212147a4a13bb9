/*
 * Tests the IM login lifecycle through intents: a first and a repeated login, logout, a bad
 * password, an unreachable server with a timed retry, reconnection on wake-up broadcasts, and
 * which actions notify when connecting fails. The port in the login data switches the outcome:
 * 5298 reaches the server, while 5297 leaves the processor not logged in.
 */
package max;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;

import java.time.Duration;

/** IM login, complete login, logout, reconnect. */
public class ImLoginTest extends ImTest {
    @Test
    public void logsInOnceAndOut() {
        // Before any login, ACK_CHATS answers -1.
        assertEquals(-1, send(IM + "ACK_CHATS"));
        XmppImProcessor processor = login();
        assertTrue(processor.isLoggedIn());
        var connection = processor.connection;
        // A second login keeps the same connection object.
        assertSame(connection, login().connection);
        // With "user signed out" set, the connection closes, the processor is dropped and
        // LoginHandler no longer wants a sign-in.
        send(new Intent(IM + "LOGOUT").putExtra("user signed out", true));
        assertFalse(connection.isConnected());
        assertNull(app.imIntentService.imProcessor);
        assertFalse(LoginHandler.shouldBeSignedIn());
    }

    @Test
    public void badPasswordSignsOutAndUnreachableServerRetries() {
        // A wrong password gives up completely: no processor is left, and LoginHandler no longer
        // wants a sign-in.
        login("alice", "wrong", 5298);
        assertNull(app.imIntentService.imProcessor);
        assertFalse(LoginHandler.shouldBeSignedIn());

        XmppImProcessor processor = login("alice", "alicepw", 5297);
        assertFalse(processor.isLoggedIn());
        // COMPLETE_LOGIN answers 0 even though the processor is still not logged in.
        assertEquals(0, send(IM + "COMPLETE_LOGIN"));
        processor.loginData.putInt("port", 5298);
        // After the port is moved to 5298, advancing the handler thread's looper by RETRY_MS runs
        // the retry, which then succeeds.
        shadowOf(app.handlerThread.getLooper()).idleFor(Duration.ofMillis(XmppImProcessor.RETRY_MS));
        assertTrue(processor.isLoggedIn());
    }

    @Test
    public void reconnects() {
        XmppImProcessor processor = login();
        for (String action : new String[] {ConnectivityManager.CONNECTIVITY_ACTION, IM + "WAKE",
                                           Intent.ACTION_USER_PRESENT}) {
            // Each action in turn must bring back a connection that was just dropped.
            processor.connection.disconnect();
            send(action);
            assertTrue(action, processor.isLoggedIn());
        }
    }

    @Test
    public void failedConnectionNotifiesForcingActionsOnly() {
        XmppImProcessor processor = login();
        processor.loginData.putInt("port", 5297);
        processor.connection.disconnect();
        int failed = ImResult.ERROR_UNABLE_TO_CONTACT_SERVER.ordinal();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // CHAT_STATE_CHANGED fails without notifying, while SEND_MESSAGE fails and posts one
        // notification.
        assertEquals(failed, send(IM + "CHAT_STATE_CHANGED", "conversation id", "bob@localhost"));
        assertEquals(0, shadowOf(notifications).size());
        assertEquals(failed, send(IM + "SEND_MESSAGE", "remote jids", new String[] {"bob@localhost"},
                                  Intent.EXTRA_TEXT, "hi"));
        assertEquals(1, shadowOf(notifications).size());
    }
}
