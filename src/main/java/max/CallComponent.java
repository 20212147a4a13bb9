/*
 * Holds the shared call logger and the tag that prefixes call log lines.
 */
package max;

/** The logging scope of calls. */
public class CallComponent {
    public static final String TAG = "Call";
    public final Logger log = new Logger(Call.class);
}
