/*
 * Binds a receiver to one action. register filters global broadcasts for that action, exported so
 * that senders in other apps reach it too, and unregister must use the same context.
 */
package max;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

/**
 * Receives one action from global broadcasts while registered with a context.
 */
public abstract class ContextReceiver extends BroadcastReceiver {
    public final String action;

    public ContextReceiver(String action) {
        this.action = action;
    }

    public void register(Context context) {
        ContextCompat.registerReceiver(context, this, new IntentFilter(action), ContextCompat.RECEIVER_EXPORTED);
    }

    public void unregister(Context context) {
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        context.unregisterReceiver(this);
    }
}
