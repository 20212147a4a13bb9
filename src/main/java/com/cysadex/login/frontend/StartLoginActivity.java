/*
 * Base screen for the login start flow: it binds the app service, then picks the next screen from
 * the current mailbox, CDAP settings, intent extras and terms or signup state. Dynamic link
 * credentials arrive through onCreate extras, handleDeepLink or, for FindLoginDetailsActivity,
 * stored preferences read when a CDAP result broadcast arrives. A successful CDAP result applies
 * branding and calls bindAppService, whose connection callback sets appServiceBinder and
 * accountInterface before calling routeToNextScreen. Adding or confirming an account goes through
 * AccountManager with this activity as callback, so the outcome returns through run().
 * routeToNextScreen does nothing until accountInterface is set.
 */
package com.cysadex.login.frontend;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.cysadex.cdap.frontend.ServiceProviderSelectionActivity;
import com.cysadex.common.frontend.EnhancedAccountAuthenticatorActivity;
import com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.R;
import com.cysadex.engine.AppService;
import com.cysadex.global.frontend.LandingPageActivity;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.meeting.MeetingUtils;
import com.cysadex.qrscanner.frontend.ScannerActivity;
import com.cysadex.settings.frontend.AboutActivity;

import java.io.IOException;
import java.util.HashMap;

import max.AccountInterface;
import max.AccountInterfaceImpl;
import max.ActionReceiver;
import max.ActivityScopeHelper;
import max.ActivityTracker;
import max.Analytics;
import max.AppServiceBinder;
import max.AppServiceInterface;
import max.AppSettings;
import max.BrandingManager;
import max.CdapResult;
import max.ConferenceManager;
import max.Injector;
import max.KeyedStore;
import max.Logger;
import max.LoginMode;
import max.LoginSuccessHandler;
import max.MailboxConfig;
import max.MailboxLauncher;
import max.Prefs;
import max.ReauthenticationStore;
import max.SecureStore;
import max.TokenProvider;

import kotlinx.coroutines.CoroutineScopeKt;

/**
 * Common base for the screens that start the login flow. This handles the
 * follow on navigation once the app service is bound, or once CDAP has
 * returned the user's details.
 */
public abstract class StartLoginActivity extends EnhancedAccountAuthenticatorActivity
    implements AccountManagerCallback<Bundle> {
  /**
   * Set in onServiceConnected and cleared in onServiceDisconnected; routeToNextScreen does nothing
   * while it is null, and the casts below assume it is an AccountInterfaceImpl.
   */
  public AccountInterface accountInterface;
  /**
   * Together with subscriber and password, filled from intent extras, deep link parameters or a
   * CDAP result; a non-null cdapId decides whether AccountManager calls receive the dynamic link
   * options bundle.
   */
  public String cdapId;
  public String subscriber;
  public String password;

  /**
   * Cast to AppServiceBinder in routeToNextScreen to reach the service's conference manager, so it
   * must be set before a CDAP meeting route is taken.
   */
  public AppServiceInterface appServiceBinder;
  /**
   * Only passed on to MailboxLauncher; this class never assigns it.
   */
  public MailboxConfig mailboxConfig;
  public final AppSettings settings =
      Injector.get(AppSettings.class);

  /**
   * Created in onCreate; its coroutine scope is cancelled in onDestroy.
   */
  public ActivityScopeHelper dialogHelper;

  /**
   * Holds the return value of bindService, so a failed bind leaves it false and no connection
   * callback is expected; it stops a second bind and guards unbind.
   */
  public boolean serviceBound;


  public static final Logger LOG =
      new Logger(StartLoginActivity.class);

  /**
   * Resource provided for binding to app service
   */
  public static final BinderHelper BINDER_HELPER = new BinderHelper();


  public static class BinderHelper {
    /**
     * Turn the binder argument into the usual binder for AppService.
     */
    public AppServiceInterface toAppService(final IBinder binder) {
      // A plain cast, so a binder that does not implement AppServiceInterface throws
      // ClassCastException.
      return (AppServiceInterface) binder;
    }
  }

  /**
   * Represent the launch mode that this activity is currently in
   */
  public enum LaunchMode {
    SPLASHSCREEN,

    LANDING_PAGE,

    CHOOSE_PROVIDER,

    POST_CDAP,

    FIND_LOGIN_DETAILS,

    QR_SCANNER
  }

  /**
   * How this screen was launched.
   */
  public final LaunchMode launchMode;

  /**
   * Registered only by FindLoginDetailsActivity in onStart and unregistered in onStop. A missing
   * result extra defaults to CDAP_UNEXPECTED_ERROR; the ordinal must lie within
   * CdapResult.values().
   */
  public final ActionReceiver cdapResultReceiver =
      new ActionReceiver("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.CdapRequestComplete") {
        @Override
        public void onReceive(final Context context, final Intent intent) {
          int cdapResultCode = intent.getIntExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.CdapResult",
              CdapResult.CDAP_UNEXPECTED_ERROR.ordinal());
          CdapResult cdapResult = CdapResult.values()[cdapResultCode];
          LOG.debug("Received CDAP result: ", cdapResult);

          // Dismisses the non-cancelable progress dialog with id 20 built in onCreateDialog.
          removeDialog(20);
          // The stored credentials are read before the switch, so onCdapRetrieved and the failure
          // log use them, and removed right away so a later result cannot reuse them.
          if (StartLoginActivity.this instanceof FindLoginDetailsActivity) {
            cdapId = Prefs.getString("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.dynamicCdapId");
            subscriber = Prefs.getString("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.dynamicSubscriber");
            password = Injector.get(SecureStore.class).getString("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.dynamicPassword");
            Prefs.remove("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.dynamicCdapId");
            Prefs.remove("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.dynamicSubscriber");
            Injector.get(SecureStore.class).remove("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.dynamicPassword");
          }

          // CDAP_SUCCESS runs onCdapRetrieved and then falls into CDAP_SUCCESS_UNCHANGED, which
          // only logs. CDAP_HOST_NOT_RESOLVED only reaches a ScannerActivity. Every other result
          // reports failed analytics and sends the user to provider selection.
          switch (cdapResult) {
            case CDAP_SUCCESS:
              onCdapRetrieved();
              // fall through
            case CDAP_SUCCESS_UNCHANGED:
              LOG.info("CDAP retrieval successful");
              break;

            case CDAP_HOST_NOT_RESOLVED:
              LOG.info("Cannot resolve host");
              if (StartLoginActivity.this instanceof ScannerActivity) {
                 ScannerActivity scannerActivity = (ScannerActivity) StartLoginActivity.this;
                 scannerActivity.onHostNotResolved();
              }
              break;

            default:
              sendCdapAnalytics("False");
              LOG.info("CDAP retrieval was not successful, reason: " + cdapResult.name() + " CDAP ID = " + cdapId
                    + ", taking user to CDAP selection screen");
              showProviderSelection();

              break;
          }
        }
      };

  /**
   * Listen for the account service coming or going
   */
  public final ServiceConnection appServiceConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName component,
                                       final IBinder binder) {
          LOG.debug("onServiceConnected: ", component, ", ", binder);
          // accountInterface must be set before routeToNextScreen, which returns early while it is
          // null.
          appServiceBinder = BINDER_HELPER.toAppService(binder);
          accountInterface = ((AppServiceBinder) appServiceBinder).service.accountInterface;
          LOG.debug("with accountInterface: ", accountInterface);

          routeToNextScreen();
        }

        @Override
        public void onServiceDisconnected(final ComponentName component) {
          LOG.debug("onServiceDisconnected: ", component);
          // Only accountInterface is cleared; appServiceBinder and serviceBound keep their values.
          accountInterface = null;
        }
      };

  /**
   * Registered in onCreate and unregistered in onDestroy, so a login completed elsewhere also
   * finishes this screen.
   */
  public final ActionReceiver loggedInReceiver =
      new ActionReceiver("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.LOGGED_IN") {
        @Override
        public void onReceive(Context context, Intent intent) {
          LOG.info("Successful log in");
          onLoginSuccess();
        }
      };

  /**
   * The constructor must be passed an argument to say which launch mode we're in.
   */
  public StartLoginActivity(LaunchMode launchMode) {
    // Fixed per subclass; it sets the IsFirstActivity extra in launchActivity and the splash
    // screen rules in routeToNextScreen.
    this.launchMode = launchMode;
  }

  @Override
  public Dialog onCreateDialog(final int id) {
    Dialog dialog;

    // Id 20 is the "please wait" dialog removed by the CDAP receiver; other ids go to the
    // superclass.
    switch (id) {
      case 20:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        dialog = progressDialog;
        break;

      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * Runs on CDAP_SUCCESS: branding is applied before any next screen starts, then bindAppService
   * either binds or, if already bound, routes at once; a ScannerActivity finishes itself after
   * starting this.
   */
  public final void onCdapRetrieved() {
    BrandingManager.getInstance().apply(this);
    sendCdapAnalytics("True");
    bindAppService();
    if (this instanceof ScannerActivity) {
      finish();
    }
  }

  /**
   * Start adding a new Android account. The result comes back to run().
   */
  public void addNewAccount() {
    // This activity is both the launching activity and the callback, so the account screen starts
    // from here and its result comes back through run().
    LOG.info("Add a new account");

    Bundle options = createDynamicLinkBundle();
    AccountManager.get(this).addAccount(Prefs.ACCOUNT_TYPE, Prefs.ACCOUNT_TYPE, null, cdapId == null ? null : options, this, this, null);
  }

  @NonNull
  public final Bundle createDynamicLinkBundle() {
    // Empty when cdapId is null; subscriber and password are copied even if null.
    Bundle dynamicLinkInfo = new Bundle();
    if (cdapId != null) {
      dynamicLinkInfo.putString("DYNAMIC_LINK_ANDROID_ID_KEY", cdapId);
      dynamicLinkInfo.putString("DYNAMIC_LINK_SUBSCRIBER_KEY", subscriber);
      dynamicLinkInfo.putString("DYNAMIC_LINK_PASSWORD_KEY", password);
    }
    return dynamicLinkInfo;
  }

  /**
   * Reached from run() after a successful add or confirm and from loggedInReceiver; it finishes
   * this screen after the handler runs.
   */
  public void onLoginSuccess() {
    LOG.info("Login success");
    LoginSuccessHandler.onLoggedIn(this);
    finish();
  }

  /**
   * Only logs here; cancelled is true only for OperationCanceledException in run().
   */
  public void onLoginResult(boolean cancelled) {
    LOG.debug("Login ", cancelled ? "cancelled" : "failed");
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // The helper and receiver are set up first; dynamic link fields are overwritten only when the
    // android ID extra is present, otherwise they keep earlier values.
    dialogHelper = new ActivityScopeHelper(this);
    loggedInReceiver.register();

    if (getIntent().hasExtra("DYNAMIC_LINK_ANDROID_ID_KEY")) {
      cdapId = getIntent().getStringExtra("DYNAMIC_LINK_ANDROID_ID_KEY");
      subscriber = getIntent().getStringExtra("DYNAMIC_LINK_SUBSCRIBER_KEY");
      password = getIntent().getStringExtra("DYNAMIC_LINK_PASSWORD_KEY");
    }

    super.onCreate(savedInstanceState);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.prelogin_menu, menu);
    return true;
  }

  @Override public boolean onOptionsItemSelected(final MenuItem item) {
    boolean result;
    // The about item opens AboutActivity; other items go to the superclass.
    if (item.getItemId() == R.id.prelogin_menu_about) {
      LOG.userAction("Menu option for about menu pressed");
      startActivity(new Intent(this, AboutActivity.class));
      result = true;
    } else {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override public void onStart() {
    // Only FindLoginDetailsActivity listens for CDAP results, though onStop unregisters for every
    // subclass.
    if (this instanceof FindLoginDetailsActivity) {
      cdapResultReceiver.register();
    }
    // The splash screen is left out, so lastActivityName names the last other login screen, which
    // routeToNextScreen compares with FindLoginDetailsActivity.
    if (!(this instanceof SplashScreenActivity)) {
      ActivityTracker.lastActivityName = this.getClass().getSimpleName();
    }
    super.onStart();
  }

  @Override public void onStop() {
    cdapResultReceiver.unregister();
    super.onStop();
  }

  /**
   * Lifecycle method to clear up our use of the accounts service
   */
  @Override public void onDestroy() {
    loggedInReceiver.unregister();
    // Cancels dialog work tied to this activity; the service is unbound after super.onDestroy.
    CoroutineScopeKt.cancel(dialogHelper.scope, null);
    super.onDestroy();
    unbindAppService();
  }

  /**
   * AccountManager callback for addAccount and confirmCredentials. A result without a MailboxId
   * gives 0, the Bundle default, which is still passed to MailboxLauncher. Cancellation and
   * authenticator or IO failures set success false; only cancellation sets cancelled.
   */
  @Override
  public void run(AccountManagerFuture<Bundle> future) {
    Bundle result;
    boolean success = true;
    boolean cancelled = false;
    try {
      result = future.getResult();
      LOG.debug("AccountManager has returned for ", this, "!");
      long mailboxId = result.getLong("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.MailboxId");
      MailboxLauncher.launch(this, mailboxId, accountInterface, mailboxConfig, null, null);
    } catch (OperationCanceledException ignore) {
      success = false;
      cancelled = true;
      LOG.info("User cancelled login, exiting");
    } catch (AuthenticatorException e) {
      success = false;
      LOG.debug("Failed to login, exiting: ", e);
    } catch (IOException e) {
      success = false;
      LOG.debug("IOException, exiting: ", e);
    }
    if (success) {
      onLoginSuccess();
    } else {
      onLoginResult(cancelled);
    }
  }

  /**
   * Bind to the AppService and hence instantiate the accounts engine of this
   * client. This will result in onServiceConnected eventually being called.
   * If the service is already bound, route straight to the next screen.
   */
  public void bindAppService() {
    // When bound, onServiceConnected will not fire again, so routing is called directly instead.
    if (serviceBound) {
      routeToNextScreen();
    } else {
      LOG.info("Bind to AppService");
      final Intent intent = new Intent(this, AppService.class);
      // BIND_AUTO_CREATE starts the service if needed; the result comes later through
      // appServiceConnection.
      serviceBound = bindService(intent, appServiceConnection, Context.BIND_AUTO_CREATE);
    }
  }

  /**
   * Unbind from the AppService if it is bound
   */
  public void unbindAppService() {
    // Unbinding only when bound avoids unbinding a connection that was never made.
    if (serviceBound) {
      super.unbindService(appServiceConnection);
      serviceBound = false;
    }
  }

  public void launchActivity(Intent intent) {
    LOG.debug("Launch activity: ", intent);
    // IsFirstActivity is true only when launched from the splash screen.
    intent.putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.IsFirstActivity", launchMode == LaunchMode.SPLASHSCREEN);
    startActivity(intent);
  }

  /**
   * Branches are checked in order: meeting join, landing page, signup, terms, then mailbox or
   * account. For example, a splash launch with CDAP on, no mailbox, no meeting id and
   * FindLoginDetailsActivity not last tracked opens the landing page, then the splash screen
   * finishes.
   */
  public final void routeToNextScreen() {
    if (accountInterface != null) {
      ContentValues mailboxData = ((AccountInterfaceImpl) accountInterface).getCurrentMailbox();
      boolean routedOnwards = false;

      boolean haveCurrentAccount = (mailboxData != null);
      // -1 marks "no mailbox" through the later checks.
      long mailboxId = haveCurrentAccount ? mailboxData.getAsLong("_id") : -1L;

      LOG.debug(haveCurrentAccount ? "Has " : "Doesn't have ",
          "current mailbox ", haveCurrentAccount ? mailboxId : "");

      // A VoWifi client that has not completed OTP authentication has to log
      // in again, so its mailbox is deleted.
      if (settings.voWifiClient && haveCurrentAccount) {
        // Without completed OTP the mailbox is deleted and the flags reset, so later branches
        // treat this as a user with no account.
        if (!Prefs.getBoolean("otpAuthComplete", false)) {
          LOG.info("VoWifi client no longer authenticated, deleting mailbox, id = " +
            mailboxId);
          ((AccountInterfaceImpl) accountInterface).deleteMailbox(mailboxId);
          haveCurrentAccount = false;
          mailboxId = -1L;
        }
      }

      // HasLoggedIn defaults to whether a mailbox exists; it also needs a stored provider ID, and
      // is only logged.
      boolean haveProvider = Prefs.getBoolean("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.HasLoggedIn",
        haveCurrentAccount) &&
          Prefs.contains("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.ServiceProviderID");

      LOG.debug(haveProvider ? "Found" : "No", " stored service provider");

      LOG.debug("Not", " using CDAP");

      boolean useCdapLanding = settings.isCdapEnabled();

      // If an intent exists with a meeting id, join meeting
      Intent intent = this.getIntent();
      boolean mailboxIdOnIntent =
        intent.hasExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.MailboxId");



      String meetingIdToJoin = MeetingUtils.getMeetingId(intent);
      // An empty meeting id counts as no meeting.
      boolean meetingIdOnIntent = meetingIdToJoin != null && meetingIdToJoin.length() > 0;

      // If we have a meeting id on the intent and CDAP is enabled route to
      // join meeting
      ConferenceManager conferenceManager;
      // True only with a current mailbox that needs no reauthentication; it is handed to
      // joinMeeting.
      boolean hasReauthed = haveCurrentAccount && !needsReauthentication(mailboxId);
      boolean isFindLoginDetailsActivity = ActivityTracker.lastActivityName != null &&
          ActivityTracker.lastActivityName.equals(FindLoginDetailsActivity.class.getSimpleName());
      // conferenceManager is assigned inside the condition and fetched only when CDAP landing is
      // on; a null manager or no meeting id falls through to the next branch.
      if (useCdapLanding && (conferenceManager = ((AppServiceBinder) appServiceBinder).service.conferenceManager) != null && meetingIdOnIntent) {
        final AccountInterface newAccountEngine = accountInterface;
        final boolean loadedFromSplashScreen = (launchMode == LaunchMode.SPLASHSCREEN);
        // Rejoining the current meeting asks the service to return to it; a splash launch also
        // removes its task, since nothing else is shown.
        if (conferenceManager.isInMeeting(MeetingUtils.getMeetingId(intent))) {
          MeetingUtils.LOG.info("Asked to join a meeting we are already in. Return to it.");
          startService(new Intent(this, AppService.class)
              .setAction("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.meeting.action.RETURN_TO_MEETING"));

          if (loadedFromSplashScreen) {
            finishAndRemoveTask();
          }

        } else {
          // The join is deferred until MeetingUtils reports ready, using the account engine and
          // reauth state captured now.
          MeetingUtils.runWhenReadyToJoin(
            this, conferenceManager, () -> MeetingUtils.joinMeeting(this, intent, hasReauthed, newAccountEngine, loadedFromSplashScreen));
        }

        // Marks the hand-off so the final splash screen finish is skipped.
        routedOnwards = true;
      // On a launch from the splash screen without a usable mailbox, let the
      // user choose between logging in and joining a meeting
      } else if (useCdapLanding && (!haveCurrentAccount || needsReauthentication(mailboxId)) &&
          launchMode == LaunchMode.SPLASHSCREEN && !isFindLoginDetailsActivity) {
        LOG.info("Need to select action - login or join meeting");
        Intent landingIntent = LandingPageActivity.Companion.createIntent(this, cdapId, subscriber, password);
        launchActivity(landingIntent);
      } else {
        // Signup is checked before terms, so both screens are never launched together.
        if (IncomingOutgoingSignupActivity.Companion.isSignupNeeded()) {
          LOG.info("Need incoming/outgoing signup");
          Intent signupIntent = IncomingOutgoingSignupActivity.Companion.createIntent(this, cdapId, subscriber, password);
          signupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          launchActivity(signupIntent);
        } else if (!TermsActivity.needsAgreement()) {
          TermsActivity.recordAgreement();
          if (mailboxIdOnIntent && intent.getLongExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.MailboxId", -1L) != -1L) {
            mailboxId = intent.getLongExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.MailboxId", -1L);
            LOG.debug("Mailbox ID on Intent: ", mailboxId);
            launchMailbox(mailboxId);
          } else if (!haveCurrentAccount) {
            // If there is no mailbox associated with this user we should add an account
            LOG.info("No mailbox, need to add account");
            addNewAccount();
          } else if (intent.getBooleanExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.ForceAddAccount", false)) {
            // A changed CoS forces the user to add the account again
            LOG.info("Add account as CoS has changed");
            addNewAccount();
          } else if (mailboxId != -1L) {
            LOG.info("Already have mailbox - launch it");
            launchMailbox(mailboxId);
          } else {
            LOG.info("Add account as last resort");
            addNewAccount();
          }
        } else {
          // If the user hasn't agreed to the terms and conditions go to the
          // terms and conditions screen
          LOG.info("Need to agree to terms");
          // CLEAR_TOP reuses an existing terms screen in the task rather than stacking another.
          Intent termsIntent = new Intent(this, TermsActivity.class);
          termsIntent.putExtra("ShowCarrierEula", !TermsActivity.needsAgreement());
          termsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          launchActivity(termsIntent);
        }
      }

      // The splash screen finishes unless it handed over to a meeting
      if (launchMode == LaunchMode.SPLASHSCREEN && !routedOnwards) {
        finish();
      }
    }
  }

  /**
   * Parameter names match case-insensitively, and only fields whose parameter is present are
   * replaced; the password is not logged.
   */
  public void handleDeepLink(Uri deepLink) {
    for (String param : deepLink.getQueryParameterNames()) {
      if ("android_id".equalsIgnoreCase(param)) {
        cdapId = deepLink.getQueryParameter(param);
        LOG.info("Deep link CDAP ID = " + cdapId);
      } else if ("subscriber".equalsIgnoreCase(param)) {
        subscriber = deepLink.getQueryParameter(param);
        LOG.info("Deep link subscriber number = " + subscriber);
      } else if ("password".equalsIgnoreCase(param)) {
        password = deepLink.getQueryParameter(param);
      }
    }

    // For example, "cdapdev_abc" becomes "abc" with UseDevCdap true, while "abc" stays as is with
    // UseDevCdap false; startsWith makes indexOf return 0, so the cut is the prefix length.
    if (!TextUtils.isEmpty(cdapId)) {
      String cdapDevPrefix = "cdapdev_";
      boolean useDevCdap = false;
      if (cdapId.startsWith(cdapDevPrefix)) {
        cdapId = cdapId.substring(cdapId.indexOf(cdapDevPrefix) + cdapDevPrefix.length());
        useDevCdap = true;
      }
      Prefs.putBoolean("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.UseDevCdap", useDevCdap);

      // Check what CDAP analytics to report back
      if (Prefs.contains("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.ServiceProviderID")) {
        sendCdapAnalytics("Not required");
      }
    }
  }

  /**
   * Without reauthentication the mailbox opens with the intent's extras and data. Otherwise a
   * missing mailbox record falls back to adding an account, and a found one is logged out and its
   * credentials confirmed for the account named by its number column, with the result returning
   * through run().
   */
  public final void launchMailbox(long mailboxId) {
    if (!needsReauthentication(mailboxId)) {
      MailboxLauncher.launch(this, mailboxId, accountInterface, mailboxConfig, getIntent().getExtras(),
        getIntent().getData());
    } else {
      ContentValues mailboxData = ((AccountInterfaceImpl) accountInterface).database.getMailboxData(mailboxId);
      if (mailboxData == null) {
        LOG.warn("No mailbox data found for mailbox ", mailboxId);
        addNewAccount();
      } else {
        LOG.debug("Force user to login again to mailbox ", mailboxId);
        ((AccountInterfaceImpl) accountInterface).database.logOut(mailboxId);
        String accountName = mailboxData.getAsString("number");
        LOG.debug("Make user login again for account ", accountName);
        Account account = new Account(accountName, Prefs.ACCOUNT_TYPE);
        Bundle options = createDynamicLinkBundle();
        AccountManager.get(this).confirmCredentials(account, cdapId == null ? null : options, this, this, null);
      }
    }
  }

  /**
   * True when SSO or OAuth login has no token, whatever the mailbox, or when the reauthentication
   * store holds an entry for this mailbox id.
   */
  public final boolean needsReauthentication(long mailboxId) {
    final KeyedStore reauthStore =
            Injector.get(ReauthenticationStore.class);
    KeyedStore.Entry reauthEntry = reauthStore.find(reauthStore.entries, mailboxId);
    return (((LoginMode.isSsoLogin() ||
            LoginMode.isOAuthLogin()) && Injector.get(TokenProvider.class).getToken() == null) || reauthEntry != null);
  }

  /**
   * Called with "True", "False" or "Not required"; the attribute key is used exactly as written.
   */
  public static void sendCdapAnalytics(String successfulLogin) {
    HashMap<String, String> attributes = new HashMap<>();
    attributes.put("service provider identified\u2019", successfulLogin);
    Analytics.logEvent("App launched using CDAP login link", attributes, null);
  }

  /**
   * Goes through launchActivity, so the provider screen also gets the IsFirstActivity extra.
   */
  public final void showProviderSelection() {
    LOG.info("Failed fetching branding for service provider id received from dynamic link");
    launchActivity(ServiceProviderSelectionActivity.Companion.createIntent(this));
  }
}
