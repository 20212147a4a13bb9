/*
 * Drives SIP through PJSUA, and start must run first. It wires the event handler and a new
 * CallManager into the service and obtains PJSUA. Registration requests go to the PJSUA engine.
 * The resulting states go to every SipRegistration in the list and to the CallStateNotifier. Call
 * actions read the PJSUA call id from the intent and go mostly to CallManager. callManager is set
 * only in start, so the call, connectivity and destroy methods depend on start having run.
 */
package max;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.KeyEvent;

import com.cysadex.global.App;
import com.cysadex.pjsip.PJSUA;

import java.util.ArrayList;
import java.util.List;

/**
 * The SIP manager over PJSUA: registration through PJSUA, calls through CallManager.
 */
public class PjSipManager extends PpsSipManager {
    public static final Logger LOG = new Logger(PjSipManager.class);
    private static final String PREFIX = "com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.pjsip.";

    public final List<SipRegistration> registrations = new ArrayList<>();
    public CallManager callManager;
    /**
     * The type of the last connected network, or -1 until one is seen; kept so that a later loss
     * can be reported as Wi-Fi or mobile.
     */
    public int networkType = -1;

    public PjSipManager(SipService service) {
        super(service);
    }

    /**
     * The broadcaster is set before PJSUA is obtained, so events sent from then on reach
     * eventHandler. The CallManager also becomes the service's call listener.
     */
    public void start(Handler handler, PjSipEventHandler eventHandler) {
        service.broadcaster = eventHandler;
        callManager = new CallManager(service, handler);
        service.callListener = callManager;
        PJSUA.getInstance(service);
    }

    private PJSUA pjsua() {
        return service.callEngine();
    }

    /**
     * Gives -1 when the intent carries no call id.
     */
    private static int callId(Intent intent) {
        return intent.getIntExtra(PREFIX + "CALL_ID", -1);
    }

    /**
     * Every registration in the list gets the same state. The notifier is told only when
     * ServiceLocator has one.
     */
    private void setState(SipRegistration.RegistrationState state) {
        LOG.info("Registration state ", state);
        for (SipRegistration registration : registrations) {
            registration.state = state;
        }
        CallStateNotifier notifier = ServiceLocator.find(CallStateNotifier.class);
        if (notifier != null) {
            notifier.onRegistrationStateChanged(state);
        }
    }

    @Override
    public void addRegistration(SipRegistration registration) {
        registrations.add(registration);
    }

    @Override
    public void configure() {
        pjsua().configure();
    }

    @Override
    public void register(int attempt) {
        // Only attempt 0 is passed to PJSUA as true; every retry passes false.
        pjsua().register(attempt == 0);
    }

    @Override
    public void unregister(boolean clearPpsData) {
        // With clearPpsData, the provisioning data is dropped from both PJSUA and the active
        // account until requestPpsConfig sets it again.
        pjsua().unregister();
        if (clearPpsData) {
            pjsua().setPPSData(null);
            if (App.activeAccount != null) {
                App.activeAccount.ppsData = null;
            }
        }
    }

    @Override
    public void kickRegister() {
        // Hold the CPU awake while the refresh goes out; REG_STATE lets it sleep again.
        pjsua().wakeup();
        pjsua().register(false);
    }

    @Override
    public void onRegState(Intent intent) {
        // Lets the engine sleep again after kickRegister's wakeup. If the account is not
        // registered, a code of 300 or more, such as 403, gives FAILED, and a lower code, such as
        // the default 0, gives NONE.
        pjsua().sleep();
        boolean registered = intent.getBooleanExtra(PREFIX + "IS_REG", false);
        int code = intent.getIntExtra(PREFIX + "REG_STATE", 0);
        setState(registered ? SipRegistration.RegistrationState.ACTIVE
                : code >= 300 ? SipRegistration.RegistrationState.FAILED : SipRegistration.RegistrationState.NONE);
    }

    @Override
    public void onTransportFailed() {
        setState(SipRegistration.RegistrationState.FAILED);
    }

    @Override
    public void onTransportConnected(Intent intent) {
        LOG.info("Transport connected on ", intent.getStringExtra(PREFIX + "LOCAL_ADDRESS"));
        // Calls are patched for the new transport before the registration is refreshed.
        callManager.patchAllCalls();
        kickRegister();
    }

    @Override
    public void onConnectivityChange() {
        NetworkInfo info = ServiceLocator.get(ConnectivityMonitor.class).getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            // networkType is saved only on connect, so on a loss it still names the network that
            // went away. If no network was ever seen (-1), the loss is reported as the 3G one.
            networkType = info.getType();
            register(0);
        } else {
            // The calls live on through the outage: events it causes are not marked on them.
            callManager.handleCallEvent(networkType == ConnectivityManager.TYPE_WIFI
                    ? CallEvent.LOST_WIFI_CONNECTION : CallEvent.LOST_3G_CONNECTION);
            // Registration stops while offline; the next connect calls register(0) again.
            pjsua().stopRegistering();
            setState(SipRegistration.RegistrationState.FAILED);
        }
    }

    @Override
    public void onUserNotPresent() {
        pjsua().sleep();
    }

    @Override
    public void onAccountRemoved(Intent intent) {
        // Steps run in this order. First the PPS data is cleared while the engine still exists.
        // Then the stored SIP settings and the password are wiped, the engine is destroyed and the
        // service drops this manager. Only after that are listeners told the registration is NONE.
        unregister(true);
        store.preferences.edit().clear().apply();
        ServiceLocator.get(CredentialStore.class).setPassword(null);
        destroy();
        service.sipManager = null;
        setState(SipRegistration.RegistrationState.NONE);
    }

    @Override
    public void updateSmsCapability() {
        // The engine reads the capability when it registers again (SipIntentHandler does that next).
        LOG.info("SMS over SIP: ", SmsCapability.canReceiveOverSip(service));
    }

    @Override
    public void call(Intent intent) {
        callManager.placeOutgoingCall(intent);
    }

    @Override
    public void onIncomingCall(Intent intent) {
        callManager.onIncomingCall(intent);
    }

    @Override
    public void onCallState(Intent intent) {
        // State and status default to -1 when missing. The notifier receives the raw state after
        // CallManager has handled it.
        int state = intent.getIntExtra(PREFIX + "CALL_STATE", -1);
        int lastStatus = intent.getIntExtra(PREFIX + "LAST_STATUS", -1);
        callManager.onCallState(callId(intent), state, lastStatus, lastStatus, intent.getExtras());
        CallStateNotifier notifier = ServiceLocator.find(CallStateNotifier.class);
        if (notifier != null) {
            notifier.onSoftphoneCallStateChanged(state);
        }
    }

    @Override
    public void onMediaState(Intent intent) {
        // Media events for an unknown call id are ignored.
        Call call = callManager.getCallById(callId(intent));
        if (call != null) {
            // PJSUA media state 1 is ACTIVE: media flows.
            call.incomingMedia = intent.getIntExtra(PREFIX + "MEDIA_STATE", 0) == 1;
            callManager.updateTones();
        }
    }

    @Override
    public void answerCall(Intent intent) {
        // Answering uses the same switchToCall arguments as foregroundCall.
        callManager.switchToCall(callId(intent), false, true);
    }

    @Override
    public void reject(Intent intent) {
        pjsua().rejectCallNotBusy(callId(intent));
    }

    @Override
    public void hangup(Intent intent) {
        callManager.hangupCall(callId(intent));
    }

    @Override
    public void hangupAllCalls() {
        callManager.hangupAllCalls();
    }

    @Override
    public void holdCall(Intent intent) {
        Call call = callManager.getCallById(callId(intent));
        if (call != null) {
            // Toggles the hold: a call held by the user resumes as ACTIVE, and any other call
            // becomes HELD_USER. The UI is refreshed only when the call exists.
            call.setState(call.hasState(CallState.HELD_USER) ? CallState.ACTIVE : CallState.HELD_USER);
            callManager.updateCallsUi();
        }
    }

    @Override
    public void mute(Intent intent) {
        int id = callId(intent);
        // Reads the engine's mute state and sets the opposite, so each request toggles mute.
        pjsua().setMute(id, !pjsua().isMute(id));
        callManager.updateCallsUi();
    }

    @Override
    public void switchCall(Intent intent) {
        callManager.switchToCall(callId(intent), false, false);
    }

    @Override
    public void backgroundCall(Intent intent) {
        callManager.backgroundCall(callId(intent));
    }

    @Override
    public void foregroundCall(Intent intent) {
        callManager.switchToCall(callId(intent), false, true);
    }

    @Override
    public void mergeCalls(Intent intent) {
        // The held call's id comes from its own extra and is -1 when absent.
        callManager.mergeCalls(callId(intent), intent.getIntExtra(PREFIX + "HELD_CALL_ID", -1));
    }

    @Override
    public void attendedTransfer(Intent intent) {
        String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        if (number != null) {
            // To a number: PJSUA plays the hold announcement to the transferred party.
            pjsua().transferCall(callId(intent), number);
        } else {
            // Without a number, the call is transferred to the held call named in the intent.
            callManager.transferCall(callId(intent), intent.getIntExtra(PREFIX + "HELD_CALL_ID", -1));
        }
    }

    @Override
    public void continuePostDial(Intent intent) {
        callManager.onCallAction(intent);
    }

    @Override
    public void resolveCalls(Intent intent) {
        callManager.processRemainingCalls(-1, true, false, false);
    }

    @Override
    public void returnToCall(Intent intent) {
        // The call to return to is read as a long extra and is -1 when absent.
        callManager.processRemainingCalls(intent.getLongExtra(PREFIX + "RETURN_TO_CALL", -1), true, false, true);
    }

    @Override
    public void onMediaButton(Intent intent) {
        // Media-button intents that carry no key event are ignored.
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (event != null) {
            callManager.onMediaButton(event);
        }
    }

    @Override
    public void destroy() {
        callManager.onDestroy();
        // getInstanceOrNull is used so that nothing is destroyed when no engine exists.
        PJSUA pjsua = PJSUA.getInstanceOrNull();
        if (pjsua != null) {
            pjsua.destroy();
        }
    }
}
