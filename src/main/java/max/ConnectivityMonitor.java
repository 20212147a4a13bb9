/*
 * Wraps ConnectivityManager to report the active network and whether it is connected.
 */
package max;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network connection.
 */
public class ConnectivityMonitor {
    private final ConnectivityManager manager;

    public ConnectivityMonitor(Context context) {
        manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public NetworkInfo getActiveNetworkInfo() {
        return manager.getActiveNetworkInfo();
    }

    public boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // No active network, for example in airplane mode, counts as not connected.
        return info != null && info.isConnected();
    }
}
