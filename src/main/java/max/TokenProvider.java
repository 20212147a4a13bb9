/*
 * Reads the login's stored token from SecureStore; null when none is stored.
 */
package max;

/**
 * The SSO / OAuth token of the user, as the login stored it.
 */
public class TokenProvider {
    public String getToken() {
        return Injector.get(SecureStore.class).getString("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.AuthToken");
    }
}
