/*
 * Posts messaging error notifications. show makes sure the channel exists, then posts one with the
 * brand name as title and the given string resource as text. The "im" tag plus the id picks the
 * slot, so a later call with the same pair replaces the earlier notification, and a tap dismisses
 * it.
 */
package max;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.R;

/** Posts the messaging error notifications (tag "im", so their ids do not clash with others). */
public class ErrorNotifier {
    public static final String TAG = "im";
    private static final String CHANNEL = "im errors";

    private final Context context;

    public ErrorNotifier(ServiceHost host) {
        // The host is kept as the Context, so ServiceHost has to be a Context subclass.
        context = host;
    }

    public void show(int messageId, int notificationId) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Runs on every call; creating a channel whose id already exists leaves it as it is, apart
        // from its name.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                context.getString(R.string.im_error_channel), NotificationManager.IMPORTANCE_DEFAULT));
        manager.notify(TAG, notificationId, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(context.getString(R.string.BRAND_NAME))
                .setContentText(context.getString(messageId))
                .setAutoCancel(true)
                .build());
    }
}
