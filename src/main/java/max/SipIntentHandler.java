/*
 * Routes each intent delivered to the SIP service, on the service's SIP thread, to the matching
 * SipManager method. Before routing, it makes sure a manager exists. If none does, it creates one
 * for a LOGGED_IN intent or when the SipStore holds credentials, and otherwise throws the intent
 * away. Depending on voice support, the new manager is either a PJSIP-backed manager or a
 * native-voice one. The LOGGED_IN and GET_PPS_CONFIG branches cast the manager to PpsSipManager,
 * so they rely on it being one. Actions not listed in the switch are ignored.
 */
package max;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.annotation.NonNull;

import org.koin.core.Koin;
import org.koin.core.component.KoinComponent;
import org.koin.core.context.GlobalContext;
import org.koin.core.scope.Scope;
import org.koin.java.KoinJavaComponent;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Reflection;

/**
 * Handles Intents received by the SipService
 */
@SuppressLint("HandlerLeak")
public final class SipIntentHandler extends LooperHandler implements KoinComponent {
    /**
     * Shared logger for this handler's debug and warning output.
     */
    public static final Logger LOG = new Logger(SipIntentHandler.class);

    /**
     * The service owns the sipManager field and the registrations list, which this handler reads
     * and may fill.
     */
    public final SipService service;
    /**
     * The SipStore is resolved from Koin on first use, not during construction.
     */
    public final Lazy<SipStore> sipStoreLazy;

    private SipStore getSipStore() {
        return sipStoreLazy.getValue();
    }

    public SipIntentHandler(SipService service) {
        // Binding to the SIP thread's looper makes handleIntent run on that thread.
        super(service.sipThread.getLooper());
        this.service = service;
        // Only the root scope is captured now; the SipStore lookup is deferred to the lazy.
        Scope scope = getKoin().getScopeRegistry().getRootScope();
        sipStoreLazy = LazyKt.lazy(() -> scope.get(Reflection.getOrCreateKotlinClass(SipStore.class), null, null));
    }

    /**
     * Handles SIP related intents.
     */
    @Override
    public void handleIntent(@NonNull Intent intent, int startId) {
        String action = intent.getAction();
        LOG.debug("Intent with action ", action);

        // Without a SipManager, one is only created for the LOGGED_IN Intent or when the
        // SipStore holds credentials; otherwise the Intent is thrown away.
        SipManager sipManager = service.getSipManager();
        if (sipManager == null) {
            LOG.debug("onHandleIntent: when no SipManager: " + intent);
            if ("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.LOGGED_IN".equals(action)
                    || (getSipStore().getCredentials() != null)) {
                LOG.debug("Create a new SipManager");
                if (service.sipManager == null) {
                    // PJSIP is chosen only when native voice is off and PJSIP is available; every
                    // other case, including no PJSIP, gets the native-voice manager.
                    if (!VoiceSupport.useNativeVoice() && VoiceSupport.isPjsipAvailable()) {
                        SipService.LOG.debug("Create PjSipManager");
                        // One handler on the SIP looper is shared by the event handler and the
                        // manager's start call.
                        Handler handler = new Handler(service.getSipLooper());
                        PjSipEventHandler eventHandler = new PjSipEventHandler(service, handler);
                        service.sipManager = new PjSipManager(service);
                        ((PjSipManager) service.sipManager).start(handler, eventHandler);
                        // Registrations already held by the service are added to the new PJSIP
                        // manager so they are not lost; the native-voice path does not add them
                        // here.
                        for (SipRegistration registration : service.registrations) {
                            service.sipManager.addRegistration(registration);
                        }
                    } else {
                        SipService.LOG.debug("Create NativeVoiceSipManager");
                        service.sipManager = new NativeVoiceSipManager(service);
                    }
                }
                sipManager = service.sipManager;
            }
        }
        // Reached with null both when no manager could be created and when the action and
        // credentials did not allow one.
        if (sipManager == null) {
            LOG.warn("Throw away intent with action " + action + " since no SipManager");
            return;
        }

        // A null action returns only after a manager may already have been created.
        if (action == null) {
            return;
        }

        switch (action) {
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.LOGGED_IN":
                // Each login extra is written only when present, so a missing extra keeps the
                // previously stored value. The password goes to CredentialStore rather than the
                // preferences.
                PpsSipManager ppsSipManager = (PpsSipManager) sipManager;
                String uri = intent.getStringExtra("uri");
                String username = intent.getStringExtra("user_name");
                String password = intent.getStringExtra("password");
                String authUsername = intent.getStringExtra("auth_user_name");
                PpsSipManager.LOG.debugPii("onCommPortalLogin ", username);


                SharedPreferences.Editor edit = ppsSipManager.store.preferences.edit();

                if (uri != null) {
                    edit.putString("uri", uri);
                }
                if (username != null) {
                    edit.putString("cp_username", username);
                }
                if (authUsername != null) {
                    edit.putString("cp_auth_username", authUsername);
                }
                if (password != null) {
                    KoinJavaComponent.<CredentialStore>get(CredentialStore.class).setPassword(password);
                }

                // apply updates the preferences in memory at once and writes them to disk
                // asynchronously, so requestPpsConfig already sees the new values.
                edit.apply();
                ppsSipManager.requestPpsConfig(password);
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.GET_PPS_CONFIG":
                LOG.debug("Intent to get PPS config");
                ppsSipManager = (PpsSipManager) sipManager;
                PpsSipManager.LOG.debug("onGetPPSConfig");
                // Config is requested only when stored login details exist, and no password is
                // passed on this path.
                if (ppsSipManager.store.hasLoginDetails()) {
                    ppsSipManager.requestPpsConfig(null);
                }
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.UNREGISTER_AND_CLEAR_PPS_DATA":
                // Passes true here, while plain UNREGISTER below passes false.
                sipManager.unregister(true);
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.BACKGROUND_CALL":
                sipManager.backgroundCall(intent);
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.CALL":
                sipManager.call(intent);
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.FOREGROUND_CALL":
                sipManager.foregroundCall(intent);
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.SWITCH_CALL":
                sipManager.switchCall(intent);
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.HANGUP_ALL_CALLS":
                sipManager.hangupAllCalls();
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.ANSWER_CALL":
                LOG.debugIntent(intent);
                sipManager.answerCall(intent);
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.RESOLVE_CALLS":
                sipManager.resolveCalls(intent);
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.UNREGISTER":
                sipManager.unregister(false);
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.KICK_REGISTER":
                sipManager.kickRegister();
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.REGISTER":
                LOG.debug("Intent to Register");
                // Pick out why we're registering, for debugging.
                String reason = intent.getStringExtra("registration_log");
                if (reason != null) {
                    LOG.debug("Register due to: ", reason);
                }
                // The optional registration_log extra is only logged; every REGISTER intent leads
                // to the same register(0) call.
                sipManager.register(0);
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.action.TRANS_FAIL":
                sipManager.onTransportFailed();
                break;
            case "android.intent.action.USER_PRESENT":
                // The user unlocking the device triggers the same kick as an explicit
                // KICK_REGISTER intent.
                sipManager.kickRegister();
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.action.TRANS_CONNECTED":
                sipManager.onTransportConnected(intent);
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.USER_NOT_PRESENT":
                sipManager.onUserNotPresent();
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.AccRemoved":
                sipManager.onAccountRemoved(intent);
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.RETURN_TO_CALL":
                LOG.debugIntent(intent);
                sipManager.returnToCall(intent);
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.CONTINUE_POSTDIAL":
                sipManager.continuePostDial(intent);
                break;
            case "android.provider.action.DEFAULT_SMS_PACKAGE_CHANGED":
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.TOGGLE_SMS_SIP_CAPABILITY":
                // Both actions update the SMS capability first and then register again.
                sipManager.updateSmsCapability();
                sipManager.register(0);
                break;
            case "android.intent.action.MEDIA_BUTTON":
                sipManager.onMediaButton(intent);
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.CALL_HOLD":
                sipManager.holdCall(intent);
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.action.MEDIA_STATE":
                sipManager.onMediaState(intent);
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.action.CALL_STATE":
                sipManager.onCallState(intent);
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.action.REG_STATE":
                sipManager.onRegState(intent);
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.MERGE_CALLS":
                sipManager.mergeCalls(intent);
                break;
            case "android.net.conn.CONNECTIVITY_CHANGE":
                sipManager.onConnectivityChange();
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.MUTE":
                sipManager.mute(intent);
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.action.INCOMING_CALL":
                sipManager.onIncomingCall(intent);
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.HANGUP":
                sipManager.hangup(intent);
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.REJECT":
                sipManager.reject(intent);
                break;
            case "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.call.action.ATTENDED_CALL_TRANSFER":
                // Any action not matched by a case falls out of the switch with no effect.
                sipManager.attendedTransfer(intent);
                break;
        }
    }

    @Override
    public Koin getKoin() {
        return GlobalContext.INSTANCE.get();
    }
}
