package max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.Packet;
import org.junit.Test;

import java.util.List;

/** M3: current chats, acks, deletes and chat states. */
public class ImConversationTest extends ImTest {
    @Test
    public void acksAndDeletesConversations() throws Exception {
        login();
        XMPPConnection bob = peer("bob");
        XMPPConnection carol = peer("carol");
        send(IM + "INFORM_CURRENT_CHAT", "conversation ids", new String[] {"bob@localhost"});
        say(bob, "alice@localhost", "b1");
        say(carol, "alice@localhost", "c1");
        await(() -> rows("text", null).size() == 2);
        assertEquals(List.of("b1,1", "c1,0"), rows("text,acked", null));
        say(bob, "alice@localhost", "b2");
        send(IM + "INFORM_CURRENT_CHAT");
        await(() -> rows("text", null).size() == 3);
        send(IM + "ACK_CHATS", "conversation ids", new String[] {"bob@localhost"});
        assertEquals(List.of("c1"), rows("text", "acked = 0"));
        send(IM + "ACK_CHATS");
        assertEquals(List.of(), rows("text", "acked = 0"));

        send(IM + "DELETE_MESSAGE", "conversation id", "bob@localhost", "message id",
             Long.parseLong(rows("_id", "text = 'b1'").get(0)));
        send(IM + "DELETE_CONVERSATION", "conversation ids", new String[] {"carol@localhost"});
        assertEquals(List.of("b2"), rows("text", null));
    }

    @Test
    public void sendsChatStatesToTheFirstJid() throws Exception {
        XmppImProcessor processor = login();
        XMPPConnection bob = peer("bob");
        PacketCollector states = bob.createPacketCollector(new PacketExtensionFilter("http://jabber.org/protocol/chatstates"));
        say(bob, "alice@localhost", "hi");
        await(() -> rows("text", null).size() == 1);
        String[] jids = {"bob@localhost", "carol@localhost"};
        assertEquals(0, send(IM + "CHAT_STATE_CHANGED", "conversation id", "bob@localhost,carol@localhost", "remote jids", jids, "chat state",
                             ChatState.gone.ordinal()));
        assertEquals(null, processor.currentConversationIds);
        assertEquals(List.of("hi"), rows("text", "acked = 0"));
        send(IM + "CHAT_STATE_CHANGED", "conversation id", "bob@localhost", "remote jids", jids, "chat state",
             ChatState.composing.ordinal());
        assertEquals(List.of("bob@localhost"), List.of(processor.currentConversationIds));
        assertEquals(List.of(), rows("text", "acked = 0"));
        Packet first = states.nextResult(5000);
        assertTrue(first.toXML(), first.toXML().contains("<gone"));
        assertTrue(states.nextResult(5000).toXML().contains("<composing"));
    }
}
