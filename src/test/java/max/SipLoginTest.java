/*
 * Tests the SIP login path. LOGGED_IN with the PPS server's URL stores the credentials, fetches
 * the PPS config and registers PJSUA; a wrong password gets no config and no registration. The
 * stored details let GET_PPS_CONFIG fetch the config again. With use_native_voice set, the engine
 * uses NativeVoiceSipManager, which hands calls to the dialer instead of PJSUA.
 */
package max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cysadex.global.App;
import com.cysadex.pjsip.ShadowPJSUA;

import org.junit.Test;

/** LOGGED_IN, the PPS config, GET_PPS_CONFIG, native voice. */
public class SipLoginTest extends SipTest {
    @Test
    public void loggedInFetchesConfigAndRegisters() {
        login("alice", "secret");

        assertTrue(app.sipService.sipManager instanceof PjSipManager);
        assertEquals("secret", ServiceLocator.get(CredentialStore.class).getPassword());
        assertEquals("alice", ServiceLocator.get(SipStore.class).preferences.getString("cp_username", null));
        // The domain comes from the PPS server's config and must reach both PJSUA and the active
        // account.
        assertEquals("sip.example.test", pjsua().ppsData.domain);
        assertEquals("sip.example.test", App.activeAccount.ppsData.domain);
        assertTrue(ShadowPJSUA.events.stream().anyMatch(e -> e.startsWith("configure")));
        assertTrue(ShadowPJSUA.registered);
        assertTrue(app.callStateNotifier.registered);
        assertEquals("Accession Android 1.0 Softphone", ShadowPJSUA.userAgent);
    }

    @Test
    public void wrongPasswordGetsNoConfigAndNoRegistration() {
        login("alice", "wrong");

        // Without the config nothing registers, neither PJSUA nor the call-state notifier.
        assertNull(pjsua().ppsData);
        assertFalse(ShadowPJSUA.registered);
        assertFalse(app.callStateNotifier.registered);
    }

    @Test
    public void getPpsConfigRefetchesWithStoredDetails() {
        login("alice", "secret");
        send(P + "call.action.UNREGISTER_AND_CLEAR_PPS_DATA");
        assertNull(pjsua().ppsData);
        assertFalse(app.callStateNotifier.registered);

        // No details are passed here, so the refetch has to use what the first login stored.
        send(P + "call.action.GET_PPS_CONFIG");
        assertEquals("sip.example.test", pjsua().ppsData.domain);
        assertTrue(app.callStateNotifier.registered);
    }

    @Test
    public void nativeVoiceCallsGoToTheDialer() {
        // Set before logging in; the test expects the manager created at login to be
        // NativeVoiceSipManager.
        PreferenceStore.putBoolean("use_native_voice", true);
        login("alice", "secret");
        assertTrue(app.sipService.sipManager instanceof NativeVoiceSipManager);

        send(P + "call.action.CALL", Intent.EXTRA_PHONE_NUMBER, "5551234");
        // The number goes out as an ACTION_CALL activity with a tel: URI, and PJSUA never
        // registers.
        Intent dial = shadowOf(App.instance).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:5551234", dial.getDataString());
        assertFalse(ShadowPJSUA.registered);
    }
}
