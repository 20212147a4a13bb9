/*
 * Answers device questions from system services fetched once at construction: Wi-Fi hardware
 * through the package manager, cellular through the phone type.
 */
package max;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

/** What the device is: its radios, lock screen and screen power. */
public class DeviceState {
    public final Context context;
    public final KeyguardManager keyguardManager;
    public final PowerManager powerManager;

    public DeviceState(Context context) {
        this.context = context;
        keyguardManager = context.getSystemService(KeyguardManager.class);
        powerManager = context.getSystemService(PowerManager.class);
    }

    /** A device with no Wi-Fi: its calls always run over the cellular network. */
    public boolean isMobileOnly() {
        // Decided by the absence of the Wi-Fi system feature.
        return !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI);
    }

    /** A device with no cellular radio (a tablet). */
    public boolean isWifiOnly() {
        // A phone type of none means no cellular radio; any GSM, CDMA or SIP type counts as having
        // one.
        return context.getSystemService(TelephonyManager.class).getPhoneType()
            == TelephonyManager.PHONE_TYPE_NONE;
    }
}
