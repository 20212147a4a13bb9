/*
 * Runs when the longstop delay ends without a call end. It clears the notifier's voicemail-call
 * flag and its longstopHandler reference before calling updateNotification, so the refresh sees
 * the call as ended.
 */
package max;

/**
 * Ends the voicemail-call state of the notifier when no call end came within the longstop.
 */
public final class LongstopRunnable implements Runnable {
    public final CallStateNotifier notifier;

    public LongstopRunnable(CallStateNotifier notifier) {
        this.notifier = notifier;
    }

    @Override
    public void run() {
        CallStateNotifier.LOG.debug("Longstop expired");
        notifier.inVoicemailCall = false;
        notifier.longstopHandler = null;
        notifier.updateNotification();
    }
}
