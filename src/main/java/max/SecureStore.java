/*
 * Reads and removes secrets in a private preferences file of their own, which is opened through
 * the global App instance on every call.
 */
package max;

import android.content.Context;
import android.content.SharedPreferences;

import com.cysadex.global.App;

/**
 * Secrets (passwords, tokens), apart from the ordinary preferences.
 */
public class SecureStore {
    public static SharedPreferences preferences() {
        return App.instance.getSharedPreferences("secure_store", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // An absent key gives null.
        return preferences().getString(key, null);
    }

    public void remove(String key) {
        // apply writes to disk in the background.
        preferences().edit().remove(key).apply();
    }
}
