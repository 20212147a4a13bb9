/*
 * Builds the SIP engine around a dedicated HandlerThread. The constructor starts the thread, adds
 * the account's single registration and creates the intent handler, and handle forwards each
 * intent with its start id to that handler. The manager is set later and may be null until then.
 * destroy tears down the manager before it stops the thread.
 */
package max;

import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The SIP engine: its own thread, the SipIntentHandler that runs the SIP intents on it, the
 * registrations and the SIP manager (created by the handler).
 */
public class SipService extends AppContext {
    public static final Logger LOG = new Logger(SipService.class);

    public final HandlerThread sipThread = new HandlerThread("SipService");
    public final List<SipRegistration> registrations = new ArrayList<>();
    public final SipIntentHandler handler;
    public SipManager sipManager;

    public SipService(Context base) {
        super(base);
        // Started before the handler is built, so from then on getSipLooper returns a live looper
        // rather than null.
        sipThread.start();
        // The account's registration, kept here so it survives a change of SIP manager.
        registrations.add(new SipRegistration());
        handler = new SipIntentHandler(this);
    }

    public SipManager getSipManager() {
        return sipManager;
    }

    public Looper getSipLooper() {
        return sipThread.getLooper();
    }

    public void handle(Intent intent, int startId) {
        handler.handle(intent, startId);
    }

    public void destroy() {
        // With no manager yet, only the thread is stopped.
        if (sipManager != null) {
            sipManager.destroy();
        }
        // quitSafely lets messages that are already due finish first.
        sipThread.quitSafely();
    }
}
