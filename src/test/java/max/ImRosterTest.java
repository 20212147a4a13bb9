package max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;

import java.util.Map;

/** M5: the contact list. */
public class ImRosterTest extends ImTest {
    @Test
    public void addsEditsAndRemovesContacts() throws Exception {
        XmppImProcessor processor = login();
        XMPPConnection bob = peer("bob");
        send(IM + "REMOVE_FROM_ROSTER", "remote jid", "bob@localhost");
        PacketCollector asked = bob.createPacketCollector(p -> p.toXML().contains("type=\"subscribe\""));
        assertEquals(0, send(IM + "ADD_TO_ROSTER", "remote jids", new String[] {"bob@localhost"}));
        assertEquals("alice@localhost", asked.nextResult(5000).getFrom());
        Roster roster = processor.connection.getRoster();
        assertEquals(0, send(IM + "ADD_TO_ROSTER", "remote jid", "carol@localhost", "edited jid", "bob@localhost",
                             "nickname", "Caz"));
        await(() -> roster.getEntry("bob@localhost") == null && roster.getEntry("carol@localhost") != null);
        assertEquals("Caz", roster.getEntry("carol@localhost").getName());
        assertEquals(0, send(IM + "REMOVE_FROM_ROSTER", "remote jid", "carol@localhost"));
        await(() -> roster.getEntry("carol@localhost") == null);

        assertEquals(ImResult.ERROR_REQUEST_FAILED.ordinal(),
                     send(IM + "ADD_TO_ROSTER", "remote jid", "no one@localhost", "nickname", "Nemo"));
        assertEquals(Map.of("no one@localhost", "Nemo"), processor.pendingNicknames);
    }

    @Test
    public void answersSubscriptionRequests() throws Exception {
        XmppImProcessor processor = login();
        XMPPConnection bob = peer("bob");
        send(IM + "REMOVE_FROM_ROSTER", "remote jid", "bob@localhost");
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo("alice@localhost");
        bob.sendPacket(subscribe);
        await(() -> Boolean.FALSE.equals(processor.roster.requests.get("bob@localhost")));
        send(IM + "ACK_ROSTER_REQUESTS");
        assertEquals(Map.of("bob@localhost", true), processor.roster.requests);
        PacketCollector answers = bob.createPacketCollector(p -> p.toXML().contains("type=\"subscribed\""));
        assertEquals(0, send(IM + "SEND_ROSTER_RESPONSE", "remote jid", "bob@localhost", "accept", true));
        assertEquals("alice@localhost", answers.nextResult(5000).getFrom());
        assertNull(processor.roster.requests.get("bob@localhost"));
    }
}
