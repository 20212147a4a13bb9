/*
 * Marks in preferences that a login has completed and logs which activity it came from; the flag
 * is only ever set to true here, never cleared.
 */
package max;

import android.app.Activity;

/**
 * Records a completed login, so later start-ups know the user has logged in.
 */
public final class LoginSuccessHandler {
    public static final Logger LOG = new Logger(LoginSuccessHandler.class);

    public static void onLoggedIn(Activity activity) {
        LOG.info("Logged in from ", activity.getClass().getSimpleName());
        Prefs.putBoolean("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.HasLoggedIn", true);
    }
}
