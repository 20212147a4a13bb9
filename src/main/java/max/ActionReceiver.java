/*
 * Base receiver for a single in-process action, registered through LocalBroadcastManager.
 */
package max;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.global.App;

/**
 * Receives one action from the app's local broadcasts while registered.
 */
public abstract class ActionReceiver extends BroadcastReceiver {
    public final String action;

    public ActionReceiver(String action) {
        this.action = action;
    }

    public void register() {
        // App.instance must already be set by App.onCreate. The filter matches only this
        // receiver's action.
        LocalBroadcastManager.getInstance(App.instance).registerReceiver(this, new IntentFilter(action));
    }

    public void unregister() {
        // Must be paired with register before the owner ends, or the manager keeps the receiver.
        LocalBroadcastManager.getInstance(App.instance).unregisterReceiver(this);
    }
}
