/*
 * Reads and writes the app's default shared preferences, fetched from App.instance on every call.
 * Writes use apply, which updates the in-memory values at once and saves them to disk in the
 * background, so a read right after a put sees the new value.
 */
package max;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cysadex.global.App;

/**
 * The app's default shared preferences.
 */
public class PreferenceStore {
    public static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.instance);
    }

    public static String getString(String key) {
        // A missing key gives null.
        return getString(key, null);
    }

    public static String getString(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public static boolean contains(String key) {
        return preferences().contains(key);
    }

    public static void remove(String key) {
        preferences().edit().remove(key).apply();
    }
}
