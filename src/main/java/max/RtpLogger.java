/*
 * Writes one verbose log line per RTP packet, tagged with the media type given at construction.
 */
package max;

/**
 * Logs the RTP packets of one media type.
 */
public class RtpLogger {
    public enum Type { Audio, Video }

    private final Logger log = new Logger(RtpLogger.class);
    public final Type type;

    public RtpLogger(Type type) {
        this.type = type;
    }

    public void logPacket(boolean incoming, int sequence, int timestamp, int size) {
        // Parts in order: type, direction with "seq", sequence, timestamp, size.
        log.verbose(type, incoming ? " in seq " : " out seq ", sequence, " ts ", timestamp, " size ", size);
    }
}
