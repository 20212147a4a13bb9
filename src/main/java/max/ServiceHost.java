/*
 * Base service that owns a handler thread for its whole lifetime and hands out one shared IM
 * processor, created on first request and dropped on release.
 */
package max;

import android.app.Service;
import android.os.HandlerThread;

/**
 * A service that hosts the IM processing: its handler thread, and the IM processor while one is in use.
 */
public abstract class ServiceHost extends Service {
    public HandlerThread handlerThread;
    public ImProcessor imProcessor;

    @Override
    public void onCreate() {
        super.onCreate();
        // Named after the concrete subclass, and started before any processor can use its looper.
        handlerThread = new HandlerThread(getClass().getSimpleName());
        handlerThread.start();
    }

    public synchronized ImProcessor getImProcessor() {
        if (imProcessor == null) {
            // XmppImProcessor takes the handler thread's looper, so this must only be called after
            // onCreate.
            imProcessor = new XmppImProcessor(this);
        }
        return imProcessor;
    }

    public synchronized void releaseImProcessor() {
        // The next getImProcessor builds a new one.
        imProcessor = null;
    }

    @Override
    public void onDestroy() {
        // quitSafely runs the messages already due, then stops.
        handlerThread.quitSafely();
        super.onDestroy();
    }
}
