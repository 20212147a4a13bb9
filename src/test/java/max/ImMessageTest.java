package max;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.cysadex.host.Host;
import com.cysadex.pjsip.ShadowPJSUA;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.shadows.ShadowTelephony;

import java.util.HexFormat;
import java.util.List;

/** M2: sending and resending, incoming IM and SMS, delivery reports. */
public class ImMessageTest extends ImTest {
    static final String[] BOB = {"bob@localhost"};

    @Test
    public void sendsResendsAndReceives() throws Exception {
        login();
        XMPPConnection bob = peer("bob");
        PacketCollector got = bob.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        assertEquals(0, send(IM + "SEND_MESSAGE", "remote jids", BOB, Intent.EXTRA_TEXT, "hello bob"));
        assertEquals("hello bob", ((Message) got.nextResult(5000)).getBody());
        String id = rows("_id", "delivery_state = 1 AND send_as = 4").get(0);
        assertEquals(0, send(IM + "RESEND_MESSAGE", "conversation id", "bob@localhost", "message id", Long.parseLong(id)));
        assertEquals("hello bob", ((Message) got.nextResult(5000)).getBody());
        say(bob, "alice@localhost", "hi alice");
        await(() -> rows("remote_jid,text", "dir = 0").contains("bob@localhost,hi alice"));
    }

    @Test
    public void respondsBySmsOverSipOrByIm() throws Exception {
        PpsServer pps = new PpsServer().start();
        send("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.LOGGED_IN", "uri", pps.url(),
             "user_name", "alice", "auth_user_name", "alice", "password", "secret");
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        login();
        send(new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:+15550001")),
             Intent.EXTRA_TEXT, "on my way");
        pps.stop();
        assertTrue(ShadowPJSUA.events.toString(), ShadowPJSUA.events.toString().contains("sip:+15550001@sip.example.test/"));
        assertEquals(List.of("+15550001@localhost,3,1"), rows("remote_jid,send_as,delivery_state", null));
    }

    @Test
    public void storesIncomingSmsAndSentReports() throws Exception {
        login();
        send(IM + "INCOMING_SIP_SMS", "sms message", "by sip".getBytes(), "sms response target", "<sip:+15550002@sip.test>");
        send(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).putExtra("format", "3gpp").putExtra("pdus",
             new Object[] {HexFormat.of().parseHex("07911326040000F0040B911346610089F60000208062917314480CC8F71D14969741F977FD07")}));
        send("android.provider.Telephony.WAP_PUSH_DELIVER", "data",
             "\u008c\u0082\u0089\u0015\u0080+15550003/TYPE=PLMN\u0000\u0083http://mms.test/1\u0000".getBytes(ISO_8859_1));
        assertEquals(List.of("+15550002@localhost,1,by sip", "+31641600986@localhost,1,How are you?",
                             "+15550003@localhost,2,http://mms.test/1"), rows("remote_jid,type,text", "dir = 0"));

        // Without the SIP stack, SMS goes by the phone, whose sent report comes as ON_NATIVE_SENT.
        send(IM + "SEND_MESSAGE", "remote jids", new String[] {"+15550004@localhost"}, "send_as", 3, Intent.EXTRA_TEXT, "sms");
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send();
        Host.settle();
        String id = rows("_id", "dir = 1").get(0);
        assertEquals(List.of("1"), rows("delivery_state", "dir = 1"));
        send(IM + "ON_SIP_RESPONSE", "sms from", "sip:x", "message id", id, "sms status code", 488);
        assertEquals(List.of("3"), rows("delivery_state", "dir = 1"));
        send("com.klinker.android.messaging.MMS_SENT", "message id", Long.parseLong(id));
        assertEquals(List.of("1"), rows("delivery_state", "dir = 1"));
    }
}
