/*
 * Owns the call, conference, IM and notifier engines for the whole process. They are built once in
 * onCreate, and the notifier is published in the ServiceLocator. Each start intent is dispatched
 * by action: SIP and IM matching run independently, so one action can reach both, and a few
 * actions get extra handling in the switch. onDestroy tears the engines down before the base
 * class.
 */
package com.cysadex.engine;

import android.app.Notification;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.R;

import max.AccountInterface;
import max.AccountInterfaceImpl;
import max.AppServiceBinder;
import max.CallStateNotifier;
import max.ConferenceManager;
import max.ImIntentService;
import max.Logger;
import max.ServiceHost;
import max.ServiceLocator;
import max.SipService;

/**
 * The app's one service. Screens bind to it; every started intent is routed by its action to the SIP
 * engine, to the IM service, or to both.
 */
public class AppService extends ServiceHost {
    public static final Logger LOG = new Logger(AppService.class);
    public static final String PREFIX = "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.";

    public AccountInterface accountInterface;
    public ConferenceManager conferenceManager;
    public SipService sipService;
    public ImIntentService imIntentService;
    public CallStateNotifier callStateNotifier;

    @Override
    public void onCreate() {
        super.onCreate();
        accountInterface = new AccountInterfaceImpl(this);
        conferenceManager = new ConferenceManager(this);
        sipService = new SipService(this);
        imIntentService = new ImIntentService(this);
        callStateNotifier = new CallStateNotifier(this);
        // Other code finds the notifier through the ServiceLocator, so it is present only after
        // this service has been created.
        ServiceLocator.put(CallStateNotifier.class, callStateNotifier);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AppServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service can be restarted with a null intent. That case, and an intent without
        // an action, only keep the service sticky and are routed nowhere.
        String action = intent == null ? null : intent.getAction();
        LOG.debug("onStartCommand ", action);
        if (action == null) {
            return START_STICKY;
        }
        // These are two separate ifs, not else-if. ACTION_USER_PRESENT and the connectivity change
        // match both tests, so both engines get them.
        if (isSipAction(action)) {
            sipService.handle(intent, startId);
        }
        if (isImAction(action)) {
            imIntentService.handle(intent, startId);
        }
        switch (action) {
            case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                // PhoneStateReceiver starts this as a foreground service.
                Notification notification = new NotificationCompat.Builder(this, "call_channel")
                        .setSmallIcon(R.drawable.notify_icon_call_to_pull)
                        .setContentTitle(getString(R.string.BRAND_NAME))
                        .build();
                // The "call_channel" channel is created in App.onCreate. The notification must be
                // posted soon after a foreground start.
                startForeground(1000, notification);
                break;
            case PREFIX + "action.CALL_STATUS":
                callStateNotifier.updateCallStatus(intent);
                break;
            case PREFIX + "meeting.action.RETURN_TO_MEETING":
                conferenceManager.returnToMeeting();
                break;
        }
        return START_STICKY;
    }

    public static boolean isSipAction(String action) {
        // Whole families of actions match by prefix, such as everything under the package prefix
        // plus "call.action.". The other actions must match exactly.
        return action.startsWith(PREFIX + "call.action.") || action.startsWith(PREFIX + "pjsip.action.")
                || action.equals(PREFIX + "AccRemoved") || action.equals(PREFIX + "TOGGLE_SMS_SIP_CAPABILITY")
                || action.equals(Intent.ACTION_USER_PRESENT) || action.equals("android.net.conn.CONNECTIVITY_CHANGE")
                || action.equals(Intent.ACTION_MEDIA_BUTTON)
                || action.equals("android.provider.action.DEFAULT_SMS_PACKAGE_CHANGED");
    }

    public static boolean isImAction(String action) {
        return action.startsWith("com.example.client.im.action.") || action.equals(Intent.ACTION_USER_PRESENT)
                || action.equals("android.net.conn.CONNECTIVITY_CHANGE")
                || action.equals("android.provider.Telephony.WAP_PUSH_DELIVER")
                || action.equals("android.provider.Telephony.SMS_DELIVER")
                || action.equals("com.klinker.android.messaging.MMS_SENT")
                || action.equals(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE);
    }

    @Override
    public void onDestroy() {
        // The notifier is cleared and the SIP engine destroyed before the base class finishes its
        // own teardown.
        callStateNotifier.clear();
        sipService.destroy();
        super.onDestroy();
    }
}
