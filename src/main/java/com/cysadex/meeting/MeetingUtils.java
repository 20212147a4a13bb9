/*
 * Joins a meeting through the MeetingSdk registered in the ServiceLocator, either as the current
 * mailbox's number or as a guest. runWhenReadyToJoin guards the join, and joinMeeting does the
 * join itself.
 */
package com.cysadex.meeting;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import max.AccountInterface;
import max.AccountInterfaceImpl;
import max.ConferenceManager;
import max.Logger;
import max.MeetingSdk;
import max.ServiceLocator;

public final class MeetingUtils {
    public static final Logger LOG = new Logger(MeetingUtils.class);

    public static String getMeetingId(Intent intent) {
        return intent.getStringExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.meeting.MeetingId");
    }

    /**
     * Runs the join once the meeting SDK is there.
     */
    public static void runWhenReadyToJoin(Activity activity, ConferenceManager conferenceManager, Runnable join) {
        // Nothing waits or retries here: if no SDK is registered now, the join is dropped after a
        // warning.
        if (ServiceLocator.find(MeetingSdk.class) == null) {
            LOG.warn("No meeting SDK, cannot join");
        } else {
            join.run();
        }
    }

    /**
     * Joins as the current mailbox's user when its login is valid, else as a guest.
     */
    public static void joinMeeting(Activity activity, Intent intent, boolean hasReauthed,
                                   AccountInterface accountInterface, boolean loadedFromSplashScreen) {
        // The mailbox is looked up only after reauthentication. The cast requires an
        // AccountInterfaceImpl.
        ContentValues mailbox = hasReauthed ? ((AccountInterfaceImpl) accountInterface).getCurrentMailbox() : null;
        String user = mailbox != null ? mailbox.getAsString("number") : null;
        LOG.info("Join meeting ", getMeetingId(intent), " as ", user != null ? user : "guest");
        // The SDK is not null-checked here, so callers go through runWhenReadyToJoin first. A null
        // user joins as a guest.
        ServiceLocator.find(MeetingSdk.class).join(activity, getMeetingId(intent), user);
        // A join started from the splash screen finishes that screen so it does not stay behind
        // the meeting.
        if (loadedFromSplashScreen) {
            activity.finish();
        }
    }
}
