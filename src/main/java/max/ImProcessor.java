/*
 * Stores, sends and tracks messages for every transport. An outgoing message is first inserted as
 * a SENDING row by store; sendMessage then either builds an MMS or passes the row to
 * resendMessage, which sends over IM, SIP MESSAGE or the phone's SMS and writes the resulting
 * delivery_state. Later reports (SIP responses, native sent results, MMS sent results) update the
 * same row by item id, which also serves as the PendingIntent request code and the temp file name.
 * Incoming SMS, SIP SMS and MMS go through storeSms under the sender's JID; an MMS row gets its
 * content after MMS_DOWNLOADED. Subclasses supply the connection and sendIm.
 */
package max;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.cysadex.im.BaseIMSystem;
import com.cysadex.im.IMProvider;
import com.cysadex.pjsip.PJSUA;
import com.google.android.mms.MMSPart;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu_alt.GenericPdu;
import com.google.android.mms.pdu_alt.NotificationInd;
import com.google.android.mms.pdu_alt.PduBody;
import com.google.android.mms.pdu_alt.PduParser;
import com.google.android.mms.pdu_alt.PduPart;
import com.google.android.mms.pdu_alt.RetrieveConf;
import com.klinker.android.send_message.MmsSentReceiver;
import com.klinker.android.send_message.Transaction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The IM work that does not depend on the transport: the message store, SMS (SIP MESSAGE or the
 * phone's own SMS) and delivery states. XmppImProcessor adds the XMPP connection.
 */
public abstract class ImProcessor {
    public static final Logger log = new Logger(ImProcessor.class);
    public static final String COMPLETE_LOGIN = "com.example.client.im.action.COMPLETE_LOGIN";
    public static final String MMS_DOWNLOADED = "com.example.client.im.action.MMS_DOWNLOADED";
    // send_as: how a message goes out.
    public static final int SEND_AS_SMS = 3, SEND_AS_IM = 4;
    // delivery_state of a message; RESEND_MESSAGE resets a row to SENDING.
    public static final int RECEIVED = 0, SENT = 1, SENDING = 2, FAILED = 3;
    // type of a message.
    public static final int TEXT = 1, MMS = 2, FILE = 4;

    public interface ResultCallback {
        void onResult(ImResult result);
    }

    public interface ConversationCallback {
        void onResult(ImResult result, String conversationId);
    }

    public Context context;
    public ImSystem imSystem;
    /**
     * The conversations the user has open; store marks incoming messages to them as acked, and
     * null means none is open.
     */
    public String[] currentConversationIds;
    /** Hears the IM system's login; a usable account goes on to COMPLETE_LOGIN, which connects. */
    public final ResultCallback loginListener = (result) -> {
        log.info("IM system login: ", result);
        // Only a usable account goes on; ERROR_BAD_CREDENTIALS from ImSystem.login is just logged.
        // The extras are the account copy that login kept.
        if (result.isSuccess()) {
            // The host is the service that runs the IM actions.
            context.startService(new Intent(context, context.getClass()).setAction(COMPLETE_LOGIN)
                                     .putExtras(imSystem.account));
        }
    };

    protected ImProcessor(Context context) {
        this.context = context;
    }

    public abstract boolean isLoggedIn();

    public abstract void completeLogin(Bundle extras, ResultCallback callback);

    public abstract void logout(boolean userSignOut, boolean removeAccount);

    /** Answers SUCCESS when connected, else tries to connect (without a network only when forced). */
    public abstract void ensureConnected(boolean force, ResultCallback callback);

    public abstract void wake();

    public abstract void ackRosterRequests();

    /** Sends text as IM to a conversation's JIDs (or its room); returns the sent stanza id. */
    abstract String sendIm(String[] remoteJids, String conversationId, String text) throws Exception;

    ContentResolver resolver() {
        return context.getContentResolver();
    }

    /** Stores a message; incoming ones in a current chat count as seen (acked). */
    Uri store(String conversationId, String remoteJid, int type, int dir, String text, int sendAs, String remoteId) {
        ContentValues values = new ContentValues();
        values.put("remote_jid", remoteJid);
        values.put("type", type);
        values.put("dir", dir);
        values.put("date", System.currentTimeMillis());
        // The ternary binds after ||, so outgoing rows (dir 1) are always acked, and incoming ones
        // only when their conversation is open.
        values.put("acked", (dir == 1) || isCurrent(conversationId) ? 1 : 0);
        values.put("text", text);
        // Outgoing rows start as SENDING until resendMessage or a later report moves them;
        // incoming rows are RECEIVED at once.
        values.put("delivery_state", (dir == 1) ? SENDING : RECEIVED);
        values.put("send_as", sendAs);
        values.put("remote_id", remoteId);
        log.debugPii("Storing message in ", conversationId);
        // The conversation's uri picks the thread; callers parse the returned uri's last segment
        // as the item id.
        return resolver().insert(MessageUris.conversationUri(conversationId), values);
    }

    private boolean isCurrent(String conversationId) {
        if (currentConversationIds != null) {
            for (String id : currentConversationIds) {
                // Once any chat is open, conversationId must not be null here.
                if (conversationId.equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    void setDeliveryState(long itemId, int state) {
        ContentValues values = new ContentValues(1);
        values.put("delivery_state", state);
        resolver().update(ContentUris.withAppendedId(IMProvider.MESSAGES_URI, itemId), values, null, null);
    }

    public void ackChats(String[] conversationIds) {
        ContentValues values = new ContentValues(1);
        values.put("acked", 1);
        // A null array acts as empty, and only rows still at acked = 0 are rewritten.
        for (String id : (conversationIds != null) ? conversationIds : new String[0]) {
            resolver().update(MessageUris.conversationUri(id), values, "acked = 0", null);
        }
    }

    public void ackAllChats() {
        ContentValues values = new ContentValues(1);
        values.put("acked", 1);
        resolver().update(IMProvider.MESSAGES_URI, values, "acked = 0", null);
    }

    /** Deletes file transfer rows and their files. */
    void deleteTransfers(String selection, String... args) {
        // Files are deleted first, while the rows still hold their paths; deleting the rows first
        // would leave the files behind.
        try (Cursor cursor = Queries.query(resolver(), IMProvider.FILE_TRANSFER_URI, new String[] {"file_path"},
                                           selection, args, null)) {
            while ((cursor != null) && cursor.moveToNext()) {
                // Rows without a path are skipped, but they are still deleted below.
                if (cursor.getString(0) != null) {
                    new File(cursor.getString(0)).delete();
                }
            }
        }
        resolver().delete(IMProvider.FILE_TRANSFER_URI, selection, args);
    }

    public void deleteConversations(String[] conversationIds) {
        for (String id : (conversationIds != null) ? conversationIds : new String[0]) {
            // The subquery finds transfers through this conversation's messages, so it has to run
            // before those messages are deleted.
            deleteTransfers("item_id IN (SELECT _id FROM messages WHERE conversation_id = ?)", id);
            resolver().delete(MessageUris.conversationUri(id), null, null);
        }
    }

    public void deleteMessage(String conversationId, long itemId, long fileTransferId) {
        // 0 means the message has no transfer row.
        if (fileTransferId != 0) {
            deleteTransfers("_id = ?", Long.toString(fileTransferId));
        }
        resolver().delete(MessageUris.messageUri(conversationId, itemId), null, null);
    }

    public void sendMessage(String[] remoteJids, String conversationId, int sendAs, String text, String attachment,
                            ResultCallback callback) {
        if (conversationId == null) {
            // getConversationId sorts bare JIDs, so the same recipients in any order reach the
            // same thread.
            conversationId = imSystem.getConversationId(remoteJids);
        }
        // -1 leaves the choice to the default, which is IM.
        if (sendAs == -1) {
            sendAs = SEND_AS_IM;
        }
        // Only an SMS send with an attachment becomes an MMS; an IM send with an attachment sends
        // the text and the files separately.
        boolean mms = (attachment != null) && (sendAs == SEND_AS_SMS);
        // Stored as outgoing with an empty remote_id before anything is sent, so even a failed
        // send leaves a row. Recipients are joined as "a@h,b@h".
        long itemId = ContentUris.parseId(store(conversationId, String.join(",", remoteJids), mms ? MMS : TEXT, 1, text,
                                                sendAs, ""));
        if (mms) {
            // On success the row stays SENDING until onMmsSent; it is marked FAILED here only if
            // building or handing over the MMS failed.
            ImResult result = sendMms(remoteJids, conversationId, text, Uri.parse(attachment), itemId);
            if (!result.isSuccess()) {
                setDeliveryState(itemId, FAILED);
            }
            callback.onResult(result);
            // The MMS path never reaches resendMessage, so its text is not sent a second time.
            return;
        }
        if (attachment != null) {
            // Sent as IM, the attachment goes to each JID as SEND_FILE sends a file.
            for (String jid : remoteJids) {
                context.startService(new Intent(context, context.getClass())
                                         .setAction("com.example.client.im.action.SEND_FILE")
                                         .putExtra("remote jid", jid).putExtra("file uri", Uri.parse(attachment)));
            }
        }
        // resend is false here; the flag only changes the log line.
        resendMessage(remoteJids, conversationId, text, itemId, false, sendAs, callback);
    }

    /** One MMS of the text and the attachment through the phone; its sent report comes back as MMS_SENT. */
    private ImResult sendMms(String[] remoteJids, String conversationId, String text, Uri attachment, long itemId) {
        // The whole attachment is read into memory. Read and write errors, MMS build errors and
        // runtime errors all become ERROR_FILE_TRANSFER.
        try (InputStream in = resolver().openInputStream(attachment)) {
            MMSPart media = new MMSPart();
            media.Name = IMProvider.getDisplayName(resolver(), attachment);
            String type = resolver().getType(attachment);
            media.MimeType = (type != null) ? type : "application/octet-stream";
            media.Data = in.readAllBytes();
            MMSPart words = new MMSPart();
            words.Name = "text";
            words.MimeType = "text/plain";
            words.Data = (text != null) ? text.getBytes(StandardCharsets.UTF_8) : new byte[0];
            String[] numbers = new String[remoteJids.length];
            for (int i = 0; i < numbers.length; i++) {
                // Keeps the part before '@', so "5551234@host" gives "5551234".
                numbers[i] = remoteJids[i].split("@")[0];
            }
            // Named by item id so concurrent sends get separate files; the sent intent carries
            // this path as file_path.
            File pdu = new File(context.getCacheDir(), "send." + itemId + ".dat");
            Files.write(pdu.toPath(), Transaction.getBytes(context, false, null, numbers, new MMSPart[] {words, media},
                                                           null).bytes);
            Uri contentUri = mmsFileUri(pdu);
            Intent sent = new Intent(MmsSentReceiver.MMS_SENT, null, context, MmsStatusReceiver.class)
                    .putExtra("content_uri", contentUri.toString()).putExtra("file_path", pdu.getPath())
                    .putExtra("conversation id", conversationId).putExtra("message id", itemId);
            SmsManager.getDefault().sendMultimediaMessage(context, contentUri, null, null,
                    PendingIntent.getBroadcast(context, (int) itemId, sent, PendingIntent.FLAG_IMMUTABLE));
            return ImResult.SUCCESS;
        }
        catch (IOException | MmsException | RuntimeException e) {
            log.info("Cannot send MMS: ", e);
            return ImResult.ERROR_FILE_TRANSFER;
        }
    }

    /** A file in the cache as the MMS library's file provider shares it with the phone's MMS service. */
    private Uri mmsFileUri(File file) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".MmsFileProvider")
                .path(file.getName()).build();
    }

    /** Sends a stored message: as IM, or as SMS (whose state then waits for its sent report). */
    public void resendMessage(String[] remoteJids, String conversationId, String text, long itemId, boolean resend,
                              int sendAs, ResultCallback callback) {
        log.debug(resend ? "Resending " : "Sending ", itemId, sendAs == SEND_AS_SMS ? " as SMS" : " as IM");
        ImResult result = ImResult.SUCCESS;
        ContentValues values = new ContentValues(2);
        try {
            if (sendAs == SEND_AS_SMS) {
                result = sendSms(remoteJids, text, itemId);
            }
            else {
                // The stanza id from sendIm goes to remote_id; the SMS path leaves remote_id as
                // stored.
                values.put("remote_id", sendIm(remoteJids, conversationId, text));
            }
        }
        catch (Exception e) {
            log.info("Failed to send message: ", e);
            // Any exception from sendIm or sendSms becomes ERROR_UNABLE_TO_CONTACT_SERVER.
            result = ImResult.ERROR_UNABLE_TO_CONTACT_SERVER;
        }
        // A failure gives FAILED. A successful SMS stays SENDING until its SIP response or sent
        // report arrives, and a successful IM is SENT at once.
        values.put("delivery_state", !result.isSuccess() ? FAILED : (sendAs == SEND_AS_SMS) ? SENDING : SENT);
        resolver().update(ContentUris.withAppendedId(IMProvider.MESSAGES_URI, itemId), values, null, null);
        callback.onResult(result);
    }

    /** SIP MESSAGE through PJSUA when SMS over SIP is on; else the phone's SMS, reporting ON_NATIVE_SENT. */
    private ImResult sendSms(String[] remoteJids, String text, long itemId) {
        PJSUA pjsua = PJSUA.getInstanceOrNull();
        // SIP MESSAGE is used only when a PJSUA instance exists and SmsCapability allows it;
        // otherwise every recipient goes through the phone's SMS.
        boolean overSip = (pjsua != null) && SmsCapability.canReceiveOverSip(context);
        for (String jid : remoteJids) {
            String number = jid.split("@")[0];
            if (overSip) {
                // The domain comes from ppsData if present, else from the JID, so "5551234@host"
                // becomes "sip:5551234@host".
                String domain = (pjsua.ppsData != null) ? pjsua.ppsData.domain : jid.substring(jid.indexOf('@') + 1);
                // The item id as a string is the message id that onSipResponse parses back to find
                // the row.
                if (pjsua.sendIm(text.getBytes(StandardCharsets.UTF_8), Long.toString(itemId),
                                 "sip:" + number + "@" + domain, "text/plain", null) != 0) {
                    // A nonzero result stops at this recipient; the recipients before it were
                    // already sent.
                    return ImResult.ERROR_UNABLE_TO_CONTACT_SERVER;
                }
            }
            else {
                Intent sent = new Intent(context, context.getClass()).setAction("com.example.client.im.action.ON_NATIVE_SENT")
                        .putExtra("sms from", number).putExtra("message id", Long.toString(itemId));
                SmsManager.getDefault().sendTextMessage(number, null, text,
                        PendingIntent.getService(context, (int) itemId, sent, PendingIntent.FLAG_IMMUTABLE), null);
            }
        }
        return ImResult.SUCCESS;
    }

    private Uri storeSms(String address, int type, String text) {
        // The address becomes a JID that serves as both the conversation id and the sender, so
        // each sender has one SMS thread.
        String jid = ((BaseIMSystem) ImSystemHolder.getImSystem()).toJid(address);
        // Stored as incoming with no remote_id.
        return store(jid, jid, type, 0, text, SEND_AS_SMS, null);
    }

    /**
     * An MMS notification (m-notification-ind): stored with the address to fetch the MMS from, which the
     * phone then downloads; MMS_DOWNLOADED brings it.
     */
    public void handleWapPush(Intent intent) {
        // The "data" extra is the raw WAP push PDU.
        GenericPdu pdu = new PduParser(intent.getByteArrayExtra("data"), true).parse();
        // Other PDU types, or a notification without a sender, are ignored.
        if (!(pdu instanceof NotificationInd) || (((NotificationInd) pdu).getFrom() == null)) {
            log.info("Not an MMS notification: ", pdu);
            return;
        }
        NotificationInd notification = (NotificationInd) pdu;
        // The content location is kept as the row's text until onMmsDownloaded replaces it.
        String location = new String(notification.getContentLocation(), StandardCharsets.UTF_8);
        // "+15551234/TYPE=PLMN" becomes "+15551234" before it turns into a JID.
        long itemId = ContentUris.parseId(storeSms(notification.getFrom().getString().replace("/TYPE=PLMN", ""),
                                                   MMS, location));
        File file = new File(context.getCacheDir(), "download." + itemId + ".dat");
        Intent downloaded = new Intent(context, context.getClass()).setAction(MMS_DOWNLOADED)
                .putExtra("file_path", file.getPath()).putExtra("message id", itemId);
        // The phone writes the MMS into that file through the file provider, then MMS_DOWNLOADED
        // brings back the path and the item id.
        SmsManager.getDefault().downloadMultimediaMessage(context, location, mmsFileUri(file), null,
                PendingIntent.getService(context, (int) itemId, downloaded, PendingIntent.FLAG_IMMUTABLE));
    }

    /** A downloaded MMS (m-retrieve-conf): its text goes into the row, its first media part is kept as a file. */
    public void onMmsDownloaded(String filePath, long itemId) {
        File file = new File(filePath);
        try {
            GenericPdu pdu = new PduParser(Files.readAllBytes(file.toPath()), true).parse();
            if (!(pdu instanceof RetrieveConf)) {
                log.info("No MMS downloaded for ", itemId);
                return;
            }
            PduBody body = ((RetrieveConf) pdu).getBody();
            // The first plain text part is the message's text; the first other part, but for the layout, its media.
            String text = null;
            PduPart media = null;
            for (int i = 0; i < body.getPartsNum(); i++) {
                PduPart part = body.getPart(i);
                String type = new String(part.getContentType(), StandardCharsets.UTF_8);
                // startsWith also accepts parameters. Parts [smil, "text/plain; charset=utf-8",
                // image/jpeg] give the second part as text and the third as media.
                if ((text == null) && type.startsWith("text/plain")) {
                    text = new String(part.getData(), StandardCharsets.UTF_8);
                }
                else if ((media == null) && !type.equals("application/smil")) {
                    media = part;
                }
            }
            ContentValues values = new ContentValues(1);
            // With no text part the text becomes null, which replaces the stored content location.
            values.put("text", text);
            resolver().update(ContentUris.withAppendedId(IMProvider.MESSAGES_URI, itemId), values, null, null);
            if (media != null) {
                // The name falls back to the part's content location.
                String name = new String((media.getName() != null) ? media.getName() : media.getContentLocation(),
                                         StandardCharsets.UTF_8);
                File kept = IMProvider.transferFile(context, itemId, name);
                Files.write(kept.toPath(), media.getData());
                // FT_DONE because the file is already complete on disk.
                IMProvider.addFileTransfer(resolver(), itemId, name, kept.getPath(), kept.length(),
                                           XmppImProcessor.FT_DONE);
            }
        }
        catch (IOException e) {
            log.info("Cannot read the downloaded MMS: ", e);
        }
        finally {
            // The downloaded file is removed on every path, including non-RetrieveConf PDUs and
            // read errors.
            file.delete();
        }
    }

    /** An SMS that came as SIP MESSAGE (from PJSUA); the target is the sender's SIP uri. */
    public void onIncomingSipSms(byte[] body, String responseTarget, String inReplyTo) {
        // "<sip:+15551234@host;user=phone>" loses its "<sip:" prefix, then everything from '@',
        // leaving "+15551234".
        String number = responseTarget.replaceAll("^<?(sips?:|tel:)?", "").replaceAll("[@;>].*$", "");
        log.debug("Incoming SIP SMS, in reply to ", inReplyTo);
        // inReplyTo is only logged.
        storeSms(number, TEXT, new String(body, StandardCharsets.UTF_8));
    }

    public void onSmsDeliver(SmsMessage[] messages) {
        // The parts of a multipart SMS are joined in order, and the address comes from the first;
        // an empty array stores nothing.
        StringBuilder text = new StringBuilder();
        for (SmsMessage message : messages) {
            text.append(message.getDisplayMessageBody());
        }
        if (messages.length > 0) {
            storeSms(messages[0].getDisplayOriginatingAddress(), TEXT, text.toString());
        }
    }

    /** The final SIP response to a sent SIP MESSAGE: 2xx is sent, others failed. */
    public void onSipResponse(String from, String messageId, int statusCode, String reason) {
        log.debug("SIP response ", statusCode, " ", reason, " for ", messageId);
        // Provisional 1xx responses change nothing. 202 gives SENT and 404 gives FAILED.
        if (statusCode >= 200) {
            setDeliveryState(Long.parseLong(messageId), (statusCode < 300) ? SENT : FAILED);
        }
    }

    public void onNativeSent(String from, String messageId, int statusCode) {
        // Any result but RESULT_OK counts as FAILED.
        setDeliveryState(Long.parseLong(messageId), (statusCode == Activity.RESULT_OK) ? SENT : FAILED);
    }

    public void onMmsSent(String contentUri, String tempFileName, String conversationId, long itemId, int status) {
        log.debug("MMS sent ", contentUri, " status ", status);
        setDeliveryState(itemId, (status == Activity.RESULT_OK) ? SENT : FAILED);
        if (tempFileName != null) {
            new File(tempFileName).delete();
        }
    }

    public static long getFileSize(Context context, Uri fileTransferUri) {
        String path = IMProvider.getFilePath(context, fileTransferUri);
        // 0 when the provider gives no path; File.length is also 0 for a missing file.
        return (path != null) ? new File(path).length() : 0;
    }
}
