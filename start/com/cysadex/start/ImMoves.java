package com.cysadex.start;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.cysadex.host.Host;
import com.cysadex.im.IMProvider;
import com.google.android.mms.MMSPart;
import com.klinker.android.send_message.Settings;
import com.klinker.android.send_message.Transaction;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

/**
 * The messaging moves of the start command: other prosody users (bob, carol; resource "peer") as
 * the far end, printing what they receive, and the message store's rows after each line.
 */
public final class ImMoves {
    static final String IM = "com.example.client.im.action.";
    static final Map<String, XMPPConnection> peers = new HashMap<>();
    static final Map<String, String> rows = new HashMap<>();

    private ImMoves() {
    }

    /**
     * peer USER [say TO TEXT | subscribe TO | subscribed TO | join ROOM | file TO NAME TEXT]: the other
     * user; file NAME TEXT: a file in the app's cache ($CACHE); sendfile JID NAME TEXT: SEND_FILE of a new
     * file; sms HEX-PDU: SMS_DELIVER; wappush FROM URL: an MMS notification; mmsservice FROM TEXT NAME
     * CONTENT: the phone's MMS service; smsapp: the app becomes the default SMS app.
     */
    static boolean command(String[] w) throws Exception {
        if (w[0].equals("file")) {
            Files.writeString(new File(Host.app().getCacheDir(), w[1]).toPath(), w[2].replace('+', ' '));
            return true;
        }
        if (w[0].equals("sendfile")) {
            File f = new File(Host.app().getCacheDir(), w[2]);
            Files.writeString(f.toPath(), w[3].replace('+', ' '));
            send(new Intent(IM + "SEND_FILE").putExtra("remote jid", w[1]).putExtra("file uri", Uri.fromFile(f)));
            return true;
        }
        if (w[0].equals("smsapp")) {
            // The app becomes the default SMS app, so SMS may go over SIP.
            ShadowTelephony.ShadowSms.setDefaultSmsPackage(Host.app().getPackageName());
            return true;
        }
        if (w[0].equals("sms")) {
            send(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).putExtra("format", "3gpp")
                    .putExtra("pdus", new Object[] {HexFormat.of().parseHex(w[1])}));
            return true;
        }
        if (w[0].equals("wappush")) {
            send(new Intent("android.provider.Telephony.WAP_PUSH_DELIVER").putExtra("data", notification(w[1], w[2])));
            return true;
        }
        if (w[0].equals("mmsservice")) {
            phoneMms(w[1], w[2].replace('+', ' '), w[3], w[4].replace('+', ' '));
            return true;
        }
        if (!w[0].equals("peer")) {
            return false;
        }
        XMPPConnection c = peers.containsKey(w[1]) ? peers.get(w[1]) : connect(w[1]);
        switch (w.length > 2 ? w[2] : "") {
            case "say":
                Message m = new Message(w[3], Message.Type.chat);
                m.setBody(w[4].replace('+', ' '));
                c.sendPacket(m);
                break;
            case "subscribe":
            case "subscribed":
                Presence p = new Presence(Presence.Type.valueOf(w[2]));
                p.setTo(w[3]);
                c.sendPacket(p);
                break;
            case "join":
                new MultiUserChat(c, w[3]).join(w[1]);
                break;
            case "file":
                byte[] bytes = w[5].replace('+', ' ').getBytes();
                new FileTransferManager(c).createOutgoingFileTransfer(w[3])
                        .sendStream(new ByteArrayInputStream(bytes), w[4], bytes.length, "");
                break;
            default:
        }
        Thread.sleep(500);
        Host.settle();
        return true;
    }

    /** An m-notification-ind: transaction id, version 1.2, From, class personal, size, expiry, location. */
    public static byte[] notification(String from, String url) {
        return ("\u008c\u0082\u0098T1\u0000\u008d\u0092\u0089" + (char) (from.length() + 12) + "\u0080" + from
                + "/TYPE=PLMN\u0000\u008a\u0080\u008e\u0001\u0040\u0088\u0003\u0081\u0001\u003c\u0083" + url + "\u0000")
                .getBytes(ISO_8859_1);
    }

    /**
     * The phone's MMS service: the last sent MMS goes out (its sent intent fires with RESULT_OK), and the
     * last download brings an m-retrieve-conf from FROM with TEXT and a file NAME holding CONTENT.
     */
    public static void phoneMms(String from, String text, String name, String content) throws Exception {
        ShadowSmsManager phone = shadowOf(SmsManager.getDefault());
        if (phone.getLastSentMultimediaMessageParams() != null) {
            Start.say("phone sent MMS " + phone.getLastSentMultimediaMessageParams().getContentUri());
            phone.getLastSentMultimediaMessageParams().getSentIntent().send(Host.app(), Activity.RESULT_OK, null);
            phone.clearLastSentMultimediaMessageParams();
        }
        ShadowSmsManager.DownloadMultimediaMessageParams download = phone.getLastDownloadedMultimediaMessageParams();
        if (download != null) {
            Start.say("phone downloaded MMS " + download.getLocationUrl());
            // getBytes takes the sender only with the library's settings set.
            Transaction.settings = new Settings();
            byte[] pdu = Transaction.getBytes(Host.app(), false, from, new String[] {"me"},
                    new MMSPart[] {part("text", "text/plain", text), part(name, "text/plain", content)}, null).bytes;
            // The library composes no m-retrieve-conf: its m-send-req, retyped, has the same headers and body.
            pdu[1] = (byte) 0x84;
            try (OutputStream out = Host.app().getContentResolver().openOutputStream(download.getContentUri())) {
                out.write(pdu);
            }
            download.getDownloadedIntent().send(Host.app(), Activity.RESULT_OK, null);
            phone.clearLastDownloadedMultimediaMessageParams();
        }
        Host.settle();
    }

    private static MMSPart part(String name, String type, String data) {
        MMSPart part = new MMSPart();
        part.Name = name;
        part.MimeType = type;
        part.Data = data.getBytes(StandardCharsets.UTF_8);
        return part;
    }

    static void send(Intent intent) {
        Host.send(intent.putExtra("receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                Start.say("result " + code + " for " + intent.getAction());
            }
        }));
    }

    static XMPPConnection connect(String user) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5298, "localhost");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection c = new XMPPConnection(config);
        c.connect();
        c.login(user, user + "pw", "peer");
        c.addPacketListener((p) -> Start.say(user + " got " + p.toXML()),
                (p) -> (p instanceof Message) || ((p instanceof Presence) && (p.getFrom() != null)));
        // The bytes come through Smack's listener thread, so they are read on another.
        new FileTransferManager(c).addFileTransferListener((request) -> new Thread(() -> {
            try {
                byte[] got = request.accept().recieveFile().readNBytes((int) request.getFileSize());
                Start.say(user + " got file " + request.getFileName() + ": " + new String(got));
            }
            catch (Exception e) {
                Start.say(user + " could not receive " + request.getFileName() + ": " + e);
            }
        }).start());
        peers.put(user, c);
        Start.say(user + " signed in");
        return c;
    }

    /** Prints the store's messages and file transfers that are new or changed, and those gone. */
    static void report() {
        Map<String, String> now = new HashMap<>();
        read("message ", IMProvider.MESSAGES_URI, now);
        read("file transfer ", IMProvider.FILE_TRANSFER_URI, now);
        for (Map.Entry<String, String> e : now.entrySet()) {
            if (!e.getValue().equals(rows.get(e.getKey()))) {
                Start.say(e.getKey() + ": " + e.getValue());
            }
        }
        rows.keySet().stream().filter((k) -> !now.containsKey(k)).forEach((k) -> Start.say(k + " gone"));
        rows.clear();
        rows.putAll(now);
    }

    private static void read(String what, Uri uri, Map<String, String> into) {
        try (Cursor c = Host.app().getContentResolver().query(uri, null, null, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i < c.getColumnCount(); i++) {
                    row.append(i > 1 ? " " : "").append(c.getColumnName(i)).append('=').append(c.getString(i));
                }
                into.put(what + c.getString(0), row.toString());
            }
        }
    }
}
