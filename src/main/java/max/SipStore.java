/*
 * Checks and reads the SIP login details: the user fields come from the private "sip" preferences,
 * and the password from the CredentialStore found through ServiceLocator.
 */
package max;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.PasswordAuthentication;

/**
 * The SIP login details: uri, cp_username and cp_auth_username in the "sip" preferences, the
 * password in CredentialStore.
 */
public class SipStore {
    public final SharedPreferences preferences;

    public SipStore(Context context) {
        preferences = context.getSharedPreferences("sip", Context.MODE_PRIVATE);
    }

    public boolean hasLoginDetails() {
        // Both uri and cp_username are needed; the password is not checked here, so getCredentials
        // can still return null.
        return preferences.getString("uri", null) != null && preferences.getString("cp_username", null) != null;
    }

    /** The stored user and password, or null when either is missing. */
    public PasswordAuthentication getCredentials() {
        String user = preferences.getString("cp_username", null);
        // The first call creates the CredentialStore if none is registered.
        String password = ServiceLocator.get(CredentialStore.class).getPassword();
        // The password string is turned into a char array for PasswordAuthentication.
        return user != null && password != null ? new PasswordAuthentication(user, password.toCharArray()) : null;
    }
}
