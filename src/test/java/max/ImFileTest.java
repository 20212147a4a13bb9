/*
 * Tests IM file transfer both ways against a live XMPP peer, the size checks on outgoing files,
 * and the message-archive query. file() makes a cache file of a given length, which the send tests
 * then fill or send as it is. Results are read back with rows() over the messages and
 * file-transfer providers: file items appear as message rows of type 4, and a receive is awaited
 * until its transfer row reaches status 2.
 */
package max;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.R;
import com.cysadex.im.IMProvider;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.filetransfer.*;
import org.junit.Test;

import java.io.*;
import java.nio.file.*;
import java.util.List;
import java.util.Set;
import java.util.concurrent.*;

/** Files both ways, the size rules, and the message archive. */
public class ImFileTest extends ImTest {
    File file(String name, long size) throws Exception {
        File f = new File(app.getCacheDir(), name);
        // setLength sizes the file without writing content, so even the largest case needs no data
        // written.
        new RandomAccessFile(f, "rw").setLength(size);
        return f;
    }

    @Test
    public void sendsAndResendsFiles() throws Exception {
        login();
        XMPPConnection bob = peer("bob");
        BlockingQueue<FileTransferRequest> offers = new LinkedBlockingQueue<>();
        new FileTransferManager(bob).addFileTransferListener(offers::add);
        // The 9-byte body replaces the empty file's content.
        Path note = Files.writeString(file("note.txt", 0).toPath(), "file body");
        assertEquals(0, send(IM + "SEND_FILE", "remote jid", "bob@localhost/test", "file uri", Uri.fromFile(note.toFile())));
        FileTransferRequest offer = offers.poll(5, TimeUnit.SECONDS);
        assertEquals("note.txt", offer.getFileName());
        // Reads exactly 9 bytes, the length of "file body".
        assertArrayEquals("file body".getBytes(), offer.accept().recieveFile().readNBytes(9));
        // The sent file is stored as a message row of type 4, and RESEND_FILE takes that row's id.
        long itemId = Long.parseLong(rows("_id", "type = 4").get(0));
        assertEquals(0, send(IM + "RESEND_FILE", "remote jid", "bob@localhost/test", "item id", itemId));
        assertEquals("note.txt", offers.poll(5, TimeUnit.SECONDS).getFileName());
    }

    @Test
    public void refusesEmptyAndTooLargeFiles() throws Exception {
        login();
        // 2147483649 is 2^31 + 1 bytes, one past 2 GiB, and 0 bytes is the empty case; both must
        // fail.
        for (File f : new File[] {file("empty", 0), file("huge", 2147483649L)}) {
            assertEquals(ImResult.ERROR_FILE_TRANSFER.ordinal(),
                         send(IM + "SEND_FILE", "remote jid", BOB[0], "file uri", Uri.fromFile(f)));
        }
        // A refused file leaves neither a message row nor a transfer row.
        assertEquals(List.of(), rows("_id", null));
        assertEquals(List.of(), rows(IMProvider.FILE_TRANSFER_URI, "_id", null));
        // The first posted notification carries the too-big text.
        assertEquals(app.getString(R.string.ft_selected_file_too_big),
                     shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void receivesFiles() throws Exception {
        login();
        XMPPConnection bob = peer("bob");
        // Bob sends 7 bytes, the length of "picture", to alice's softphone resource.
        new FileTransferManager(bob).createOutgoingFileTransfer("alice@localhost/softphone")
                .sendStream(new ByteArrayInputStream("picture".getBytes()), "pic.png", 7, "");
        await(() -> rows("_id", "type = 4").size() == 1);
        assertEquals(0, send(IM + "RECEIVE_FILE", "item id", Long.parseLong(rows("_id", "type = 4").get(0))));
        // Receiving is asynchronous, so the test waits for the single transfer row to reach status
        // 2 before reading the saved file from its path.
        await(() -> List.of("2").equals(rows(IMProvider.FILE_TRANSFER_URI, "status", null)));
        assertEquals("picture", Files.readString(Path.of(rows(IMProvider.FILE_TRANSFER_URI, "file_path", null).get(0))));
    }

    @Test
    public void fetchesTheArchive() throws Exception {
        login();
        XMPPConnection bob = peer("bob");
        // The nanoTime suffix tells this run's messages apart from archived ones left by earlier
        // runs.
        String run = " " + System.nanoTime();
        send(IM + "SEND_MESSAGE", "remote jids", new String[] {"bob@localhost"}, Intent.EXTRA_TEXT, "to bob" + run);
        say(bob, "to alice" + run);
        await(() -> rows("_id", null).size() == 2);
        // Local messages are deleted so that the rows can only come back from the server's
        // archive.
        app.getContentResolver().delete(IMProvider.MESSAGES_URI, null, null);
        assertEquals(0, send(IM + "QUERY_ARCHIVE"));
        // Each entry pairs text with dir: 1 for the message alice sent, 0 for the one she
        // received.
        Set<String> both = Set.of("to bob" + run + ",1", "to alice" + run + ",0");
        await(() -> both.equals(Set.copyOf(rows("text,dir", "text LIKE '%" + run + "'"))));
    }
}
