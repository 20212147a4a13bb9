/*
 * Checks that a phone-state broadcast has an effect only while an account is logged in. In that
 * case each state is relayed as a local CELL_CALL_STATE broadcast with an IN_CALL flag, and the
 * service posts a foreground notification.
 */
package max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.global.App;
import com.cysadex.host.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateReceiverTest {
    static final String PJSIP = "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.";

    @Test
    public void relaysPhoneStateToTheServiceAndSipOnlyWhileLoggedIn() {
        Host.start();
        // Collects the IN_CALL flag of each CELL_CALL_STATE local broadcast, in the order they
        // arrive.
        List<Boolean> inCall = new ArrayList<>();
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                inCall.add(intent.getBooleanExtra(PJSIP + "IN_CALL", false));
            }
        }, new IntentFilter(PJSIP + "action.CELL_CALL_STATE"));

        // With no account, an off-hook state must produce no broadcast and no foreground
        // notification.
        App.activeAccount = null;
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertTrue(inCall.isEmpty());
        assertNull(shadowOf(Host.service).getLastForegroundNotification());

        App.activeAccount = new MailboxAccountInterface(1, "1001");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        // OFFHOOK is expected to report being in a call, and RINGING to report not being in one.
        assertEquals(List.of(true, false), inCall);
        assertTrue(shadowOf(Host.service).getLastForegroundNotification() != null);
    }

    void phone(String state) {
        Host.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        // Runs the work the broadcast queued, so the test checks its effects only after they have
        // happened.
        Host.settle();
    }
}
