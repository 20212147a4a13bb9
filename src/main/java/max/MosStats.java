/*
 * Collects MOS score strings in one shared instance and logs each one. record is synchronized, so
 * reports from several threads are added one at a time. describeCall builds a label such as "Call
 * 12".
 */
package max;

import java.util.ArrayList;
import java.util.List;

/**
 * The MOS (call quality) scores the native stack reports, kept for the call history.
 */
public final class MosStats {
    public static final MosStats MOS_SCORES = new MosStats();
    private static final Logger LOG = new Logger(MosStats.class);

    public final List<String> records = new ArrayList<>();

    public static String describeCall(String callId) {
        return "Call " + callId;
    }

    public synchronized void record(String scores) {
        LOG.info("MOS ", scores);
        records.add(scores);
    }
}
