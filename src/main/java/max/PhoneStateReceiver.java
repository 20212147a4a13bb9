/*
 * Reacts to device phone-state broadcasts only while the user is logged in. Each matching intent
 * is forwarded to AppService as a foreground service start. A local broadcast then reports whether
 * the device is off-hook, so the SIP side knows a cellular call is in progress.
 */
package max;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.engine.AppService;

public final class PhoneStateReceiver extends ContextReceiver {
    public static final Logger LOG = new Logger(PhoneStateReceiver.class);

    public PhoneStateReceiver() {
        super(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    }

    @MainThread
    @Override
    public void onReceive(@NonNull Context context, @Nullable Intent intent) {
        LOG.debugDetails("Received broadcast", intent);

        // The login check comes before the action check, so no event of any kind is handled while
        // logged out.
        if (!AccountState.isLoggedIn()) {
            LOG.debug("Ignore device call state event while logged out of the app");
            return;
        }

        // A null intent gives a null action, which never matches, so the body runs only for a real
        // phone-state intent.
        if (action.equals(intent != null ? intent.getAction() : null)) {
            LOG.debug("Device call state: " + intent.getStringExtra(TelephonyManager.EXTRA_STATE)
                    + ", number " + intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));

            // setClass retargets the received intent itself, so the service receives the original
            // extras such as the state and number.
            Intent serviceIntent = intent.setClass(context, AppService.class);
            ContextCompat.startForegroundService(context, serviceIntent);

            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            // Only OFFHOOK counts as in a call; RINGING and IDLE both give false.
            boolean inCall =
                    TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state);

            LOG.debug("Phone State " + state + ", inCall " + inCall);

            // Now pass that update to PJSIP.
            Intent broadcastIntent =
                    new Intent("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.action.CELL_CALL_STATE")
                            .putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.IN_CALL", inCall);

            // Sent through LocalBroadcastManager, so only receivers in this process see it.
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(broadcastIntent);
        }
    }
}
