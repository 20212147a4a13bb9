/*
 * Declares the call events with their reporting rules. CPU_BOUND is the only event broadcast on
 * each hit and ignored for 5000 ms after a network loss. The identity change is the only event
 * that is not persistent.
 */
package max;

import java.io.Serializable;

/**
 * Call level events. A persistent event stays reported until cancelled; a persistentHit event is
 * broadcast when it hits; threshold is the time (ms) after a network loss in which it is ignored.
 */
public enum CallEvent implements Serializable {
    CPU_BOUND(true, true, 5000),
    LOST_3G_CONNECTION(true, false, 0),
    LOST_WIFI_CONNECTION(true, false, 0),
    EXTRA_REMOTE_IDENTITY_CHANGE(false, false, 0);

    public final boolean persistent;
    public final boolean persistentHit;
    public final long threshold;

    CallEvent(boolean persistent, boolean persistentHit, long threshold) {
        this.persistent = persistent;
        this.persistentHit = persistentHit;
        this.threshold = threshold;
    }
}
