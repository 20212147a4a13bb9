/*
 * Adds a fixed account type constant to the shared preference store.
 */
package max;

/** The preference store under the name the login screens use, with the account type. */
public class Prefs extends PreferenceStore {
    public static final String ACCOUNT_TYPE = "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837";
}
