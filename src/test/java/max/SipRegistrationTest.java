/*
 * Tests how intents drive the first SIP registration after login: unregister and register,
 * transport failure and recovery, and presence and connectivity kicks that leave it active. It
 * also checks that changing the default SMS app or the SMS capability setting switches SMS over
 * SIP while PJSUA stays registered. Finally, after AccRemoved, or before any login, intents find
 * no SIP manager until a new login creates a new PJSUA.
 */
package max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cysadex.pjsip.PJSUA;
import com.cysadex.pjsip.ShadowPJSUA;

import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelephony.ShadowSms;

/** The registration actions, and intents without a SIP manager. */
public class SipRegistrationTest extends SipTest {
    private SipRegistration.RegistrationState state() {
        // The first registration of the SIP service, which is the one these tests check.
        return app.sipService.registrations.get(0).state;
    }

    @Test
    public void registrationActionsDriveTheRegistration() {
        login("alice", "secret");
        // The engine's registration, made before the manager, was replayed into it.
        assertEquals(SipRegistration.RegistrationState.ACTIVE, state());

        send(P + "call.action.UNREGISTER");
        assertEquals(SipRegistration.RegistrationState.NONE, state());
        assertFalse(app.callStateNotifier.registered);
        send(P + "call.action.REGISTER", "registration_log", "test");
        assertTrue(ShadowPJSUA.registered);
        assertTrue(app.callStateNotifier.registered);

        // A transport failure marks the registration FAILED; reconnecting brings it back to
        // ACTIVE, and PJSUA records a register event with both flags false.
        send(P + "pjsip.action.TRANS_FAIL");
        assertEquals(SipRegistration.RegistrationState.FAILED, state());
        send(P + "pjsip.action.TRANS_CONNECTED");
        assertEquals(SipRegistration.RegistrationState.ACTIVE, state());
        assertTrue(ShadowPJSUA.events.contains("register false sms false"));

        send(P + "call.action.KICK_REGISTER");
        send(Intent.ACTION_USER_PRESENT);
        send("android.net.conn.CONNECTIVITY_CHANGE");
        assertEquals(SipRegistration.RegistrationState.ACTIVE, state());
        send(P + "call.action.USER_NOT_PRESENT");
        // Once the user is away, the latest wake lock is no longer held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void smsCapabilityChangeRegistersAgain() {
        login("alice", "secret");
        // The app becomes the default SMS app, which should turn SMS over SIP on.
        ShadowSms.setDefaultSmsPackage(app.getPackageName());
        send("android.provider.action.DEFAULT_SMS_PACKAGE_CHANGED");
        assertTrue(ShadowPJSUA.smsOverSip);
        // With the preference set to false, the toggle turns SMS over SIP off while PJSUA stays
        // registered.
        PreferenceStore.putBoolean(SmsCapability.PREF, false);
        send(P + "TOGGLE_SMS_SIP_CAPABILITY");
        assertFalse(ShadowPJSUA.smsOverSip);
        assertTrue(ShadowPJSUA.registered);
    }

    @Test
    public void accountRemovedDropsTheManagerAndLaterIntents() {
        // Before any login there is no manager to take the intent.
        send(P + "call.action.REGISTER");
        assertNull(app.sipService.sipManager);

        login("alice", "secret");
        PJSUA first = pjsua();
        send(P + "AccRemoved");
        assertNull(app.sipService.sipManager);
        assertFalse(ShadowPJSUA.registered);
        assertFalse(app.callStateNotifier.registered);
        // The stored SIP credentials are cleared as well.
        assertNull(ServiceLocator.get(SipStore.class).getCredentials());
        send(P + "call.action.REGISTER");
        assertNull(app.sipService.sipManager);

        login("alice", "secret");
        // A new login builds a new PJSUA instead of reusing the one from before the removal.
        assertNotSame(first, pjsua());
        assertTrue(ShadowPJSUA.registered);
    }
}
