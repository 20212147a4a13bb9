/*
 * Names the active network for the engine from ConnectivityMonitor: "NONE" when not connected,
 * "WIFI" for Wi-Fi, and "MOBILE" for any other connected type. This differs from NetworkPolicy,
 * which maps other types to NONE.
 */
package max;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Describes the network for the engine.
 */
public final class NetworkState {
    /** The active network for the engine: "WIFI", "MOBILE" or "NONE". */
    public static String describe(Context context) {
        NetworkInfo info = ServiceLocator.get(ConnectivityMonitor.class).getActiveNetworkInfo();
        return info == null || !info.isConnected() ? "NONE"
                : info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }
}
