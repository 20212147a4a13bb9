package max;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.Formatter;

/**
 * Describes the network and sizes for the engine and the user.
 */
public final class NetworkState {
    /** The active network for the engine: "WIFI", "MOBILE" or "NONE". */
    public static String describe(Context context) {
        NetworkInfo info = ServiceLocator.get(ConnectivityMonitor.class).getActiveNetworkInfo();
        return info == null || !info.isConnected() ? "NONE"
                : info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }

    public static String formatSize(Context context, long size) {
        return Formatter.formatShortFileSize(context, size);
    }
}
