/*
 * Checks a Permission against the context's runtime grants and gives true only for
 * PERMISSION_GRANTED.
 */
package max;

import android.content.Context;
import android.content.pm.PackageManager;

/** Tells whether the user granted a runtime permission. */
public class PermissionChecker {
    public final Context context;

    public PermissionChecker(Context context) {
        this.context = context;
    }

    public boolean isGranted(Permission permission) {
        return context.checkSelfPermission(permission.name) == PackageManager.PERMISSION_GRANTED;
    }
}
