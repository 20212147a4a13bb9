/*
 * Checks where the splash screen sends the user before and around sign-in. The order is an
 * explicit mailbox id on the intent, then a forced account request, signup before terms and terms
 * before the mailbox, then the CDAP landing page, meeting joins, the VoWiFi cleanup and
 * reauthentication. Each test seeds mailbox rows, preferences, AppSettings flags, a tracked
 * activity name or a reauthentication entry. It then starts the splash and reads the next started
 * intent, or whether an add-account request is pending.
 */
package com.cysadex.login.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.host.Host;
import com.cysadex.meeting.MeetingSdkStandIn;

import java.util.Arrays;

import org.junit.Test;

import max.AccountInterfaceImpl;
import max.ActivityTracker;
import max.AppSettings;
import max.Injector;
import max.KeyedStore;
import max.MailboxIds;
import max.MeetingSdk;
import max.Prefs;
import max.ReauthenticationStore;
import max.ServiceLocator;

public class StartLoginRoutingTest extends StartLoginBaseTest {

    @Test
    public void mailboxOnTheIntentWinsAndMinusOneCountsAsAbsent() {
        long first = mailbox("1001");
        long second = mailbox("1002");
        // An id of -1 counts as no mailbox, so the splash falls back to a stored one; of the two
        // rows the later insert, second, is picked.
        splash(new Intent().putExtra(P + "MailboxId", -1L));
        assertEquals(second, next().getLongExtra(P + "MailboxId", 0));
        // A real id on the intent wins over the fallback and becomes the current mailbox id.
        SplashScreenActivity splash = splash(new Intent().putExtra(P + "MailboxId", first));
        assertEquals(first, next().getLongExtra(P + "MailboxId", 0));
        assertTrue(splash.isFinishing() && MailboxIds.get() == first);

        // ForceAddAccount requests a new account even though mailboxes exist.
        splash(new Intent().putExtra(P + "ForceAddAccount", true));
        assertTrue(adding());
    }

    @Test
    public void signupComesBeforeTermsAndTermsBeforeTheMailbox() {
        mailbox("1001");
        // With signup needed and terms unaccepted, signup comes first and is marked as the first
        // activity; once signup is cleared, terms follow without the carrier EULA.
        Prefs.putBoolean(P + "SignupNeeded", true);
        Prefs.putBoolean(TermsActivity.ACCEPTED, false);
        splash(new Intent());
        Intent signup = next();
        assertTrue(signup.getComponent().getClassName().endsWith("IncomingOutgoingSignupActivity"));
        assertTrue(signup.getBooleanExtra(P + "IsFirstActivity", false));

        Prefs.putBoolean(P + "SignupNeeded", false);
        splash(new Intent());
        Intent terms = next();
        assertTrue(terms.getComponent().getClassName().endsWith("TermsActivity"));
        assertFalse(terms.getBooleanExtra("ShowCarrierEula", true));
    }

    @Test
    public void cdapLandingOnlyFromTheSplashWithoutAUsableMailbox() {
        // With CDAP enabled and no mailbox, the splash opens the landing page and passes the
        // link's Android ID through.
        Injector.get(AppSettings.class).cdapEnabled = true;
        splash(new Intent().putExtra("DYNAMIC_LINK_ANDROID_ID_KEY", "abc"));
        Intent landing = next();
        assertTrue(landing.getComponent().getClassName().endsWith("LandingPageActivity"));
        assertEquals("abc", landing.getStringExtra("DYNAMIC_LINK_ANDROID_ID_KEY"));

        // When the last tracked activity was FindLoginDetailsActivity, the landing page is skipped
        // and an account is requested instead.
        ActivityTracker.lastActivityName = "FindLoginDetailsActivity";
        splash(new Intent());
        assertTrue(adding());
    }

    @Test
    public void meetingIdJoinsTheMeetingOrReturnsToIt() {
        Injector.get(AppSettings.class).cdapEnabled = true;
        MeetingSdkStandIn sdk = new MeetingSdkStandIn();
        ServiceLocator.put(MeetingSdk.class, sdk);
        mailbox("1001");
        // The first launch joins the meeting as the mailbox's number; the second, already in that
        // meeting, only returns to it, as the recorded SDK calls show.
        Intent meeting = new Intent().putExtra(P + "meeting.MeetingId", "m1");
        assertTrue(splash(meeting).isFinishing());
        assertTrue(Host.service.conferenceManager.isInMeeting("m1"));

        assertTrue(splash(meeting).isFinishing());
        assertEquals(Arrays.asList("join m1 as 1001", "return m1"), sdk.calls);
    }

    @Test
    public void voWifiMailboxWithoutOtpIsDeleted() {
        // On a VoWiFi client a stored mailbox without an OTP is deleted, so no mailbox remains and
        // an account is requested.
        Injector.get(AppSettings.class).voWifiClient = true;
        mailbox("1001");
        splash(new Intent());
        assertNull(((AccountInterfaceImpl) Host.service.accountInterface).getCurrentMailbox());
        assertTrue(adding());
    }

    @Test
    public void reauthenticationConfirmsCredentialsOrAddsAnAccountWhenDataIsGone() {
        // With the authenticator registered, the queued reauthentication entry is consumed, the
        // user is asked to log in again, and the mailbox is launched.
        accounts.addAuthenticator(Prefs.ACCOUNT_TYPE);
        long id = mailbox("1001");
        KeyedStore store = Injector.get(ReauthenticationStore.class);
        store.entries.add(new KeyedStore.Entry(id));
        splash(new Intent());
        assertTrue(logged("Make user login again for account 1001"));
        assertEquals(id, next().getLongExtra(P + "MailboxId", 0));
        assertTrue(store.entries.isEmpty() && MailboxIds.get() == id);

        // With LoginMode "sso" and an id, 99, that matches no mailbox row, the splash requests an
        // account instead.
        Prefs.putString(P + "LoginMode", "sso");
        splash(new Intent().putExtra(P + "MailboxId", 99L));
        assertTrue(adding());
    }
}
