/*
 * Returns the stored login mode. When no mode is stored it returns "", so both checks below are
 * false and a password login applies.
 */
package max;

/**
 * How the user logs in: "sso", "oauth" or (by default) a password.
 */
public final class LoginMode {
    public static String mode() {
        return Prefs.getString("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.LoginMode", "");
    }

    public static boolean isSsoLogin() {
        return "sso".equals(mode());
    }

    public static boolean isOAuthLogin() {
        return "oauth".equals(mode());
    }
}
