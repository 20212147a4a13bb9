/*
 * Tests the IM intents for group chats and the contact list against a running XMPP server, with
 * peer connections logged in as other users. room() sends an action and returns the conversation
 * id from the reply, and the group-chat test chains its calls: create, invite, rename, ban and
 * leave. Effects are checked from the peer's side through Smack listeners and collectors and from
 * the processor's own state: its conversations, pendingNicknames and roster requests. The server
 * answers asynchronously, so await() polls until a change shows.
 */
package max;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.jivesoftware.smack.*;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;

import java.util.*;
import java.util.concurrent.*;

/** Group chats and the contact list, as the other users see them. */
public class ImContactsTest extends ImTest {
    /**
     * No peer connection logs in as carol anywhere in this file.
     */
    static final String BAN = "BAN_GROUP_CHAT_PARTICIPANT", CAROL = "carol@localhost";

    String room(String action, Object... extras) {
        send(IM + action, extras);
        // reply is filled by send; a null conversation id means the action was refused, as
        // groupChatRules checks.
        return reply.getString("conversation id");
    }

    @Test
    public void createsInvitesRenamesBansAndLeaves() throws Exception {
        XmppImProcessor processor = login();
        XMPPConnection bob = peer("bob");
        LinkedBlockingQueue<String> invites = new LinkedBlockingQueue<>();
        // Queues the room address of every invitation that bob receives.
        MultiUserChat.addInvitationListener(bob, (c, room, inviter, reason, password, message) -> invites.add(room));
        String room = room("CREATE_GROUP_CHAT", "subject", "Plans");
        // Inviting returns the same room id; BOB is passed whole, as the jid array.
        assertEquals(room, room("INVITE_GROUP_CHAT_PARTICIPANTS", "conversation id", room, "remote jids", BOB));
        assertEquals(room, invites.poll(5, TimeUnit.SECONDS));
        MultiUserChat chat = new MultiUserChat(bob, room);
        chat.join("bob");
        // The subject set at creation reaches bob once he joins.
        await(() -> "Plans".equals(chat.getSubject()));
        assertEquals(room, room("SET_GROUP_CHAT_SUBJECT", "conversation id", room, "subject", "Later"));
        await(() -> "Later".equals(chat.getSubject()));
        // own is the processor's MultiUserChat for the room, used to watch occupants and outcasts
        // from alice's side.
        MultiUserChat own = processor.groupChatManager.conversations.get(room).muc;
        await(() -> own.getOccupant(room + "/bob") != null);

        assertEquals(room, room(BAN, "conversation id", room, "remote jid", BOB[0]));
        await(() -> own.getOccupant(room + "/bob") == null);
        // Banning puts bob's bare jid on the outcast list as well as removing him as an occupant.
        assertEquals(BOB[0], own.getOutcasts().iterator().next().getJid());
        assertEquals(room, room("LEAVE_GROUP_CHAT", "conversation id", room));
        // Leaving removes the room, so conversations ends up as an empty map.
        assertEquals(Map.of(), processor.groupChatManager.conversations);
    }

    @Test
    public void groupChatRules() throws Exception {
        XmppImProcessor processor = login();
        String room = room("CREATE_GROUP_CHAT");
        // Inviting into a room that was never created fails with ERROR_NO_GROUP_CHAT and returns
        // no id.
        assertEquals(ImResult.ERROR_NO_GROUP_CHAT.ordinal(),
                     send(IM + "INVITE_GROUP_CHAT_PARTICIPANTS", "conversation id", "x@conference.localhost"));
        assertNull(reply.getString("conversation id"));
        room(BAN, "conversation id", room, "remote jid", "alice@localhost/softphone");
        // Banning alice's own jid sends no broadcast.
        assertEquals(List.of(), shadowOf(app).getBroadcastIntents());
        room(BAN, "conversation id", "x", "remote jid", BOB[0], "participant name", "Bob");
        // A ban naming a room id "x" still broadcasts, carrying the participant name it was given.
        assertEquals("Bob", shadowOf(app).getBroadcastIntents().get(0).getStringExtra("participant name"));

        room("INVITE_GROUP_CHAT_PARTICIPANTS", "conversation id", room, "remote jids", new String[] {CAROL});
        send(IM + "HANDLE_NON_RESPONDING_INVITEES", "conversation id", room);
        // After handling invitees who never answer, the conversation's state field is 1.
        assertEquals(1, processor.groupChatManager.conversations.get(room).state);
    }

    @Test
    public void keepsTheContactList() throws Exception {
        XmppImProcessor processor = login();
        XMPPConnection bob = peer("bob");
        send(IM + "REMOVE_FROM_ROSTER", "remote jid", BOB[0]);
        Roster roster = processor.connection.getRoster();
        assertEquals(0, send(IM + "ADD_TO_ROSTER", "remote jids", BOB));
        await(() -> roster.getEntry(BOB[0]) != null);
        // Editing adds carol under the nickname Caz in place of bob's entry.
        send(IM + "ADD_TO_ROSTER", "remote jid", CAROL, "edited jid", BOB[0], "nickname", "Caz");
        await(() -> roster.getEntry(BOB[0]) == null && roster.getEntry(CAROL) != null);
        assertEquals("Caz", roster.getEntry(CAROL).getName());
        assertEquals(0, send(IM + "REMOVE_FROM_ROSTER", "remote jid", CAROL));
        await(() -> roster.getEntry(CAROL) == null);
        assertEquals(ImResult.ERROR_REQUEST_FAILED.ordinal(),
                     send(IM + "ADD_TO_ROSTER", "remote jid", "no one@localhost", "nickname", "Nemo"));
        assertEquals(Map.of("no one@localhost", "Nemo"), processor.pendingNicknames);

        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo("alice@localhost");
        bob.sendPacket(subscribe);
        // An incoming subscribe is recorded as false until ACK_ROSTER_REQUESTS marks it true.
        await(() -> Map.of(BOB[0], false).equals(processor.roster.requests));
        send(IM + "ACK_ROSTER_REQUESTS");
        assertEquals(Map.of(BOB[0], true), processor.roster.requests);
        PacketCollector answers = collect(bob, "type=\"subscribed\"");
        // Accepting sends "subscribed" back to bob and clears the request.
        assertEquals(0, send(new Intent(IM + "SEND_ROSTER_RESPONSE").putExtra("accept", true), "remote jid", BOB[0]));
        assertEquals("alice@localhost", answers.nextResult(5000).getFrom());
        assertEquals(Map.of(), processor.roster.requests);
    }
}
