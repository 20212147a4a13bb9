package max;

import android.os.Handler;

import java.util.concurrent.CancellationException;

public final class ScopeUtils {
    /**
     * Drops all the work still pending in the scope.
     */
    public static void cancel(Handler scope, CancellationException cause, int flags) {
        scope.removeCallbacksAndMessages(null);
    }
}
