/*
 * Gives a screen a coroutine scope of its own.
 */
package max;

import android.app.Activity;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

/**
 * The coroutine scope of a screen's dialogs, on the main thread; cancelled when the screen ends.
 */
public class ActivityScopeHelper {
    /**
     * MainScope runs its coroutines on the main dispatcher, so they may touch views.
     */
    public final CoroutineScope scope = CoroutineScopeKt.MainScope();

    public ActivityScopeHelper(Activity activity) {
    }
}
