/*
 * Reports the active network type and the user's call setting for each network type. Status reads
 * both afresh on every call, so current holds no cached state.
 */
package max;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cysadex.global.App;

/** Which networks calls may use (user settings) and which one is active now. */
public class NetworkPolicy {
    public static Status current = new Status();

    public enum Network {
        WIFI, CELLULAR, NONE;

        public boolean isWifi() {
            return this == WIFI;
        }

        public boolean isCellular() {
            return this == CELLULAR;
        }
    }

    public static class Status {
        public Network active() {
            NetworkInfo info = App.instance.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return Network.NONE;
            }
            // Only a connected Wi-Fi or mobile network is named; any other type, such as Ethernet,
            // gives NONE, the same as no network.
            return info.getType() == ConnectivityManager.TYPE_WIFI ? Network.WIFI
                : info.getType() == ConnectivityManager.TYPE_MOBILE ? Network.CELLULAR : Network.NONE;
        }

        /**
         * Both settings count as allowed until the user has stored a value.
         */
        public boolean wifiAllowed() {
            return PreferenceStore.getBoolean("wifi_calls_allowed", true);
        }

        public boolean cellularAllowed() {
            return PreferenceStore.getBoolean("cellular_calls_allowed", true);
        }
    }
}
