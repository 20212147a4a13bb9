/*
 * Maps the network's ISO country to a dialling code, compared in lower case.
 */
package max;

import android.content.Context;
import android.telephony.TelephonyManager;

/** The dialling code of the network's country, which picks the ringback cadence (1 by default). */
public class CountryCodes {
    public final Context context;

    public CountryCodes(Context context) {
        this.context = context;
    }

    public int countryCode() {
        String iso = context.getSystemService(TelephonyManager.class).getNetworkCountryIso();
        // No network country gives null or an empty string, and so code 1; "GB" is lowered and
        // gives 44.
        switch (iso == null ? "" : iso.toLowerCase()) {
            case "gb": return 44;
            case "ie": return 353;
            case "au": return 61;
            default: return 1;
        }
    }
}
