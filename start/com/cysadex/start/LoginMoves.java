/*
 * Runs the start command's login-screen moves under Robolectric. Each line's first word picks a
 * case in command, which can open a screen, fake a sign-in, change preferences, settings or
 * stores, send call, meeting and registration events, move the clock or work a dialog. The open
 * screen, the meeting SDK object, the dialog host and the last dialog live in static fields that
 * carry over from one line to the next. Every handled move settles the app and then calls after(),
 * which prints the SDK's new calls and a one-line state summary whenever that summary changes.
 */
package com.cysadex.start;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cysadex.call.CallStatus;
import com.cysadex.cdap.frontend.ServiceProviderSelectionActivity;
import com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.R;
import com.cysadex.global.App;
import com.cysadex.global.frontend.LandingPageActivity;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.host.Host;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.login.frontend.FindLoginDetailsActivity;
import com.cysadex.login.frontend.StartLoginActivity;
import com.cysadex.meeting.MeetingSdkStandIn;
import com.cysadex.qrscanner.frontend.ScannerActivity;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import max.AccountInterfaceImpl;
import max.AppSettings;
import max.CannotAddContactsDialog;
import max.Injector;
import max.KeyedStore;
import max.MailboxSource;
import max.MeetingSdk;
import max.MeetingStatus;
import max.Prefs;
import max.ReauthenticationStore;
import max.SecureStore;
import max.ServiceLocator;
import max.SipRegistration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command's moves for the login screens, the call-pull notification and the
 * cannot-add-contacts dialog: Start hands it each line it does not know itself (see README).
 */
final class LoginMoves {
    static final String P = Start.PREFIX;
    /**
     * The screen names that open accepts, each mapped to the activity it builds.
     */
    static final Map<String, Class<? extends StartLoginActivity>> SCREENS = Map.of("splash", SplashScreenActivity.class,
            "landing", LandingPageActivity.class, "find", FindLoginDetailsActivity.class,
            "scanner", ScannerActivity.class, "provider", ServiceProviderSelectionActivity.class);
    /**
     * The open screen's controller and activity. open stops the previous screen before replacing
     * it, and after() reports on screen.
     */
    static ActivityController<? extends StartLoginActivity> controller;
    static StartLoginActivity screen;
    /**
     * Set by meetingsdk; sdkCalls counts how many of its recorded calls after() has already
     * printed.
     */
    static MeetingSdkStandIn sdk;
    static int sdkCalls;
    /**
     * host is built on the first dialog move and reused after that; dialog keeps the last dialog
     * shown, which is the one dialog ok clicks.
     */
    static FragmentActivity host;
    static CannotAddContactsDialog dialog;

    /** The screen's fragment that opened the dialog. */
    public static class Target extends Fragment implements CannotAddContactsDialog.ContactsConfirmListener {
        @Override
        public void onContactsConfirmed(CannotAddContactsDialog dialog, List<IMRecipient> buddies) {
            // Prints a single line listing each confirmed address, such as "contacts confirmed: a
            // b".
            StringBuilder line = new StringBuilder("contacts confirmed:");
            for (IMRecipient recipient : buddies) {
                line.append(' ').append(recipient.address);
            }
            Start.say(line.toString());
        }
    }

    static boolean command(String[] w, Intent intent) {
        // The second word, or "" for one-word moves; cases that need a third word read w[2]
        // directly.
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "open": // open splash|landing|find|scanner|provider [extras]: as the app starts it
                // A screen that is still alive is paused and stopped, as when another activity
                // covers it; a finishing screen is left alone.
                if (controller != null && !screen.isFinishing()) {
                    controller.pause().stop(); // the new screen covers it
                }
                // The line's intent carries the extras. Its action is cleared and its class set so
                // that it starts the chosen screen, and setup() takes that screen to resumed.
                controller = Robolectric.buildActivity(SCREENS.get(arg), intent.setAction(null)
                        .setClass(Host.app(), SCREENS.get(arg))).setup();
                screen = controller.get();
                break;
            case "signin": // signin NUMBER: the sign-in behind the account host; signin cancel|fail
                if (arg.equals("cancel") || arg.equals("fail")) {
                    // Every method of the proxied future throws this exception. getResult declares
                    // both exception types, so the screen receives them unwrapped.
                    Exception e = arg.equals("cancel") ? new OperationCanceledException() : new AuthenticatorException();
                    screen.run((AccountManagerFuture<Bundle>) Proxy.newProxyInstance(LoginMoves.class.getClassLoader(),
                            new Class<?>[] {AccountManagerFuture.class}, (p, m, a) -> {
                                throw e;
                            }));
                    break;
                }
                ContentValues values = new ContentValues();
                values.put("number", arg);
                // The mailbox row is stored before the account appears; insert returns the new row
                // id, or -1 on failure, and that value is printed.
                Start.say("mailbox " + ((AccountInterfaceImpl) Host.service.accountInterface).database
                        .getWritableDatabase().insert("mailboxes", null, values) + " stored for " + arg);
                // The account type's authenticator is registered before an account of that type is
                // added.
                shadowOf(AccountManager.get(Host.app())).addAuthenticator(Prefs.ACCOUNT_TYPE);
                shadowOf(AccountManager.get(Host.app())).addAccount(new Account(arg, Prefs.ACCOUNT_TYPE));
                break;
            case "pref": // pref KEY true|false|TEXT|-  ('@' is the app's prefix)
                // '@' stands for the app's prefix, so "pref @UseDevCdap true" stores true under P
                // + "UseDevCdap". Every pref move needs a third word.
                String key = arg.replace("@", P);
                if (w[2].equals("-")) {
                    Prefs.remove(key);
                } else if (w[2].equals("true") || w[2].equals("false")) {
                    Prefs.putBoolean(key, Boolean.parseBoolean(w[2]));
                } else {
                    Prefs.putString(key, w[2]);
                }
                break;
            case "secure": // secure KEY TEXT
                // commit applies the edit before returning, so the next line sees the value.
                SecureStore.preferences().edit().putString(arg.replace("@", P), w[2]).commit();
                break;
            case "setting": // setting cdap|vowifi|extracalls true|false
                AppSettings settings = Injector.get(AppSettings.class);
                // Any key other than extracalls or cdap sets voWifiClient. extracalls changes the
                // active account's settings, so it needs a logged-in account.
                if (arg.equals("extracalls")) {
                    App.activeAccount.settings().allowsExtraCalls = Boolean.parseBoolean(w[2]);
                } else if (arg.equals("cdap")) {
                    settings.cdapEnabled = Boolean.parseBoolean(w[2]);
                } else {
                    settings.voWifiClient = Boolean.parseBoolean(w[2]);
                }
                break;
            case "reauth": // reauth MAILBOX_ID: the mailbox's user must log in again
                Injector.get(ReauthenticationStore.class).entries.add(new KeyedStore.Entry(Long.parseLong(arg)));
                break;
            case "meetingsdk": // the meeting SDK's stand-in becomes available
                // Registered with the ServiceLocator and kept in sdk so that after() can print
                // what it is asked.
                ServiceLocator.put(MeetingSdk.class, sdk = new MeetingSdkStandIn());
                break;
            case "meeting": // meeting IDLE|CONNECTING|INMEETING|DISCONNECTING|FAILED [ID]: the SDK reports
                // The state word completes the enum name: "meeting INMEETING 42" sends
                // MEETING_STATUS_INMEETING with meeting id "42", and without a third word the id
                // is null.
                Host.app().sendBroadcast(new Intent(P + "meeting.action.MEETING_STATE_CHANGE")
                        .putExtra("meeting state", MeetingStatus.valueOf("MEETING_STATUS_" + arg))
                        .putExtra("meeting id", w.length > 2 ? w[2] : null));
                break;
            case "callstatus": // callstatus [CALL_ID:NUMBER ...]: the calls on the user's other devices
                List<Parcelable> statuses = new ArrayList<>();
                // Each word is CALL_ID:NUMBER, so "c1:5551234" becomes CallStatus("c1",
                // "5551234"); with no words an empty array is sent.
                for (String s : Arrays.copyOfRange(w, 1, w.length)) {
                    statuses.add(new CallStatus(s.split(":")[0], s.split(":")[1]));
                }
                Host.send(new Intent(P + "action.CALL_STATUS").putExtra(P + "CallStatus", statuses.toArray(new Parcelable[0])));
                break;
            case "registration": // registration ACTIVE|FAILED|NONE, as the SIP manager reports it
                // Calls the notifier directly, as the SIP manager does, without any intent.
                Host.service.callStateNotifier.onRegistrationStateChanged(SipRegistration.RegistrationState.valueOf(arg));
                break;
            case "softphone": // softphone STATE: a softphone call state change, as the SIP manager reports it
                Host.service.callStateNotifier.onSoftphoneCallStateChanged(Integer.parseInt(arg));
                break;
            case "mailboxerrors": // mailboxerrors true|false: the Exchange mailbox's sync state
                ServiceLocator.get(MailboxSource.class).state = new MailboxSource.MailboxSourceError(Boolean.parseBoolean(arg));
                break;
            case "later": // later SECONDS: the app's clock moves on
                // Seconds become milliseconds (1.5 gives 1500), and main-looper tasks due within
                // that time run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(arg) * 1000)));
                break;
            case "about": // the About item of the screen's menu
                shadowOf(screen).clickMenuItem(R.id.prelogin_menu_about);
                break;
            case "dialog": // dialog chat|meeting OFFLINE,... ONLINE,...; dialog ok
                // dialog ok clicks the positive button of the last dialog shown, so it needs an
                // earlier dialog move.
                if (arg.equals("ok")) {
                    ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    break;
                }
                // The fourth word is optional; a missing online list becomes "", which gives no
                // recipients.
                dialog(arg.equals("meeting"), w[2], w.length > 3 ? w[3] : "");
                break;
            default:
                // Unknown words return false, and nothing is settled or reported.
                return false;
        }
        // Every handled move, including signin cancel and dialog ok, lets the app settle before
        // the state is checked.
        Host.settle();
        after();
        return true;
    }

    /** What the meeting SDK was asked, then the stores and the screen; after each move. */
    static String lastState;

    static void after() {
        if (sdk != null) {
            // Prints only the calls recorded since the last move, moving sdkCalls past them.
            for (; sdkCalls < sdk.calls.size(); sdkCalls++) {
                Start.say("meeting sdk: " + sdk.calls.get(sdkCalls));
            }
        }
        // Sums up the active and current mailbox, any pending account add, the screen with its
        // please-wait dialog and link, and UseDevCdap. The pending add is read through reflection
        // from a static field of ShadowAccountManager.
        String state = "state: logged in " + (App.activeAccount != null ? "to mailbox " + App.activeAccount.mailboxId : "no")
                + ", current mailbox " + ((AccountInterfaceImpl) Host.service.accountInterface).getCurrentMailbox()
                + (ReflectionHelpers.getStaticField(ShadowAccountManager.class, "pendingAddFuture") != null
                        ? ", account host adding an account" : "")
                + ", screen " + (screen == null ? "-" : screen.getClass().getSimpleName() + (screen.isFinishing() ? " finished" : "")
                + (shadowOf(screen).getDialogById(20) != null ? " with please-wait" : "")
                + (screen.cdapId != null ? ", link " + screen.cdapId + " " + screen.subscriber : ""))
                + ", UseDevCdap " + Prefs.getBoolean(P + "UseDevCdap", false);
        // Printed when it changes.
        if (!state.equals(lastState)) {
            Start.say(lastState = state);
        }
    }

    static void dialog(boolean forMeeting, String offline, String online) {
        // The first dialog move builds the host activity and adds a Target fragment under the tag
        // "target".
        if (host == null) {
            host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            host.getSupportFragmentManager().beginTransaction().add(new Target(), "target").commitNow();
        }
        Bundle args = new Bundle();
        args.putParcelableArrayList(CannotAddContactsDialog.EXTRA_OFFLINE_CONTACTS, recipients(offline));
        args.putParcelableArrayList(CannotAddContactsDialog.EXTRA_ONLINE_CONTACTS, recipients(online));
        args.putBoolean("forMeeting", forMeeting);
        CannotAddContactsDialog shown = new CannotAddContactsDialog();
        shown.setArguments(args);
        // Target is the listener that prints the confirmed contacts.
        shown.setTargetFragment(host.getSupportFragmentManager().findFragmentByTag("target"), 0);
        shown.show(host.getSupportFragmentManager(), forMeeting ? "meeting" : "chat");
        // show commits its fragment transaction asynchronously; idling the main looper runs it, so
        // isAdded and the dialog's views can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        if (!shown.isAdded()) {
            Start.say("dialog not shown: one is already open under that tag");
            return;
        }
        // Only a dialog that was actually added replaces the one that dialog ok clicks.
        dialog = shown;
        ListView list = dialog.getDialog().findViewById(R.id.list);
        Start.say("dialog: " + shadowOf(dialog.getDialog()).getTitle() + " / "
                + ((TextView) dialog.getDialog().findViewById(R.id.firstPara)).getText());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through the adapter with no recycled view, and its text is read
            // from R.id.txt.
            Start.say("dialog row: " + ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt)).getText());
        }
    }

    static ArrayList<IMRecipient> recipients(String addresses) {
        ArrayList<IMRecipient> list = new ArrayList<>();
        // Empty pieces are skipped: "" gives an empty list, and "a,,b" gives a and b.
        for (String address : addresses.split(",")) {
            if (!address.isEmpty()) {
                list.add(new IMRecipient(address));
            }
        }
        return list;
    }
}
