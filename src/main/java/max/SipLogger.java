/*
 * Formats each SIP message that the native stack sends or receives into one debug log entry,
 * through a single process-wide instance.
 */
package max;

import android.content.Context;

/**
 * Logs the SIP messages the native stack sends and receives.
 */
public final class SipLogger {
    private static SipLogger instance;
    private final Logger log = new Logger(SipLogger.class);

    private SipLogger() {}

    public static synchronized SipLogger getInstance(Context context) {
        // Created lazily on the first call; synchronized so that concurrent first calls share one
        // instance.
        return instance != null ? instance : (instance = new SipLogger());
    }

    public void log(boolean incoming, String localAddress, short localPort, String remoteAddress,
                    short remotePort, String transport, String message) {
        log.debug(incoming ? "RX " : "TX ", transport, " ", localAddress, ":", localPort,
                incoming ? " <- " : " -> ", remoteAddress, ":", remotePort, "\n", message);
    }
}
