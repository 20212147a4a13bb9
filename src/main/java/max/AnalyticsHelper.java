/*
 * Builds the parameter map shared by analytics events, starting with the app's package name. Reads
 * the device's Android id as the client id through the application instance's content resolver.
 */
package max;

import android.content.Context;
import android.provider.Settings;

import java.util.HashMap;

/** Common analytics parameters. */
public class AnalyticsHelper {
    public static HashMap<String, Object> paramsFor(Context context) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("package", context.getPackageName());
        return params;
    }

    // The client id: the device's Android id.
    public static String cid() {
        return Settings.Secure.getString(com.cysadex.global.App.instance.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
