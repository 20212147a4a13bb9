/*
 * Drives the sign-in flow end to end. With no mailbox, the splash asks for a new account, and
 * adding that account through the shadow AccountManager carries the app into the dialer with the
 * new mailbox. Other tests feed results straight to SplashScreenActivity.run and pass a deep
 * link's details into the add-account options. The rest broadcast CDAP completion results and the
 * logged-in event to FindLoginDetailsActivity and ScannerActivity. Each then checks dialogs,
 * titles, analytics events, stored preferences and the next screen.
 */
package com.cysadex.login.frontend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.R;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.host.Host;
import com.cysadex.qrscanner.frontend.ScannerActivity;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import max.AccountState;
import max.Analytics;
import max.CdapResult;
import max.MailboxIds;
import max.Prefs;
import max.SecureStore;

public class StartLoginFlowTest extends StartLoginBaseTest {

    @Test
    public void noMailboxAddsAnAccountWhoseSignInLaunchesIt() {
        SplashScreenActivity splash = splash(new Intent());
        // Before any account exists, the splash both requests an account and finishes itself.
        assertTrue(adding() && splash.isFinishing());

        // signIn inserts the mailbox row before adding the account, so the dialer it launches must
        // carry exactly that row id.
        long id = signIn("1001");
        Intent dialer = next();
        assertTrue(dialer.getComponent().getClassName().endsWith("MakeCallActivity"));
        assertEquals(id, dialer.getLongExtra(P + "MailboxId", 0));
        assertTrue(AccountState.isLoggedIn() && MailboxIds.get() == id);
        assertTrue(Prefs.getBoolean(P + "HasLoggedIn", false));
    }

    @Test
    public void failedAndCancelledSignInsAreReportedApart() {
        SplashScreenActivity splash = splash(new Intent());
        // No authenticator for the account type: the host fails the sign-in.
        accounts.addAccount(new Account("1001", Prefs.ACCOUNT_TYPE));
        Host.settle();
        // The failure path logs only its own message; the cancelled message must not appear yet.
        assertTrue(logged("Login failed") && !logged("Login cancelled"));

        // A dynamic proxy whose every method throws OperationCanceledException, so run() sees a
        // cancelled future when it reads the result; it must log the cancellation and leave the
        // user signed out.
        splash.run((AccountManagerFuture<Bundle>) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AccountManagerFuture.class}, (p, m, a) -> {
                    throw new OperationCanceledException();
                }));
        assertTrue(logged("Login cancelled"));
        assertFalse(AccountState.isLoggedIn());
    }

    @Test
    public void deepLinkDetailsGoToTheSignIn() {
        Prefs.putString(P + "ServiceProviderID", "sp1");
        // The Android_ID carries a "cdapdev_" prefix; the assertions expect it stripped to "abc"
        // and the dev CDAP flag set, with the first analytics event containing "=Not required".
        splash(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://link.example/start?Android_ID=cdapdev_abc&SUBSCRIBER=1001&password=pw")));

        Bundle options = accounts.peekNextAddAccountOptions();
        assertEquals("abc 1001 pw", options.getString("DYNAMIC_LINK_ANDROID_ID_KEY") + " "
                + options.getString("DYNAMIC_LINK_SUBSCRIBER_KEY") + " " + options.getString("DYNAMIC_LINK_PASSWORD_KEY"));
        assertTrue(Prefs.getBoolean(P + "UseDevCdap", false));
        assertTrue(Analytics.events.get(0).contains("=Not required"));
    }

    /**
     * The result travels as a CdapResult ordinal, so reordering that enum's constants changes
     * which outcome each int selects; settling lets the receiver run before asserting.
     */
    void cdap(int result) {
        LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(
                new Intent(P + "CdapRequestComplete").putExtra(P + "CdapResult", result));
        Host.settle();
    }

    @Test
    public void cdapSuccessTakesTheLinkDetailsOnceBrandsAndRoutes() {
        Prefs.putString(P + "dynamicCdapId", "abc");
        Prefs.putString(P + "dynamicSubscriber", "1001");
        SecureStore.preferences().edit().putString(P + "dynamicPassword", "pw").commit();
        Prefs.putString(P + "BrandName", "Acme Voice");
        // The link details are seeded in Prefs and the password in SecureStore before the screen
        // starts, so the success path finds them.
        FindLoginDetailsActivity screen = start(FindLoginDetailsActivity.class, new Intent());
        // The screen opens with its dialog of id 20 showing; a CDAP result must dismiss it.
        assertTrue(shadowOf(screen).getDialogById(20).isShowing());

        cdap(CdapResult.CDAP_SUCCESS.ordinal());
        assertNull(shadowOf(screen).getDialogById(20));
        assertEquals("Acme Voice", screen.getTitle());
        assertTrue(Analytics.events.get(0).contains("=True"));
        // On success the stored details go into the add-account options once and are then removed
        // from both stores.
        assertEquals("pw", accounts.peekNextAddAccountOptions().getString("DYNAMIC_LINK_PASSWORD_KEY"));
        assertFalse(Prefs.contains(P + "dynamicCdapId"));
        assertNull(new SecureStore().getString(P + "dynamicPassword"));
    }

    @Test
    public void cdapHostNotResolvedReachesTheScannerOtherResultsOpenProviderSelection() {
        start(ScannerActivity.class, new Intent());
        // Host-not-resolved only shows a toast and starts nothing, leaving the user on the
        // scanner; any other result opens provider selection and records "=False".
        cdap(CdapResult.CDAP_HOST_NOT_RESOLVED.ordinal());
        assertEquals(Host.app().getString(R.string.cdap_host_not_resolved), ShadowToast.getTextOfLatestToast());
        assertNull(next());

        cdap(CdapResult.CDAP_UNEXPECTED_ERROR.ordinal());
        assertEquals("ServiceProviderSelectionActivity", nextScreen());
        assertTrue(Analytics.events.get(0).contains("=False"));
    }

    @Test
    public void loggedInEndsTheScreenWhileWaitingAndAboutOpens() {
        FindLoginDetailsActivity screen = start(FindLoginDetailsActivity.class, new Intent());
        // The latest dialog is the wait dialog shown on start, and the user must not be able to
        // cancel it.
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(Host.app().getString(R.string.please_wait), shadowOf(wait).getMessage().toString());
        assertFalse(shadowOf(wait).isCancelable());

        shadowOf(screen).clickMenuItem(R.id.prelogin_menu_about);
        assertEquals("AboutActivity", nextScreen());

        // The LOGGED_IN broadcast must finish the screen and record that the user has logged in.
        LocalBroadcastManager.getInstance(Host.app()).sendBroadcast(new Intent(P + "LOGGED_IN"));
        Host.settle();
        assertTrue(screen.isFinishing() && Prefs.getBoolean(P + "HasLoggedIn", false));
    }
}
