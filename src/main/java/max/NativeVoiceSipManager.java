/*
 * Hands an outgoing call to the device's dialer by starting ACTION_CALL with a tel: uri built from
 * the intent's phone number. It then sends code 0 to any result receiver the intent carries, to
 * report that the call was handed off.
 */
package max;

import android.content.Intent;
import android.net.Uri;
import android.os.ResultReceiver;

/**
 * Used when native voice is on or PJSIP is not available: calls go to the device's own dialer.
 */
public class NativeVoiceSipManager extends PpsSipManager {
    public NativeVoiceSipManager(SipService service) {
        super(service);
    }

    @Override
    public void call(Intent intent) {
        String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        LOG.info("Native call to ", number);
        // NEW_TASK is required because this starts an activity from a service context, not from an
        // activity.
        service.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        ResultReceiver receiver = intent.getParcelableExtra("result_receiver");
        if (receiver != null) {
            receiver.send(0, null);
        }
    }
}
