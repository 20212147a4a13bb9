package max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** M4: group chats as the invited user sees them. */
public class ImGroupChatTest extends ImTest {
    static final String BAN = IM + "BAN_GROUP_CHAT_PARTICIPANT";

    @Test
    public void createsInvitesRenamesBansAndLeaves() throws Exception {
        XmppImProcessor processor = login();
        XMPPConnection bob = peer("bob");
        BlockingQueue<String> invites = new LinkedBlockingQueue<>();
        MultiUserChat.addInvitationListener(bob, (c, room, inviter, reason, password, message) -> invites.add(room));
        assertEquals(0, send(IM + "CREATE_GROUP_CHAT", "subject", "Plans"));
        String room = reply.getString("conversation id");
        assertEquals(0, send(IM + "INVITE_GROUP_CHAT_PARTICIPANTS", "conversation id", room, "remote jids",
                             new String[] {"bob@localhost"}));
        assertEquals(room, invites.poll(5, TimeUnit.SECONDS));
        MultiUserChat chat = new MultiUserChat(bob, room);
        chat.join("bob");
        await(() -> "Plans".equals(chat.getSubject()));
        assertEquals(0, send(IM + "SET_GROUP_CHAT_SUBJECT", "conversation id", room, "subject", "Later"));
        await(() -> "Later".equals(chat.getSubject()));
        await(() -> processor.groupChatManager.conversations.get(room).members.get("bob@localhost")
                    == GroupChatManager.MemberState.joined);

        assertEquals(0, send(BAN, "conversation id", room, "remote jid", "bob@localhost", "participant name", "Bob"));
        await(() -> processor.groupChatManager.conversations.get(room).muc.getOccupant(room + "/bob") == null);
        try {
            new MultiUserChat(bob, room).join("bob");
            fail("rejoined");
        }
        catch (XMPPException expected) {
        }
        assertEquals(List.of(), shadowOf(app).getBroadcastIntents());
        assertEquals(0, send(IM + "LEAVE_GROUP_CHAT", "conversation id", room));
        assertFalse(processor.groupChatManager.conversations.containsKey(room));
    }

    @Test
    public void refusalsAndSilentInvitees() throws Exception {
        XmppImProcessor processor = login();
        send(IM + "CREATE_GROUP_CHAT");
        String room = reply.getString("conversation id");
        assertEquals(ImResult.ERROR_NO_GROUP_CHAT.ordinal(), send(IM + "INVITE_GROUP_CHAT_PARTICIPANTS",
                     "conversation id", "none@conference.localhost", "remote jids", new String[] {"bob@localhost"}));
        assertNull(reply.getString("conversation id"));

        send(BAN, "conversation id", room, "remote jid", "alice@localhost/softphone", "participant name", "Me");
        assertEquals(List.of(), shadowOf(app).getBroadcastIntents());
        send(BAN, "conversation id", "none@conference.localhost", "remote jid", "bob@localhost", "participant name", "Bob");
        assertEquals("Bob", shadowOf(app).getBroadcastIntents().get(0).getStringExtra("participant name"));

        send(IM + "INVITE_GROUP_CHAT_PARTICIPANTS", "conversation id", room, "remote jids", new String[] {"carol@localhost"});
        send(IM + "HANDLE_NON_RESPONDING_INVITEES", "conversation id", room);
        assertEquals(1, processor.groupChatManager.conversations.get(room).state);
    }
}
