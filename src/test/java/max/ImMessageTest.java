package max;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.cysadex.host.Host;
import com.cysadex.im.IMProvider;
import com.cysadex.pjsip.ShadowPJSUA;
import com.cysadex.start.ImMoves;
import com.google.android.mms.pdu_alt.*;

import org.jivesoftware.smack.*;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.filetransfer.*;
import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

/** Messages, SMS and MMS, and conversations. */
public class ImMessageTest extends ImTest {
    static final String TEXT = Intent.EXTRA_TEXT;

    @Test
    public void sendsResendsAndReceives() throws Exception {
        login();
        XMPPConnection bob = peer("bob");
        PacketCollector got = collect(bob, "<body>");
        assertEquals(0, send(IM + "SEND_MESSAGE", "remote jids", BOB, TEXT, "hello"));
        assertEquals("hello", ((Message) got.nextResult(5000)).getBody());
        long id = Long.parseLong(rows("_id", "delivery_state = 1 AND send_as = 4").get(0));
        assertEquals(0, send(IM + "RESEND_MESSAGE", "conversation id", BOB[0], "message id", id));
        assertEquals("hello", ((Message) got.nextResult(5000)).getBody());
        say(bob, "hi alice");
        await(() -> rows("remote_jid,text", "dir = 0").contains("bob@localhost,hi alice"));
    }

    @Test
    public void respondsBySmsOverSipOrByIm() throws Exception {
        PpsServer pps = new PpsServer().start();
        send("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.LOGGED_IN", "uri", pps.url(),
             "user_name", "alice", "auth_user_name", "alice", "password", "secret");
        pps.stop();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        login();
        String respond = TelephonyManager.ACTION_RESPOND_VIA_MESSAGE;
        send(new Intent(respond, Uri.parse("smsto:+15550001")), TEXT, "on my way");
        send(new Intent(respond, Uri.parse("xmpp:carol@localhost")), TEXT, "soon");
        assertTrue(ShadowPJSUA.events.toString().contains("sip:+15550001@sip.example.test/"));
        assertEquals(List.of("+15550001@localhost,3,1", "carol@localhost,4,1"),
                     rows("remote_jid,send_as,delivery_state", null));
    }

    @Test
    public void storesIncomingSmsAndSentReports() throws Exception {
        login();
        send(new Intent(IM + "INCOMING_SIP_SMS").putExtra("sms message", "by sip".getBytes()),
             "sms response target", "<sip:+15550002@x>");
        send(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).putExtra("format", "3gpp").putExtra("pdus",
             new Object[] {HexFormat.of().parseHex("07911326040000F0040B911346610089F60000208062917314480CC8F71D14969741F977FD07")}));
        assertEquals(List.of("+15550002@localhost,1,by sip", "+31641600986@localhost,1,How are you?"),
                     rows("remote_jid,type,text", null));

        // Without the SIP stack, SMS goes by the phone, whose sent report comes as ON_NATIVE_SENT.
        send(IM + "SEND_MESSAGE", "remote jids", new String[] {"+15550004@localhost"}, "send_as", ImProcessor.SEND_AS_SMS, TEXT, "sms");
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send();
        Host.settle();
        String id = rows("_id", "dir = 1").get(0);
        assertEquals(List.of("1"), rows("delivery_state", "dir = 1"));
        send(IM + "ON_SIP_RESPONSE", "sms from", "sip:x", "message id", id, "sms status code", 488);
        assertEquals(List.of("3"), rows("delivery_state", "dir = 1"));
    }

    @Test
    public void sendsAnAttachmentAsMmsOrAsFile() throws Exception {
        login();
        File pic = new File(app.getCacheDir(), "pic.txt");
        String attachment = Uri.fromFile(Files.writeString(pic.toPath(), "picture").toFile()).toString();
        assertEquals(0, send(IM + "SEND_MESSAGE", "remote jids", new String[] {"5550004@localhost"}, "send_as", ImProcessor.SEND_AS_SMS,
                             TEXT, "look", "attachment", attachment));
        assertEquals(List.of("2,2,look"), rows("type,delivery_state,text", null));
        ShadowSmsManager.SendMultimediaMessageParams sent =
                shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams();
        Uri pdu = sent.getContentUri();
        try (InputStream in = app.getContentResolver().openInputStream(pdu)) {
            PduBody body = ((SendReq) new PduParser(in.readAllBytes()).parse()).getBody();
            assertEquals("look", new String(body.getPartByName("text").getData()));
            assertEquals("picture", new String(body.getPartByName("pic.txt").getData()));
        }
        // The phone's result code reaches the row.
        sent.getSentIntent().send(app, SmsManager.MMS_ERROR_UNSPECIFIED, null);
        Host.settle();
        assertEquals(List.of("2,3,look"), rows("type,delivery_state,text", null));
        assertFalse(new File(app.getCacheDir(), pdu.getPath()).exists());

        // As IM, the text goes as a message and the attachment as a file.
        BlockingQueue<FileTransferRequest> offers = new LinkedBlockingQueue<>();
        new FileTransferManager(peer("bob")).addFileTransferListener(offers::add);
        send(IM + "SEND_MESSAGE", "remote jids", new String[] {"bob@localhost/test"}, TEXT, "look", "attachment",
             attachment);
        assertEquals("pic.txt", offers.poll(5, TimeUnit.SECONDS).getFileName());
    }

    @Test
    public void downloadsAnnouncedMms() throws Exception {
        login();
        String push = "android.provider.Telephony.WAP_PUSH_DELIVER";
        // A push that is no MMS notification stores nothing.
        send(new Intent(push).putExtra("data", "\u008c\u0082\u0089\u0015\u0080+1/TYPE=PLMN\u0000".getBytes(ISO_8859_1)));
        send(new Intent(push).putExtra("data", ImMoves.notification("+15550003", "http://mms.test/1")));
        assertEquals(List.of("+15550003@localhost,2,http://mms.test/1"), rows("remote_jid,type,text", null));
        assertEquals("http://mms.test/1",
                     shadowOf(SmsManager.getDefault()).getLastDownloadedMultimediaMessageParams().getLocationUrl());
        ImMoves.phoneMms("+15550003", "hello", "note.txt", "small file");
        assertEquals(List.of("+15550003@localhost,2,hello"), rows("remote_jid,type,text", null));
        String kept = rows(IMProvider.FILE_TRANSFER_URI, "file_path", "status = 2").get(0);
        assertEquals("small file", Files.readString(Path.of(kept)));
    }

    @Test
    public void acksAndDeletesConversations() throws Exception {
        login();
        XMPPConnection bob = peer("bob");
        XMPPConnection carol = peer("carol");
        send(IM + "INFORM_CURRENT_CHAT", "conversation ids", BOB);
        say(bob, "b1");
        await(() -> rows("text", null).size() == 1);
        say(carol, "c1");
        say(bob, "b2");
        await(() -> rows("text", null).size() == 3);
        assertEquals(List.of("c1"), rows("text", "acked = 0"));
        send(IM + "INFORM_CURRENT_CHAT");
        say(bob, "b3");
        await(() -> rows("text", "acked = 0").size() == 2);
        send(IM + "ACK_CHATS", "conversation ids", BOB);
        assertEquals(List.of("c1"), rows("text", "acked = 0"));
        send(IM + "ACK_CHATS");
        assertEquals(List.of(), rows("text", "acked = 0"));

        long b1 = Long.parseLong(rows("_id", "text = 'b1'").get(0));
        send(IM + "DELETE_MESSAGE", "conversation id", BOB[0], "message id", b1);
        send(IM + "DELETE_CONVERSATION", "conversation ids", new String[] {"carol@localhost"});
        assertEquals(List.of("b2", "b3"), rows("text", null));
    }

    @Test
    public void sendsChatStatesToTheFirstJid() throws Exception {
        XmppImProcessor processor = login();
        XMPPConnection bob = peer("bob");
        PacketCollector states = collect(bob, "chatstates");
        say(bob, "hi");
        await(() -> rows("text", null).size() == 1);
        String[] jids = {"bob@localhost", "carol@localhost"};
        assertEquals(0, send(IM + "CHAT_STATE_CHANGED", "conversation id", "bob@localhost,carol@localhost",
                             "remote jids", jids, "chat state", ChatState.gone.ordinal()));
        assertEquals(List.of("hi"), rows("text", "acked = 0"));
        send(IM + "CHAT_STATE_CHANGED", "conversation id", BOB[0], "remote jids", jids, "chat state", 1);
        assertEquals(List.of(BOB), List.of(processor.currentConversationIds));
        assertEquals(List.of(), rows("text", "acked = 0"));
        assertTrue(states.nextResult(5000).toXML().contains("<gone"));
        assertTrue(states.nextResult(5000).toXML().contains("<composing"));
    }
}
