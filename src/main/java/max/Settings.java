/*
 * Holds the app context and its resources, reports the package version, and logs the brand flags.
 */
package max;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

/**
 * The brand's settings: client type, version, brand resources, multi-call support.
 */
public class Settings {
    private static final Logger LOG = new Logger(Settings.class);

    public final Context context;
    public final Resources resources;
    public boolean rhino;
    public boolean multiCallEnabled;

    public Settings(Context context) {
        this.context = context;
        this.resources = context.getResources();
    }

    public String getVersion() {
        try {
            // versionName may be null; both that case and a missing package give an empty string.
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * rhino and multiCallEnabled start false and are set by callers; this only logs them, so set
     * them first if the log is to match.
     */
    public void init() {
        LOG.info("Branding: version ", getVersion(), " rhino ", rhino, " multi-call ", multiCallEnabled);
    }

    public void onRegistered() {
        // Only logs; no state changes.
        LOG.debug("Registration state reported");
    }
}
