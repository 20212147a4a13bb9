/*
 * Runs instant messaging over one XMPP connection with Smack. ensureConnected and connect build
 * and sign in the connection on the host's handler thread, and listen then wires Smack's callbacks
 * for chats, subscription requests, file offers and room invitations. Incoming and archived
 * messages go through the inherited store into the IM provider, while file transfers report their
 * end by updating file_transfers rows. connect, disconnect and logout share the connection, the
 * chats and the reconnect task. Every connect runs serially on the one handler thread, so a retry
 * cannot overlap a login.
 */
package max;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.cysadex.im.IMProvider;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.ChatStateManager;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IM over XMPP (Smack 3.2.1): one connection to the server, port and domain of the LOGIN extras,
 * signed in with their user and password. Smack's callbacks come on Smack's threads.
 */
public class XmppImProcessor extends ImProcessor {
    public static final Logger log = new Logger(XmppImProcessor.class);
    /**
     * One namespace string serves both the archive query sent by Archive and the provider
     * registration below, so the two always agree.
     */
    static final String MAM = "urn:xmpp:mam:2";
    /**
     * Wait before the next connect attempt after the server could not be reached, as used by
     * reconnect(false): 10 000 ms.
     */
    public static final long RETRY_MS = 10000;
    // file_transfers.status; SEND_FILE and RESEND_FILE set 0 (sending).
    public static final int FT_SENDING = 0, FT_DONE = 2, FT_FAILED = 3, FT_OFFERED = 4;

    static {
        // Smack's own SOCKS5 proxy would listen on all interfaces; in-band bytestreams need none.
        SmackConfiguration.setLocalSocks5ProxyEnabled(false);
        FileTransferNegotiator.IBB_ONLY = true;
        // Makes Smack parse each result element in this namespace into an ArchivedMessage, which
        // is what Archive's packet filter checks for with instanceof.
        ProviderManager.getInstance().addExtensionProvider("result", MAM, ArchivedMessage.PROVIDER);
    }

    private final Handler handler;
    /**
     * Extras of the current login; null means signed out, which makes ensureConnected answer
     * ERROR_NO_SERVICE and stops onReconnectResult from scheduling more retries.
     */
    public Bundle loginData;
    /**
     * Set by connect only after login succeeds and cleared by disconnect, so isLoggedIn can rely
     * on it.
     */
    public XMPPConnection connection;
    public final GroupChatManager groupChatManager;
    public CometSession cometSession;
    public ChatStateManager chatStateManager;
    public final Contacts roster = new Contacts();
    /** Nicknames of contacts whose adding failed, used when they are added again. */
    public final Map<String, String> pendingNicknames = new ConcurrentHashMap<>();
    public final Archive archive = new Archive();
    public final ErrorNotifier errorNotifier;
    private FileTransferManager fileTransfers;
    /**
     * Open one-to-one chats by bare JID, filled by the chat listener so that sendIm reuses a chat
     * rather than creating a second one; emptied on every disconnect because the chats belong to
     * the old connection.
     */
    private final Map<String, Chat> chats = new ConcurrentHashMap<>();
    /**
     * Kept as one instance so that removeCallbacks in connect, logout and reconnect can cancel a
     * retry that is already queued.
     */
    private final Runnable reconnectTask = () -> ensureConnected(true, this::onReconnectResult);

    public XmppImProcessor(ServiceHost host) {
        super(host);
        // Uses the looper of the host's handler thread, which ServiceHost creates in onCreate, so
        // this processor must be built after that.
        handler = new Handler(host.handlerThread.getLooper());
        groupChatManager = new GroupChatManager(host, this);
        errorNotifier = new ErrorNotifier(host);
    }

    @Override
    public boolean isLoggedIn() {
        return (connection != null) && connection.isAuthenticated();
    }

    @Override
    public void completeLogin(Bundle extras, ResultCallback callback) {
        // Extras count as login details only when they carry "user"; otherwise the stored account
        // is used, and if that is null too the connect attempt ends with ERROR_NO_SERVICE.
        loginData = ((extras != null) && extras.containsKey("user")) ? extras : ImSystemHolder.getImSystem().account;
        ensureConnected(true, callback);
    }

    /** The callback runs later on the host's handler thread, after the action that asked has ended. */
    @Override
    public void ensureConnected(boolean force, ResultCallback callback) {
        // All connect work runs on the one handler thread, so two calls never connect at the same
        // time; a caller that is already logged in gets SUCCESS without any network check.
        handler.post(() -> {
            ImResult result = ImResult.SUCCESS;
            if (!isLoggedIn()) {
                NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
                // With force set, connect is tried whatever the network says. Without it, having
                // no connected active network gives ERROR_UNABLE_TO_CONTACT_SERVER without a try,
                // for example with force false and Wi-Fi off with no mobile data.
                result = (loginData == null) ? ImResult.ERROR_NO_SERVICE
                         : (force || ((network != null) && network.isConnected())) ? connect()
                         : ImResult.ERROR_UNABLE_TO_CONTACT_SERVER;
            }
            callback.onResult(result);
        });
    }

    private ImResult connect() {
        // A queued retry is dropped because this attempt replaces it; onReconnectResult schedules
        // a new one if this attempt fails.
        handler.removeCallbacks(reconnectTask);
        // Any earlier connection is closed and its chats forgotten before a new one is built, so
        // at most one connection exists.
        disconnect();
        // The port may be stored as a string or as a number, so it is read as an Object and parsed
        // from its text: "5223" and 5223 both give 5223, and no port gives 5222.
        Object port = loginData.get("port");
        ConnectionConfiguration config = new ConnectionConfiguration(loginData.getString("server"),
                (port == null) ? 5222 : Integer.parseInt(port.toString()), loginData.getString("domain", "localhost"));
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        // reconnect() does it, with the app's rules.
        config.setReconnectionAllowed(false);
        XMPPConnection c = new XMPPConnection(config);
        try {
            // A server that cannot be reached returns before any login, and onReconnectResult
            // treats only this result as worth retrying.
            c.connect();
        }
        catch (XMPPException e) {
            log.info("Cannot reach the IM server: ", e);
            return ImResult.ERROR_UNABLE_TO_CONTACT_SERVER;
        }
        try {
            // Manual mode leaves incoming subscription requests unanswered, so the presence
            // listener in listen can record them and sendResponse can answer them later.
            c.getRoster().setSubscriptionMode(Roster.SubscriptionMode.manual);
            // User and password come from loginData; the resource defaults to "softphone" when
            // none is given.
            c.login(loginData.getString("user"), loginData.getString("password"),
                    loginData.getString("resource", "softphone"));
        }
        catch (XMPPException | IllegalStateException e) {
            log.info("IM login refused: ", e);
            // The connected but unauthenticated socket is closed, and connection stays null, so
            // isLoggedIn stays false.
            c.disconnect();
            return ImResult.ERROR_BAD_CREDENTIALS;
        }
        // Stored only now, so a half-made connection is never seen by the other methods.
        connection = c;
        listen(c);
        return ImResult.SUCCESS;
    }

    private void listen(XMPPConnection c) {
        // Group chat state is tied to this connection: rooms joined on an earlier connection are
        // dropped.
        groupChatManager.connection = c;
        groupChatManager.conversations.clear();
        chatStateManager = ChatStateManager.getInstance(c);
        cometSession = new CometSessionImpl(this);
        fileTransfers = new FileTransferManager(c);
        // Incoming file offers go to FileReceiver.offer, together with this processor.
        fileTransfers.addFileTransferListener((request) -> FileReceiver.offer(this, request));
        c.getChatManager().addChatListener((chat, local) -> {
            // Each chat, whether started here or by the peer, is recorded by bare JID so that a
            // later getChat finds it; a new chat with the same JID replaces the old entry.
            chats.put(MessageUris.toBareJid(chat.getParticipant()), chat);
            chat.addMessageListener((ch, message) -> {
                // Only messages that have a body and are not error stanzas are stored, so
                // chat-state notifications and errors are dropped.
                if ((message.getBody() != null) && (message.getType() != Message.Type.error)) {
                    String from = MessageUris.toBareJid(message.getFrom());
                    // Stored with direction 0, with the sender's bare JID in both address
                    // arguments and the stanza id as the last argument, the same value that
                    // Archive.store looks up in remote_id.
                    store(from, from, TEXT, 0, message.getBody(), SEND_AS_IM, message.getPacketID());
                }
            });
        });
        // Each subscribe presence puts the sender's bare JID in roster.requests as not yet seen; a
        // repeated request resets it to unseen.
        c.addPacketListener((packet) -> roster.requests.put(MessageUris.toBareJid(packet.getFrom()), false),
                (packet) -> (packet instanceof Presence) && (((Presence) packet).getType() == Presence.Type.subscribe));
        // Every room invitation is joined at once, without asking the user; a failed join is only
        // logged.
        MultiUserChat.addInvitationListener(c, (conn, room, inviter, reason, password, message) -> {
            try {
                groupChatManager.join(room);
            }
            catch (XMPPException e) {
                log.info("Cannot join ", room, ": ", e);
            }
        });
    }

    private void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
        // Cleared even when there is no connection, so the map is always empty after this.
        chats.clear();
    }

    @Override
    public void logout(boolean userSignOut, boolean removeAccount) {
        // Cancelling the queued retry and clearing loginData both keep a later retry from signing
        // back in.
        handler.removeCallbacks(reconnectTask);
        disconnect();
        loginData = null;
        // A sign-out or an account removal also forgets the stored account, so a completeLogin
        // without "user" extras then finds nothing; a plain logout keeps it for the next login.
        if (userSignOut || removeAccount) {
            ImSystemHolder.getImSystem().account = null;
        }
        if (removeAccount) {
            // Removing the account also deletes transfers through deleteTransfers(null), and
            // deletes from the messages table with no selection.
            deleteTransfers(null);
            resolver().delete(IMProvider.MESSAGES_URI, null, null);
        }
    }

    /** Tries to connect again, now or after RETRY_MS, on the host's handler thread. */
    public void reconnect(boolean now) {
        handler.removeCallbacks(reconnectTask);
        // At most one retry is queued: the old one is removed first, then the task runs at once or
        // after RETRY_MS.
        handler.postDelayed(reconnectTask, now ? 0 : RETRY_MS);
    }

    public void onReconnectResult(ImResult result) {
        log.info("Reconnect: ", result);
        // Only an unreachable server is retried, and only while login details remain; bad
        // credentials or no service end the loop, as does a logout that cleared loginData.
        if ((result == ImResult.ERROR_UNABLE_TO_CONTACT_SERVER) && (loginData != null)) {
            reconnect(false);
        }
    }

    @Override
    public void wake() {
        // A live session just gets a ping; otherwise a forced connect is attempted, and its
        // failure can start the retry loop.
        if (isLoggedIn()) {
            keepAlive();
        }
        else {
            ensureConnected(true, this::onReconnectResult);
        }
    }

    public void keepAlive() {
        if (isLoggedIn()) {
            // No answer is awaited.
            connection.sendPacket(iq(IQ.Type.GET, "<ping xmlns='urn:xmpp:ping'/>"));
        }
    }

    static IQ iq(IQ.Type type, String xml) {
        // An anonymous IQ whose child element is the given XML exactly as passed, so the caller
        // must supply well-formed XML that carries its namespace.
        IQ iq = new IQ() {
            @Override
            public String getChildElementXML() {
                return xml;
            }
        };
        iq.setType(type);
        return iq;
    }

    /** Sends an IQ and waits for its answer; an error answer or none throws. */
    static IQ request(Connection connection, IQ iq) throws XMPPException {
        // The collector is made before the send so that an answer arriving at once is not missed;
        // it matches on the IQ's packet id.
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        connection.sendPacket(iq);
        // nextResult gives null when the reply timeout passes with no answer.
        IQ answer = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        // Cancelling removes the collector from the connection, so it stops gathering packets.
        collector.cancel();
        if ((answer == null) || (answer.getType() == IQ.Type.ERROR)) {
            throw (answer == null) ? new XMPPException("No answer") : new XMPPException(answer.getError());
        }
        return answer;
    }

    @Override
    public void ackRosterRequests() {
        // Marks every pending request as seen but keeps it, so it can still be answered through
        // sendResponse.
        roster.requests.replaceAll((jid, acked) -> true);
    }

    public Chat getChat(String remoteJid) {
        // The JID is reduced to bare form first, so a full JID with a resource finds the same
        // chat.
        return chats.get(MessageUris.toBareJid(remoteJid));
    }

    /** Makes a conversation current (its messages count as seen), added to or replacing the others. */
    public void setChatActive(String conversationId, boolean replace) {
        // Example: with current ["a"], replace false and id "b", the result is ["a","b"]; with
        // replace true it is ["b"]; a null current list counts as empty.
        String[] current = (replace || (currentConversationIds == null)) ? new String[0] : currentConversationIds;
        // A new array is built each time rather than the old one being changed in place.
        String[] ids = Arrays.copyOf(current, current.length + 1);
        ids[current.length] = conversationId;
        currentConversationIds = ids;
    }

    @Override
    String sendIm(String[] remoteJids, String conversationId, String text) throws XMPPException {
        // Fails before any send when signed out.
        if (!isLoggedIn()) {
            throw new XMPPException("Not signed in");
        }
        Message message = null;
        // A group chat sends once to the room and ignores remoteJids; an unknown room id throws.
        if (GroupChatManager.isGroupChat(conversationId)) {
            Conversation c = groupChatManager.conversations.get(conversationId);
            if (c == null) {
                throw new XMPPException("Not in group chat " + conversationId);
            }
            message = c.muc.createMessage();
            message.setBody(text);
            c.muc.sendMessage(message);
        }
        else {
            // One message per recipient, each with its own packet id; an existing chat is reused,
            // otherwise one is created for the bare JID with no listener.
            for (String jid : remoteJids) {
                Chat chat = getChat(jid);
                message = new Message();
                message.setBody(text);
                ((chat != null) ? chat : connection.getChatManager().createChat(MessageUris.toBareJid(jid), null))
                        .sendMessage(message);
            }
        }
        // Returns the packet id of the last message sent; with no recipients outside a group chat
        // it is null.
        return (message != null) ? message.getPacketID() : null;
    }

    // ---- roster ----

    /** Adds a contact and asks for its presence; a missing nickname is taken from pendingNicknames. */
    public ImResult addContact(String remoteJid, String nickname) {
        String jid = MessageUris.toBareJid(remoteJid);
        try {
            // An explicit nickname wins over a remembered one; with neither, the entry gets a null
            // name.
            connection.getRoster().createEntry(jid, (nickname != null) ? nickname : pendingNicknames.get(jid), null);
            // The remembered nickname is dropped only on success, so a failed add keeps it for the
            // next try.
            pendingNicknames.remove(jid);
            return ImResult.SUCCESS;
        }
        catch (XMPPException | RuntimeException e) {
            log.info("Cannot add contact: ", e);
            return ImResult.ERROR_REQUEST_FAILED;
        }
    }

    /** The contact list's requests and changes. */
    public class Contacts {
        /** Subscription requests from others, by bare JID, with whether the user has seen them. */
        public final Map<String, Boolean> requests = new ConcurrentHashMap<>();

        public ImResult removeContact(String remoteJid) {
            // A roster set carrying one item of type remove, sent through request so that the
            // method waits for the server's answer.
            RosterPacket packet = new RosterPacket();
            packet.setType(IQ.Type.SET);
            RosterPacket.Item item = new RosterPacket.Item(MessageUris.toBareJid(remoteJid), null);
            item.setItemType(RosterPacket.ItemType.remove);
            packet.addRosterItem(item);
            try {
                // An error answer or a timeout throws, and becomes ERROR_REQUEST_FAILED.
                request(connection, packet);
                return ImResult.SUCCESS;
            }
            catch (XMPPException | RuntimeException e) {
                log.info("Cannot remove contact: ", e);
                return ImResult.ERROR_REQUEST_FAILED;
            }
        }

        /** Answers a subscription request ("remote jid", "accept"); accepting adds the contact too. */
        public ImResult sendResponse(Bundle extras) {
            String jid = MessageUris.toBareJid(extras.getString("remote jid"));
            boolean accept = extras.getBoolean("accept");
            // Accepting sends subscribed and refusing sends unsubscribed to the requester's bare
            // JID; a missing "accept" extra counts as refusing.
            Presence presence = new Presence(accept ? Presence.Type.subscribed : Presence.Type.unsubscribed);
            presence.setTo(jid);
            connection.sendPacket(presence);
            // The request is removed whether it was accepted or refused.
            requests.remove(jid);
            // When accepting someone who is not yet in the roster, they are added in turn; anyone
            // already present gives SUCCESS without another request.
            return (accept && (connection.getRoster().getEntry(jid) == null)) ? addContact(jid, null) : ImResult.SUCCESS;
        }
    }

    // ---- files ----

    /** Offers a stored file to the peer (the given resource, or where the roster sees it online). */
    public ImResult sendFile(long id, String remoteJid, String path, String fileName, long itemId) {
        // A JID containing "/" already names a resource and is used as it is; a bare JID is
        // resolved through the roster to the resource where it is available, for example bob@host
        // online as bob@host/phone.
        String to = remoteJid.contains("/") ? remoteJid : null;
        if ((to == null) && isLoggedIn()) {
            Presence presence = connection.getRoster().getPresence(remoteJid);
            // An unavailable presence leaves to null, which fails the send below.
            to = presence.isAvailable() ? presence.getFrom() : null;
        }
        try {
            // Being signed out or having no online peer is raised as an IOException, so it takes
            // the same failure path as a missing file.
            if ((to == null) || !isLoggedIn()) {
                throw new IOException("No online peer for " + remoteJid);
            }
            OutgoingFileTransfer transfer = fileTransfers.createOutgoingFileTransfer(to);
            // The stream is not closed here: track closes it after the transfer ends.
            InputStream in = new FileInputStream(path);
            // The description is empty; the size comes from the file on disk.
            transfer.sendStream(in, fileName, new File(path).length(), "");
            // The watcher thread later sets the row to FT_DONE or FT_FAILED; SUCCESS here means
            // only that the offer started, not that the file arrived.
            track(resolver(), transfer, id, in);
            log.debug("Sending file of message ", itemId);
            return ImResult.SUCCESS;
        }
        catch (IOException e) {
            log.info("Cannot send file: ", e);
            // Any failure before the transfer starts marks the row failed at once.
            setFileStatus(resolver(), id, FT_FAILED);
            return ImResult.ERROR_FILE_TRANSFER;
        }
    }

    public static void setFileStatus(ContentResolver resolver, long id, int status) {
        // Updates one row of the file transfer table, addressed by appending the id to its URI.
        ContentValues values = new ContentValues(1);
        values.put("status", status);
        resolver.update(ContentUris.withAppendedId(IMProvider.FILE_TRANSFER_URI, id), values, null, null);
    }

    /** Sets a transfer's status when it ends. */
    static void track(ContentResolver resolver, FileTransfer transfer, long id, AutoCloseable stream) {
        // A thread per transfer polls every 50 ms until Smack reports it done, so the caller is
        // never blocked.
        new Thread(() -> {
            try {
                while (!transfer.isDone()) {
                    Thread.sleep(50);
                }
            }
            catch (InterruptedException e) {
                // An interrupt cancels the transfer, and the status is still written below.
                transfer.cancel();
            }
            // The stream is closed whatever the outcome.
            ProcessCleaner.closeQuietly(stream);
            log.debug("File transfer ", id, ": ", transfer.getStatus());
            // Smack 3.2.1's in-band stream takes the sender's close as an error once the bytes are in.
            boolean done = (transfer.getStatus() == FileTransfer.Status.complete) ||
                           ((transfer.getFileSize() > 0) && (transfer.getAmountWritten() >= transfer.getFileSize()));
            // Example: a 1000-byte file with 1000 bytes written counts as done even when its
            // status is error; a size of 0 counts as done only with status complete.
            setFileStatus(resolver, id, done ? FT_DONE : FT_FAILED);
        }, "file transfer " + id).start();
    }

    // ---- archive ----

    /**
     * The server's message archive (XEP-0313, urn:xmpp:mam:2). Its results carry no sender, which
     * Smack's chat listener cannot take, so they are collected rather than listened to.
     */
    public class Archive {
        /** Asks for the last page; its messages not yet stored are stored as they come, off this thread. */
        public void query() {
            // When signed out, nothing is sent and nothing is stored.
            if (!isLoggedIn()) {
                return;
            }
            // The connection and our own JID are captured now, so the thread keeps working on the
            // connection that sent the query even if a reconnect replaces the field.
            XMPPConnection c = connection;
            String self = MessageUris.toBareJid(c.getUser());
            // The empty before element in the result set management part asks for the last page of
            // the archive.
            IQ query = iq(IQ.Type.SET, "<query xmlns='" + MAM + "'><set xmlns='http://jabber.org/protocol/rsm'>"
                                       + "<before/></set></query>");
            // Collects both the query's answer, matched by packet id, and archived-message
            // stanzas, which carry a result extension and no from.
            PacketCollector results = c.createPacketCollector((p) -> query.getPacketID().equals(p.getPacketID())
                    || ((p.getExtension("result", MAM) instanceof ArchivedMessage) && (p.getFrom() == null)));
            // The collector exists before the send, so no early result is missed.
            c.sendPacket(query);
            new Thread(() -> {
                Packet p;
                // The query's own answer comes after its results.
                while ((p = results.nextResult(SmackConfiguration.getPacketReplyTimeout())) instanceof Message) {
                    store((ArchivedMessage) p.getExtension("result", MAM), self);
                }
                // Cancelling detaches the collector from the connection.
                results.cancel();
            }, "archive").start();
        }

        private void store(ArchivedMessage m, String self) {
            // Messages missing a body, a from or a to are skipped.
            if ((m.body == null) || (m.from == null) || (m.to == null)) {
                return;
            }
            // A message whose id is already stored is skipped, so repeated queries add no
            // duplicates; a failed lookup, giving a null cursor, skips it too. try-with-resources
            // closes the cursor and accepts null.
            try (Cursor known = Queries.query(resolver(), IMProvider.MESSAGES_URI, new String[] {"_id"},
                                              "remote_id = ?", new String[] {m.id}, null)) {
                if ((known == null) || known.moveToFirst()) {
                    return;
                }
            }
            // Direction 1 means sent by this account and 0 means received, and the peer is the
            // other end: a message from me@host to bob@host gives direction 1 and peer bob@host.
            int dir = MessageUris.toBareJid(m.from).equals(self) ? 1 : 0;
            String peer = MessageUris.toBareJid((dir == 1) ? m.to : m.from);
            // The outer store is named explicitly because this inner method of the same name would
            // hide it.
            Uri uri = XmppImProcessor.this.store(peer, peer, TEXT, dir, m.body, SEND_AS_IM, m.id);
            // After the insert, the row gets the archive's timestamp, is marked acked, and gets
            // SENT or RECEIVED as its delivery state to match the direction.
            ContentValues values = new ContentValues(3);
            values.put("date", m.date);
            values.put("acked", 1);
            values.put("delivery_state", (dir == 1) ? SENT : RECEIVED);
            resolver().update(uri, values, null, null);
        }
    }

    /** One archived message of a MAM result: the forwarded stanza's id, from, to, body and time. */
    static class ArchivedMessage implements PacketExtension {
        String id, from, to, body;
        /**
         * Defaults to the parse time when the archived stanza has no delay element.
         */
        long date = System.currentTimeMillis();

        /**
         * Called with the parser on the result start tag; the loop reads until the matching end
         * tag, tracked by depth because inner elements close at deeper levels.
         */
        static final PacketExtensionProvider PROVIDER = (parser) -> {
            ArchivedMessage m = new ArchivedMessage();
            // The result element's id is kept unless the inner message has an id of its own.
            m.id = parser.getAttributeValue("", "id");
            int depth = parser.getDepth();
            for (int e = parser.next(); (e != XmlPullParser.END_TAG) || (parser.getDepth() > depth); e = parser.next()) {
                // Only start tags are examined; text and end tags map to an empty name and are
                // passed over.
                String name = (e == XmlPullParser.START_TAG) ? parser.getName() : "";
                if (name.equals("message")) {
                    String id = parser.getAttributeValue("", "id");
                    m.id = (id != null) ? id : m.id;
                    m.from = parser.getAttributeValue("", "from");
                    m.to = parser.getAttributeValue("", "to");
                }
                else if (name.equals("delay")) {
                    // The delay stamp is parsed as an ISO-8601 instant into epoch milliseconds.
                    m.date = Instant.parse(parser.getAttributeValue("", "stamp")).toEpochMilli();
                }
                else if (name.equals("body")) {
                    // nextText leaves the parser on the body's end tag, which is deeper than the
                    // result, so the loop goes on.
                    m.body = parser.nextText();
                }
            }
            return m;
        };

        @Override
        public String getElementName() {
            return "result";
        }

        @Override
        public String getNamespace() {
            return MAM;
        }

        @Override
        public String toXML() {
            // Only the bare element is written; the fields are not serialized.
            return "<result xmlns='" + MAM + "'/>";
        }
    }

    // ---- group chat ----

    interface RoomWork {
        /**
         * Room work may throw XMPPException; inRoom turns that into a result.
         */
        void run(Conversation c) throws XMPPException;
    }

    private void inRoom(String conversationId, ConversationCallback callback, ImResult result, RoomWork work) {
        // Looked up before the work runs, so a leave that removes the room still reports its id.
        Conversation c = groupChatManager.conversations.get(conversationId);
        // A failure from an earlier step is passed through unchanged and the work is skipped.
        if (result.isSuccess()) {
            try {
                if (c == null) {
                    result = ImResult.ERROR_NO_GROUP_CHAT;
                }
                else {
                    work.run(c);
                }
            }
            catch (XMPPException | IllegalStateException e) {
                log.info("Group chat request failed: ", e);
                result = ImResult.ERROR_REQUEST_FAILED;
            }
        }
        // The callback always runs exactly once, and gets the conversation id only when the room
        // was found.
        callback.onResult(result, (c != null) ? conversationId : null);
    }

    /** Creates a room (join, then the instant-room form) and sets its subject. */
    public void createGroupChat(String subject, ConversationCallback callback, ImResult result) {
        if (!result.isSuccess()) {
            callback.onResult(result, null);
            return;
        }
        String roomId = "chat-" + UUID.randomUUID().toString().substring(0, 8) + "@conference." +
                        loginData.getString("domain", "localhost");
        try {
            // Joining creates the room, and submitting an empty form accepts the server's default
            // configuration so the room opens as an instant room.
            groupChatManager.join(roomId).muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
        }
        catch (XMPPException | IllegalStateException e) {
            log.info("Cannot create group chat: ", e);
            // A failed join or configuration becomes ERROR_NO_GROUP_CHAT, which inRoom then hands
            // to the callback without setting the subject.
            result = ImResult.ERROR_NO_GROUP_CHAT;
        }
        inRoom(roomId, callback, result, (c) -> {
            // A null subject leaves the room's subject as the server set it.
            if (subject != null) {
                c.muc.changeSubject(subject);
            }
        });
    }

    public void setGroupChatSubject(String conversationId, String subject, ConversationCallback callback,
                                    ImResult result) {
        inRoom(conversationId, callback, result, (c) -> c.muc.changeSubject(subject));
    }

    public void inviteParticipants(Conversation conversation, String[] invitees, ConversationCallback callback,
                                   ImResult result) {
        inRoom(conversation.roomId, callback, result, (c) -> {
            for (String invitee : invitees) {
                c.muc.invite(invitee, "");
                // Each invitee is marked invited right after its invitation is sent; a failure
                // stops the loop, so later invitees are not invited.
                groupChatManager.setMemberState(c, invitee, GroupChatManager.MemberState.invited);
            }
        });
    }

    public void leaveGroupChat(String conversationId, ConversationCallback callback, ImResult result) {
        inRoom(conversationId, callback, result, (c) -> {
            // Leaves first and then forgets the room, so a failed leave keeps it in conversations.
            c.muc.leave();
            groupChatManager.conversations.remove(conversationId);
        });
    }
}
