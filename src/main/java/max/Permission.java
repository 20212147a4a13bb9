/*
 * Maps each permission the app checks to its manifest permission string.
 */
package max;

import android.Manifest;

/** The runtime permissions the app asks about. */
public enum Permission {
    MICROPHONE(Manifest.permission.RECORD_AUDIO);

    public final String name;

    Permission(String name) {
        this.name = name;
    }
}
