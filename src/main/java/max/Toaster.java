/*
 * Shows toasts from any thread by posting each one to a handler on the main looper.
 */
package max;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Shows toasts from any thread, on the main thread. */
public class Toaster {
    public final Context context;
    public final Handler main = new Handler(Looper.getMainLooper());

    public Toaster(Context context) {
        this.context = context;
    }

    public void show(int resId, int duration) {
        // The resource text is resolved on the calling thread, before posting.
        show(context.getText(resId), duration);
    }

    public void show(CharSequence text, int duration) {
        // Always posted, even from the main thread, so the toast appears after the current work.
        main.post(() -> Toast.makeText(context, text, duration).show());
    }
}
