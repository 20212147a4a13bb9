/*
 * Allows a call whenever the active network is Wi-Fi; otherwise it defers to the current policy's
 * cellular flag.
 */
package max;

/** Whether a call may go ahead on the network there is: on Wi-Fi, or on cellular when allowed. */
public class CellularStatus {
    public boolean isCellularAllowed() {
        NetworkPolicy.Status status = NetworkPolicy.current;
        return status.active().isWifi() || status.cellularAllowed();
    }
}
