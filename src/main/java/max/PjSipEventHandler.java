/*
 * Receives PJSUA events as intents and posts each one to the given handler. The SIP service's
 * handler then processes the event on that looper rather than on the sending thread. Every event
 * is passed with start id 0.
 */
package max;

import android.content.Intent;
import android.os.Handler;

/**
 * Carries PJSUA's events (AppContext.broadcaster) to the SIP engine, on the SIP looper, so they come
 * back through SipIntentHandler to the SIP manager.
 */
public class PjSipEventHandler implements AppContext.Broadcaster {
    public final SipService service;
    public final Handler handler;

    public PjSipEventHandler(SipService service, Handler handler) {
        this.service = service;
        this.handler = handler;
    }

    @Override
    public void send(Intent intent) {
        handler.post(() -> service.handler.handleIntent(intent, 0));
    }
}
