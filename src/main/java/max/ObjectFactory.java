package max;

import android.content.Context;

/** Makes the permission checker that the service locator hands out. */
public class ObjectFactory {
    public static PermissionChecker create(Context context, Object options) {
        return new PermissionChecker(context);
    }
}
