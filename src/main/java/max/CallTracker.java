/*
 * Collects one text line per ended call in entries, under the object's lock, and logs each line.
 */
package max;

import java.util.ArrayList;
import java.util.List;

/** The app's call history: one line per ended call, each call at most once. */
public class CallTracker {
    public static final Logger LOG = new Logger(CallTracker.class);

    public final List<String> entries = new ArrayList<>();

    public synchronized void track(String remoteUri, String mediaInfo, String callType, int direction,
                                   int status, boolean alreadyTracked, boolean onlyCall) {
        // Call passes its trackedFlag here and sets it afterwards, so a call reported as ended
        // twice is listed once.
        if (alreadyTracked) {
            return;
        }
        String entry = Texts.concat(remoteUri, " ", callType, "/", mediaInfo, " direction ", direction,
                                    " status ", status, onlyCall ? " (only call)" : "");
        LOG.info("Call log: ", entry);
        entries.add(entry);
    }
}
