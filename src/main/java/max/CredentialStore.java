/*
 * Stores the password in its own private preferences file, "credentials", apart from other
 * settings. apply writes in the background, and getPassword returns null until a password is set.
 */
package max;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the SIP password, apart from the other login details.
 */
public class CredentialStore {
    private final SharedPreferences preferences;

    public CredentialStore(Context context) {
        preferences = context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    }

    /** A null password removes the stored one. */
    public void setPassword(String password) {
        preferences.edit().putString("password", password).apply();
    }

    public String getPassword() {
        return preferences.getString("password", null);
    }
}
