/*
 * Shows or hides one notification that lets the user pull a call onto this device, and shows it
 * only while every gating condition holds at once. State comes in through updateCallStatus,
 * onRegistrationStateChanged and onSoftphoneCallStateChanged, and two broadcast receivers
 * registered in the constructor set the voicemail and meeting flags. Every path ends in
 * updateNotification, which re-checks all flags together and then posts or cancels the
 * notification. clear cancels the notification, drops the pending delayed re-check and unregisters
 * both receivers, so afterwards no broadcast changes the flags.
 */
package max;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.cysadex.call.CallStatus;
import com.cysadex.calljump.frontend.CallPullActivity;
import com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.R;
import com.cysadex.pjsip.PJSUA;

import java.io.Serializable;

import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;
import org.koin.core.context.GlobalContext;

import kotlin.jvm.internal.Reflection;

public final class CallStateNotifier implements KoinComponent {
    public static final Logger LOG = new Logger(CallStateNotifier.class);

    public final Context context;
    public final NotificationManager notificationManager;

    /**
     * Set only by a rejecting no-calls broadcast in this class; while true the notification stays
     * hidden.
     */
    public boolean inVoicemailCall;
    /**
     * Holds the one-second delayed re-check posted by onSoftphoneCallStateChanged; it is replaced
     * on each such call, so only the latest re-check is pending.
     */
    public Handler delayHandler;
    /**
     * Created on the first rejecting broadcast; the null check keeps a second longstop timer from
     * being posted while this one exists.
     */
    public Handler longstopHandler;

    /**
     * True only while the SIP registration state is ACTIVE.
     */
    public boolean registered;
    /**
     * True while the last meeting status was in-meeting or connecting.
     */
    public boolean inMeeting;

    /**
     * Latest status built by updateCallStatus; null means there is nothing to pull, and clear
     * resets it to null.
     */
    @Nullable
    public CallStatus callStatus;

    @Nullable
    public ActionReceiver noCallsReceiver;

    @Nullable
    public ContextReceiver meetingStateReceiver;

    public CallStateNotifier(@NonNull Context context) {
        this.context = context;
        // The same manager both posts and cancels, always under the CALL_STATE ordinal as the id.
        notificationManager = ContextCompat.getSystemService(this.context, NotificationManager.class);

        noCallsReceiver = new ActionReceiver("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.NoCallsInProgress") {
            @Override
            public void onReceive(@NonNull Context context, @NonNull Intent intent) {
                // Compares the receiver's inherited action with the intent's action, so other
                // actions delivered here are ignored.
                if (action.equals(intent.getAction())) {
                    boolean rejecting = intent.getBooleanExtra(
                            "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.Rejecting", false);

                    LOG.debug("Received no calls in progress broadcast", rejecting ? " signalling rejected" : "");

                    // A rejecting broadcast marks the call as going to voicemail and starts a
                    // single ten-second longstop timer bound to this notifier.
                    if (rejecting) {
                        inVoicemailCall = true;

                        if (longstopHandler == null) {
                            LOG.debug("Starting longstop timer");
                            longstopHandler = new Handler();
                            longstopHandler.postDelayed(new LongstopRunnable(CallStateNotifier.this), 10000L);
                        }
                    }

                    // Runs for both rejecting and plain no-calls broadcasts, so either one
                    // re-evaluates the notification.
                    updateNotification();
                }
            }
        };
        noCallsReceiver.register();

        meetingStateReceiver = new ContextReceiver(
                "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.meeting.action.MEETING_STATE_CHANGE") {
            @Override
            public void onReceive(@NonNull Context context, @NonNull Intent intent) {
                LOG.debug("Received broadcast, action: ", intent.getAction());

                if ("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.meeting.action.MEETING_STATE_CHANGE"
                        .equals(intent.getAction())) {
                    // The extra is read as Serializable and checked with instanceof, so a missing
                    // or wrongly typed extra becomes null and counts as not in a meeting.
                    Serializable stateExtra = intent.getSerializableExtra("meeting state");
                    MeetingStatus meetingState =
                            stateExtra instanceof MeetingStatus ? (MeetingStatus) stateExtra : null;

                    LOG.debug("Meeting status: " + meetingState);

                    // Example: CONNECTING or INMEETING gives true and the notification is hidden;
                    // any other status, or null, gives false.
                    inMeeting = (meetingState == MeetingStatus.MEETING_STATUS_INMEETING ||
                            meetingState == MeetingStatus.MEETING_STATUS_CONNECTING);

                    updateNotification();
                }
            }
        };
        meetingStateReceiver.register(this.context);
    }

    /**
     * Cancels with the same id that getNotificationType supplies to notify. Resetting registered
     * and callStatus makes any later updateNotification hide rather than show. Removing the
     * delayHandler callbacks stops a pending one-second re-check from posting the notification
     * again after clearing. The receivers are nulled after unregistering, so a second clear skips
     * the unregister calls.
     */
    public void clear() {
        notificationManager.cancel(NotificationId.CALL_STATE.ordinal());
        registered = false;
        callStatus = null;

        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }

        delayHandler = null;

        if (noCallsReceiver != null) {
            noCallsReceiver.unregister();
        }

        noCallsReceiver = null;

        if (meetingStateReceiver != null) {
            meetingStateReceiver.unregister(context);
        }

        meetingStateReceiver = null;
    }

    // Updates the state of the call state notification, based on the current call and registration state
    public synchronized void updateNotification() {
        // The method is synchronized, so receivers, the delayed runnable and direct callers
        // evaluate and post or cancel one at a time. The mailbox state is fetched from the Koin
        // root scope on every call; only an error state whose hasErrors is true counts as a
        // problem.
        MailboxStates.MailboxState mailboxState =
                getKoin().getScopeRegistry().getRootScope()
                        .<MailboxSource>get(Reflection.getOrCreateKotlinClass(MailboxSource.class), null, null).getState();
        boolean haveProblemWithExchange = (mailboxState instanceof MailboxSource.MailboxSourceError)
                && ((MailboxSource.MailboxSourceError) mailboxState).hasErrors();

        // All six conditions must hold: a status exists, no softphone call is active, no voicemail
        // call, not in a meeting, registered, and no mailbox errors. Example: registered with a
        // status but inMeeting true leads to the else branch and the notification is cancelled.
        if ((callStatus != null) && !PJSUA.isActiveCall() && !inVoicemailCall && !inMeeting && registered && !haveProblemWithExchange) {
            LOG.debug("Have single call state, show " + NotificationId.CALL_STATE + " notification");
            showCallStatusNotification(callStatus);
        } else {
            LOG.debug("Hide " + NotificationId.CALL_STATE + " notification. " + "No call state " + (callStatus == null)
                    + ", in call " + PJSUA.isActiveCall() + ", in call with voicemail " + inVoicemailCall
                    + ", in meeting " + inMeeting + ", not registered " + !registered
                    + ", EAS errors " + haveProblemWithExchange);
            notificationManager.cancel(NotificationId.CALL_STATE.ordinal());
        }
    }

    public void updateCallStatus(@NonNull Intent intent) {
        // Replaces the status with whatever CallStatus.fromParcelableArray builds from the
        // intent's array extra, then re-evaluates.
        callStatus = CallStatus.fromParcelableArray(
                intent.getParcelableArrayExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.CallStatus"));
        updateNotification();
    }

    public void onRegistrationStateChanged(@NonNull SipRegistration.RegistrationState registrationState) {
        // Any state other than ACTIVE counts as not registered and hides the notification.
        registered = (registrationState == SipRegistration.RegistrationState.ACTIVE);
        updateNotification();
    }

    /**
     * Builds a notification on "call_channel" whose tap opens CallPullActivity with the given
     * status as an extra.
     */
    public void showCallStatusNotification(CallStatus callStatus) {
        String shortText = context.getString(R.string.dialer_call_jump);
        String title = context.getString(R.string.BRAND_NAME);

        Intent intent = new Intent(context, CallPullActivity.class);
        intent.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.CallStatus", callStatus);
        intent.addFlags(0);

        // Request code 0 with FLAG_UPDATE_CURRENT means a later post reuses the same PendingIntent
        // and replaces its extras with the newest status.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(context, "call_channel")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.notify_icon_call_to_pull)
                .setTicker(shortText)
                .setContentTitle(title)
                .setContentText(shortText)
                .build();

        // Posting under the same id as the cancel calls means a repeat call replaces the shown
        // notification instead of adding another.
        notificationManager.notify(getNotificationType().ordinal(), notification);
    }

    public void onSoftphoneCallStateChanged(int callState) {
        // With a call active the check runs at once and hides the notification. Otherwise it waits
        // one second, and each new state change drops the previous pending check. Example: two
        // changes 300 ms apart give one update one second after the second change.
        if (PJSUA.isActiveCall()) {
            updateNotification();
        } else {
            if (delayHandler != null) {
                delayHandler.removeCallbacksAndMessages(null);
            }

            delayHandler = new Handler();
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateNotification();
                }
            }, 1000L);
        }
    }

    public NotificationId getNotificationType() {
        // Fixed to CALL_STATE, the id that clear and updateNotification cancel.
        return NotificationId.CALL_STATE;
    }

    @Override
    public Koin getKoin() {
        return GlobalContext.INSTANCE.get();
    }
}
