/*
 * Reads the stored brand name from preferences and sets it as the title of the given activity,
 * through one shared instance.
 */
package max;

import android.app.Activity;

/**
 * Applies the branding that CDAP fetched for the service provider.
 */
public final class BrandingManager {
    public static final Logger LOG = new Logger(BrandingManager.class);
    public static final BrandingManager INSTANCE = new BrandingManager();

    public static BrandingManager getInstance() {
        return INSTANCE;
    }

    public void apply(Activity activity) {
        String brand = Prefs.getString("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.BrandName");
        LOG.info("Apply branding ", brand, " to ", activity.getClass().getSimpleName());
        // With no stored brand the title stays as it was; the attempt is logged either way.
        if (brand != null) {
            activity.setTitle(brand);
        }
    }
}
