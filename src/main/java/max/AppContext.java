/*
 * Wraps the base context and hands out the call machinery. The call engine is fetched on every
 * request, while the toaster, audio state, notifications and call component are each built once,
 * lazily. The listener and broadcaster are public fields that stay null until other code assigns
 * them.
 */
package max;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.cysadex.pjsip.PJSUA;

/**
 * The context the SIP engine and its calls run in: the call engine, the call listener, the
 * broadcaster that carries PJSUA's events back to the engine, and the call helpers (cached).
 */
public class AppContext extends ContextWrapper {
    /** Carries an event intent to the SIP engine's handler. */
    public interface Broadcaster {
        void send(Intent intent);
    }

    /** Set by the SIP manager when it starts PJSUA. */
    public Broadcaster broadcaster;
    public CallListener callListener;
    private Toaster toaster;
    private AudioState audioState;
    private CallNotifications notifications;
    private CallComponent callComponent;

    public AppContext(Context base) {
        super(base);
    }

    public PJSUA callEngine() {
        return PJSUA.getInstance(this);
    }

    public CallListener getCallListener() {
        return callListener;
    }

    /**
     * Unlike the cached helpers, a new logger is built on every call.
     */
    public RtpLogger createRtpLogger(RtpLogger.Type type) {
        return new RtpLogger(type);
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance per AppContext;
     * the other cached helpers follow the same pattern.
     */
    public synchronized Toaster toaster() {
        return toaster != null ? toaster : (toaster = new Toaster(this));
    }

    public synchronized AudioState audioState() {
        return audioState != null ? audioState : (audioState = new AudioState(this));
    }

    public synchronized CallNotifications notifications() {
        return notifications != null ? notifications : (notifications = new CallNotifications(this));
    }

    public synchronized CallComponent callComponent() {
        return callComponent != null ? callComponent : (callComponent = new CallComponent());
    }
}
