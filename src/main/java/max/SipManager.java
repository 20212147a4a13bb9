/*
 * Base for the SIP engine's managers: every action is a method that does nothing here, so a
 * subclass overrides only the actions it supports and the others are quietly ignored. It keeps the
 * owning SipService for subclasses to use. The intents carry the details of each action.
 */
package max;

import android.content.Intent;

/**
 * What the SIP engine does for each action of SipIntentHandler. An action a manager does not
 * support does nothing.
 */
public abstract class SipManager {
    /**
     * Set once at construction; subclasses reach the SIP thread and the registrations through it.
     */
    public final SipService service;

    public SipManager(SipService service) {
        this.service = service;
    }

    public void addRegistration(SipRegistration registration) {}
    public void register(int attempt) {}
    public void unregister(boolean clearPpsData) {}
    public void kickRegister() {}
    public void onRegState(Intent intent) {}
    public void onTransportFailed() {}
    public void onTransportConnected(Intent intent) {}
    public void onConnectivityChange() {}
    public void onUserNotPresent() {}
    public void onAccountRemoved(Intent intent) {}
    public void updateSmsCapability() {}
    public void call(Intent intent) {}
    public void onIncomingCall(Intent intent) {}
    public void onCallState(Intent intent) {}
    public void onMediaState(Intent intent) {}
    public void answerCall(Intent intent) {}
    public void reject(Intent intent) {}
    public void hangup(Intent intent) {}
    public void hangupAllCalls() {}
    public void holdCall(Intent intent) {}
    public void mute(Intent intent) {}
    public void switchCall(Intent intent) {}
    public void backgroundCall(Intent intent) {}
    public void foregroundCall(Intent intent) {}
    public void mergeCalls(Intent intent) {}
    public void attendedTransfer(Intent intent) {}
    public void continuePostDial(Intent intent) {}
    public void resolveCalls(Intent intent) {}
    public void returnToCall(Intent intent) {}
    public void onMediaButton(Intent intent) {}
    /**
     * SipService.destroy calls this before it quits the SIP thread, so a subclass can release what
     * it holds here.
     */
    public void destroy() {}
}
