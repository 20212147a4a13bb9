/*
 * Prefixes each logged line with a fixed tag, joining the given parts through Texts.concat.
 */
package max;

/** Logs call lines through a logger, each line led by a tag. */
public class CallLogger {
    public final Logger log;
    public final String tag;

    public CallLogger(Logger log, String tag) {
        this.log = log;
        this.tag = tag;
    }

    public void info(Object... parts) {
        log.info(tag, ": ", Texts.concat(parts));
    }
}
