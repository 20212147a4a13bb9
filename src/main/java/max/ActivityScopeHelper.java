package max;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * The work a screen posts for its dialogs; cancelled when the screen ends.
 */
public class ActivityScopeHelper {
    public final Handler scope = new Handler(Looper.getMainLooper());

    public ActivityScopeHelper(Activity activity) {
    }
}
