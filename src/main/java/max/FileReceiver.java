/*
 * Keeps incoming XMPP file offers until the user accepts one. offer stores a message row and an
 * FT_OFFERED transfer row, then keeps the Smack request in a static map under that message's id.
 * receiveFile takes the request out, reads the transfer row, accepts, receives into the row's file
 * path and hands the transfer to XmppImProcessor to track. Offers live only in memory, so once the
 * process restarts, receiveFile finds no request even though the rows remain.
 */
package max;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import com.cysadex.im.IMProvider;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Files others offer: stored as a message with a transfer row; RECEIVE_FILE accepts one. */
public class FileReceiver {
    private static final Logger log = new Logger(FileReceiver.class);
    /**
     * Keyed by the message row id that receiveFile is given; an entry leaves the map only through
     * receiveFile.
     */
    private static final Map<Long, FileTransferRequest> offers = new ConcurrentHashMap<>();

    static void offer(ImProcessor processor, FileTransferRequest request) {
        // The sender's bare JID serves as both the conversation id and the remote JID, so each
        // sender's offers land in one thread.
        String from = MessageUris.toBareJid(request.getRequestor());
        // Stored as incoming (dir 0) with the file name as text and the stream id as remote_id;
        // the uri's last segment is the new row id.
        long itemId = ContentUris.parseId(processor.store(from, from, ImProcessor.FILE, 0, request.getFileName(),
                                                          ImProcessor.SEND_AS_IM, request.getStreamID()));
        // The target path is chosen now and saved in the transfer row, and receiveFile later
        // writes to exactly that path.
        File file = IMProvider.transferFile(processor.context, itemId, request.getFileName());
        IMProvider.addFileTransfer(processor.resolver(), itemId, request.getFileName(), file.getPath(),
                                   request.getFileSize(), XmppImProcessor.FT_OFFERED);
        offers.put(itemId, request);
    }

    public static ImResult receiveFile(Context context, long itemId) {
        // The request is removed before any check, so an offer can be accepted at most once, and a
        // failed attempt does not put it back.
        FileTransferRequest request = offers.remove(itemId);
        try (Cursor cursor = Queries.queryAll(context.getContentResolver(), MessageUris.fileTransferForItem(itemId),
                                              null)) {
            // A missing request, no provider result or no transfer row all give
            // ERROR_FILE_TRANSFER.
            if ((request == null) || (cursor == null) || !cursor.moveToFirst()) {
                log.info("No file offered for ", itemId);
                return ImResult.ERROR_FILE_TRANSFER;
            }
            // This is the transfer row's own _id, which is what setFileStatus and track take, not
            // the message id.
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            IncomingFileTransfer transfer = request.accept();
            transfer.recieveFile(new File(cursor.getString(cursor.getColumnIndex("file_path"))));
            XmppImProcessor.setFileStatus(context.getContentResolver(), id, XmppImProcessor.FT_SENDING);
            XmppImProcessor.track(context.getContentResolver(), transfer, id, null);
            return ImResult.SUCCESS;
        }
        catch (XMPPException e) {
            log.info("Cannot receive file: ", e);
            return ImResult.ERROR_FILE_TRANSFER;
        }
    }
}
