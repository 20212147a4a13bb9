/*
 * Shows a single ongoing-call notification for a list of calls. show picks the call to name,
 * builds an intent to that call's answer screen or in-call screen, and posts it under one fixed
 * id. Every show therefore replaces the previous notification, and clear removes it. The
 * notification channel is created once, at construction, if it does not exist yet.
 */
package max;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cysadex.call.frontend.InAudioCallActivity;
import com.cysadex.call.frontend.SingleCallAnswerLockScreen;
import com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.R;

import java.util.List;

/**
 * The ongoing-call notification. It names one call (the most recent ringing one, else the one in
 * front) and opens its call screen; for a ringing (unanswered) call it can pop up as a heads-up.
 */
public class CallNotifications {
    public static final int NOTIFICATION_ID = 3001;
    public static final String CHANNEL = "call_channel";

    public final Context context;
    public final NotificationManager manager;
    public Object activeNotification;

    public CallNotifications(Context context) {
        this.context = context;
        manager = context.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(CHANNEL) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                context.getString(R.string.call_channel_name), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    public void show(List<Call> calls, boolean useHeadsUp, int mostRecentRingingCall,
                     boolean considerBackground) {
        // The list must not be empty; without a better match, the first call is shown.
        Call shown = calls.get(0);
        for (Call call : calls) {
            // The most recent ringing call wins outright and ends the search.
            if (call.id == mostRecentRingingCall) {
                shown = call;
                break;
            }
            // With considerBackground, the first foreground call replaces a background pick, and
            // later foreground calls do not replace it. For calls A (HELD_VOIP), B (ACTIVE) and C
            // (HELD_USER) with no ringing match, A is picked first, then B, and C leaves B in
            // place.
            if (considerBackground && call.callState.foreground && !shown.callState.foreground) {
                shown = call;
            }
        }
        boolean ringing = shown.isUnanswered();
        Intent open = new Intent(context, ringing ? SingleCallAnswerLockScreen.class : InAudioCallActivity.class)
            .putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.CALL_ID", shown.id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Using the call id as request code keeps one pending intent per call, and
        // FLAG_UPDATE_CURRENT refreshes its extras; the immutable flag is required for pending
        // intents on recent Android versions.
        PendingIntent pending = PendingIntent.getActivity(context, shown.id, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle(context.getString(ringing ? R.string.call_notification_incoming
                                               : R.string.call_notification_ongoing))
            .setContentText(shown.remoteUri)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(pending);
        // Only an unanswered call, with heads-up allowed, gets the full-screen intent that can pop
        // up over other apps.
        if (useHeadsUp && ringing) {
            builder.setFullScreenIntent(pending, true);
        }
        Notification notification = builder.build();
        manager.notify(NOTIFICATION_ID, notification);
        activeNotification = notification;
    }

    public void clear() {
        manager.cancel(NOTIFICATION_ID);
    }
}
