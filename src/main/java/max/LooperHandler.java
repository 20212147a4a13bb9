/*
 * Wraps each intent in a message on the given looper, with the start id as the message's what and
 * the intent as its obj. The message is delivered to handleIntent on that looper's thread, so
 * intents are handled one after another, in the order handle was called.
 */
package max;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

/**
 * Handles intents one at a time on a looper.
 */
public abstract class LooperHandler extends Handler {
    public LooperHandler(Looper looper) {
        super(looper);
    }

    public abstract void handleIntent(@NonNull Intent intent, int startId);

    public void handle(Intent intent, int startId) {
        sendMessage(obtainMessage(startId, intent));
    }

    @Override
    public void handleMessage(@NonNull Message message) {
        handleIntent((Intent) message.obj, message.what);
    }
}
