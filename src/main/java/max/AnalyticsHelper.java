package max;

import android.content.Context;
import android.provider.Settings;

/** Common analytics parameters. */
public class AnalyticsHelper {
    public static AnalyticsParams paramsFor(Context context) {
        AnalyticsParams params = new AnalyticsParams();
        params.put("package", context.getPackageName());
        return params;
    }

    // The client id: the device's Android id.
    public static String cid() {
        return Settings.Secure.getString(com.cysadex.global.App.instance.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
