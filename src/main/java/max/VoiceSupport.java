/*
 * Chooses the voice path from a preference that is off by default, and reports whether PJSIP's
 * native part is ready.
 */
package max;

import com.cysadex.pjsip.PJSUA;

/**
 * Picks the voice path: PJSIP, or the device's own dialer (native voice).
 */
public final class VoiceSupport {
    public static boolean useNativeVoice() {
        return PreferenceStore.getBoolean("use_native_voice", false);
    }

    /** True when PJSUA's native libraries loaded. */
    public static boolean isPjsipAvailable() {
        return PJSUA.isSuccessfullyInitialized();
    }
}
