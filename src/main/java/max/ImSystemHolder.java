/*
 * Returns the IM system the service locator holds under BaseIMSystem's class, typed as ImSystem.
 */
package max;

import com.cysadex.im.BaseIMSystem;

/** Holds the app's one IM system (kept in the service locator). */
public class ImSystemHolder {
    public static ImSystem getImSystem() {
        return ServiceLocator.get(BaseIMSystem.class);
    }
}
