/*
 * Tracks the multi-user chat rooms the user is in. join builds a Conversation on the current
 * connection and hooks listeners that store other people's messages through the processor and
 * record member states. It then joins the room and registers it under its room id. Each member's
 * state lives in the Conversation's members map with the state before it in previous, so
 * setMemberState and revertMemberState give a one-step undo. connection must be set before join
 * runs.
 */
package max;

import android.content.Context;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.packet.MUCUser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The group chats (multi-user chat rooms) the user is in, keyed by room JID (the conversation id). */
public class GroupChatManager {
    public static final Logger log = new Logger(GroupChatManager.class);

    public enum MemberState { invited, joined, declined, left, banned }

    public final Context context;
    private final XmppImProcessor processor;
    public Connection connection;
    // Smack's threads add rooms that others invite to; a missing id finds no room.
    public final Map<String, Conversation> conversations = Collections.synchronizedMap(new HashMap<>());

    public GroupChatManager(Context context, XmppImProcessor processor) {
        this.context = context;
        this.processor = processor;
    }

    public static boolean isGroupChat(String conversationId) {
        return (conversationId != null) && conversationId.contains("@conference.");
    }

    /** Joins a room and follows its messages and members. */
    Conversation join(String roomId) throws XMPPException {
        MultiUserChat muc = new MultiUserChat(connection, roomId);
        Conversation c = new Conversation(connection, muc);
        muc.addMessageListener((packet) -> {
            Message message = (Message) packet;
            // Room messages come from room@service/nick, so the text after the first '/' is the
            // nickname; with no '/', indexOf is -1 and the whole address is used.
            String nick = message.getFrom().substring(message.getFrom().indexOf('/') + 1);
            // Skips stanzas without a body and the room's echo of the user's own messages, which
            // carry the user's nickname.
            if ((message.getBody() != null) && !nick.equals(muc.getNickname())) {
                Occupant occupant = muc.getOccupant(message.getFrom());
                // Uses the occupant's real JID when the room reveals it, else the room address of
                // the sender.
                String from = ((occupant != null) && (occupant.getJid() != null)) ? occupant.getJid() : message.getFrom();
                // Stored under the room id as incoming text, with the stanza id as remote_id.
                processor.store(c.roomId, MessageUris.toBareJid(from), ImProcessor.TEXT, 0, message.getBody(),
                                ImProcessor.SEND_AS_IM, message.getPacketID());
            }
        });
        muc.addParticipantListener((packet) -> {
            // Only the muc#user item carries a real JID; presences without one record no state.
            MUCUser user = (MUCUser) packet.getExtension("x", "http://jabber.org/protocol/muc#user");
            String jid = ((user != null) && (user.getItem() != null)) ? user.getItem().getJid() : null;
            // The user's own presence is skipped by comparing bare JIDs, so the user never becomes
            // a member of their own conversation.
            if ((jid != null) && !MessageUris.toBareJid(jid).equals(MessageUris.toBareJid(connection.getUser()))) {
                // Available presence means joined, and unavailable means left.
                setMemberState(c, jid, ((Presence) packet).isAvailable() ? MemberState.joined : MemberState.left);
            }
        });
        muc.addInvitationRejectionListener((invitee, reason) -> setMemberState(c, invitee, MemberState.declined));
        // The nickname is the local part of the user's JID, so "alice@host/phone" joins as
        // "alice".
        muc.join(connection.getUser().split("@")[0]);
        // Registered only after join succeeds, so if join throws, the room is never added.
        conversations.put(c.roomId, c);
        return c;
    }

    /** How many invitees have answered (joined, declined or gone again). */
    public int countResponses(Conversation c) {
        int count = 0;
        for (MemberState state : c.members.values()) {
            count += (state != MemberState.invited) ? 1 : 0;
        }
        return count;
    }

    public void setRoomState(String roomId, int state) {
        // An unknown room id is only logged and changes nothing.
        Conversation c = conversations.get(roomId);
        log.info("Room ", roomId, " state ", state);
        if (c != null) {
            c.state = state;
        }
    }

    public void setMemberState(Conversation c, String jid, MemberState state) {
        String member = MessageUris.toBareJid(jid);
        // put returns the replaced state, which becomes the undo point; the first state set for a
        // member leaves previous untouched.
        MemberState old = c.members.put(member, state);
        if (old != null) {
            c.previous.put(member, old);
        }
    }

    /**
     * Undoes one step. After set(joined) and then set(left), a revert restores joined and empties
     * previous, and a second revert removes the member entirely.
     */
    public void revertMemberState(Conversation c, String jid) {
        String member = MessageUris.toBareJid(jid);
        MemberState old = c.previous.remove(member);
        if (old != null) {
            c.members.put(member, old);
        }
        else {
            c.members.remove(member);
        }
    }
}
