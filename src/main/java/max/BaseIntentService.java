/*
 * Adapts the looper handler's intent callback to an onStart method. Subclasses receive each intent
 * and its start id on the given looper, one after another.
 */
package max;

import android.content.Intent;
import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * An intent service run on a given looper: each intent reaches onStart in turn.
 */
public abstract class BaseIntentService extends LooperHandler {
    public BaseIntentService(Looper looper) {
        super(looper);
    }

    public abstract void onStart(@NonNull Intent intent, int startId);

    @Override
    public void handleIntent(@NonNull Intent intent, int startId) {
        onStart(intent, startId);
    }
}
