/*
 * Decides whether SMS over SIP may be accepted, from a preference and from the default SMS app
 * setting.
 */
package max;

import android.content.Context;
import android.provider.Telephony;

/**
 * Whether SMS may come in over SIP: the user allows it and this app is the default SMS app.
 */
public final class SmsCapability {
    public static final String PREF = "sms_over_sip";

    public static boolean canReceiveOverSip(Context context) {
        // The preference defaults to true; with no default SMS app the package is null, which
        // never equals ours.
        return PreferenceStore.getBoolean(PREF, true)
                && context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
    }
}
