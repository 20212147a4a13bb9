package com.cysadex.global;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.R;

import max.MailboxAccountInterface;

/**
 * The application: holds the app context for the helpers and the account that is active now.
 */
public class App extends Application {
    public static App instance;

    /** The mailbox account that is launched, or null while logged out. */
    public static MailboxAccountInterface activeAccount;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                "call_channel", getString(R.string.call_channel_name), NotificationManager.IMPORTANCE_HIGH));
    }
}
