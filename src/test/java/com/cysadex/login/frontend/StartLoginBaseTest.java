/*
 * Shared setup and helpers for the sign-in screen tests. Before each test it clears the activity
 * tracker and recorded analytics events, starts Host, and keeps the Robolectric shadow of the
 * app's AccountManager. The helpers insert mailbox rows straight into the account database, add
 * accounts the way a finished sign-in would, and launch activities fully set up. They also read
 * back the next started intent, whether an add-account request is pending, and what the
 * StartLoginActivity log tag recorded. Every helper that changes state calls Host.settle()
 * afterwards, so the app's reactions have run before a test asserts.
 */
package com.cysadex.login.frontend;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;


import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.host.Host;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import max.AccountInterfaceImpl;
import max.ActivityTracker;
import max.Analytics;
import max.Prefs;

/** The app with AppService bound, Robolectric's AccountManager as the account host. */
@RunWith(RobolectricTestRunner.class)
public abstract class StartLoginBaseTest {
    /**
     * Prefix shared by the app's intent extras, actions and preference keys; tests append names to
     * it, as in P + "MailboxId".
     */
    static final String P = "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.";
    ShadowAccountManager accounts;

    @Before
    public void setUp() {
        // Static state is reset so one test's last activity or recorded events cannot leak into
        // the next.
        ActivityTracker.lastActivityName = null;
        Analytics.events.clear();
        Host.start();
        accounts = shadowOf(AccountManager.get(Host.app()));
    }

    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 if the insert fails.
     */
    long mailbox(String number) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        return ((AccountInterfaceImpl) Host.service.accountInterface).database.getWritableDatabase()
                .insert("mailboxes", null, values);
    }

    /** What a sign-in behind the account authenticator does: stores the mailbox, adds the account. */
    long signIn(String number) {
        long id = mailbox(number);
        // The authenticator is registered before the account is added; without it the host fails
        // the sign-in, as the failure test relies on.
        accounts.addAuthenticator(Prefs.ACCOUNT_TYPE);
        accounts.addAccount(new Account(number, Prefs.ACCOUNT_TYPE));
        Host.settle();
        return id;
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent.setClass(Host.app(), type)).setup().get();
        Host.settle();
        return activity;
    }

    SplashScreenActivity splash(Intent intent) {
        return start(SplashScreenActivity.class, intent);
    }

    Intent next() {
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    String nextScreen() {
        Intent intent = next();
        // Keeps the simple class name: the greedy ".*\\." strips everything up to the last dot, so
        // "a.b.AboutActivity" becomes "AboutActivity"; null when nothing was started.
        return intent == null ? null : intent.getComponent().getClassName().replaceAll(".*\\.", "");
    }

    static boolean adding() {
        // A non-null pending add future on the shadow means the app asked to add an account and is
        // still waiting for the result.
        return ReflectionHelpers.getStaticField(ShadowAccountManager.class, "pendingAddFuture") != null;
    }

    static boolean logged(String text) {
        return ShadowLog.getLogsForTag("StartLoginActivity").stream().anyMatch(l -> l.msg.contains(text));
    }
}
