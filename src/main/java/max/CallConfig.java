/*
 * Keeps each incoming call's diversion, keyed by call id, under the object's lock. A later record
 * for the same id replaces the earlier one.
 */
package max;

import java.util.HashMap;
import java.util.Map;

/** Per-call settings the call screens read: the diversion of each incoming call. */
public class CallConfig {
    public static final Logger LOG = new Logger(CallConfig.class);

    public final Map<Integer, DiversionInfo> diversions = new HashMap<>();

    public synchronized void recordDiversion(int callId, DiversionInfo info) {
        LOG.info("call ", callId, " diverted from ", info);
        diversions.put(callId, info);
    }
}
