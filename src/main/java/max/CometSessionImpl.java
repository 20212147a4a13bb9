/*
 * Keeps the XMPP connection's session alive. checkSession pings through keepAlive while logged in
 * and otherwise reconnects; polling is always reported as off.
 */
package max;

/**
 * The session of the XMPP connection. It is a kept-open socket, not a polled (BOSH) session, so
 * checking it means pinging the server, or reconnecting when the socket is gone.
 */
public class CometSessionImpl implements CometSession {
    private final XmppImProcessor processor;

    public CometSessionImpl(XmppImProcessor processor) {
        this.processor = processor;
    }

    public boolean isPollingEnabled() {
        return false;
    }

    public void checkSession() {
        if (processor.isLoggedIn()) {
            processor.keepAlive();
        }
        else {
            processor.reconnect(true);
        }
    }
}
