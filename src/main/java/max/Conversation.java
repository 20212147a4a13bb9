/*
 * Wraps one multi-user chat room over a Smack connection. The room id comes from the chat, and two
 * concurrent maps hold the members' current and previous states. ban and setAffiliation turn XMPP
 * failures into MemberException.
 */
package max;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.packet.MUCAdmin;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A group chat: its room, its members' states and the room state. */
public class Conversation {
    public final String roomId;
    public final MultiUserChat muc;
    private final Connection connection;
    /** 0 while open; 1 when no invitee responded. */
    public volatile int state;
    public final Map<String, GroupChatManager.MemberState> members = new ConcurrentHashMap<>();
    final Map<String, GroupChatManager.MemberState> previous = new ConcurrentHashMap<>();

    public Conversation(Connection connection, MultiUserChat muc) {
        this.connection = connection;
        this.muc = muc;
        roomId = muc.getRoom();
    }

    /** Removes the member from the room if present. */
    public void ban(String jid) throws MemberException {
        // Bare JIDs are compared, so every occupant belonging to the member is kicked, whatever
        // its resource. Occupants whose real JID is unknown are skipped.
        Iterator<String> occupants = muc.getOccupants();
        while (occupants.hasNext()) {
            Occupant occupant = muc.getOccupant(occupants.next());
            if ((occupant != null) && (occupant.getJid() != null) &&
                MessageUris.toBareJid(occupant.getJid()).equals(MessageUris.toBareJid(jid))) {
                try {
                    muc.kickParticipant(occupant.getNick(), "");
                }
                catch (XMPPException e) {
                    // The first failed kick ends the loop, so later matching occupants stay in the
                    // room.
                    throw new MemberException(e);
                }
            }
        }
    }

    public void setAffiliation(String jid, String affiliation, String reason) throws MemberException {
        // Builds an admin SET request to the room that changes the member's affiliation. The
        // member is addressed by bare JID, with no role and the given reason.
        MUCAdmin iq = new MUCAdmin();
        iq.setTo(roomId);
        iq.setType(IQ.Type.SET);
        MUCAdmin.Item item = new MUCAdmin.Item(affiliation, null);
        item.setJid(MessageUris.toBareJid(jid));
        item.setReason(reason);
        iq.addItem(item);
        try {
            XmppImProcessor.request(connection, iq);
        }
        catch (XMPPException e) {
            throw new MemberException(e);
        }
    }

    @Override
    public String toString() {
        return roomId;
    }
}
