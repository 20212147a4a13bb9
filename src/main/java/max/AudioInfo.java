/*
 * Reports device audio facts to the native audio setup: whether low-latency audio is supported,
 * and numeric AudioManager properties.
 */
package max;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.cysadex.pjsip.AudioDriver;

/**
 * What the device tells about its audio, for the native audio setup.
 */
public final class AudioInfo {
    public static final Logger log = new Logger(AudioInfo.class);

    public static final class Device {
        private final boolean lowLatency;

        Device(boolean lowLatency) {
            this.lowLatency = lowLatency;
        }

        public boolean isLowLatencySupported() {
            return lowLatency;
        }
    }

    /** This device, or null before the audio driver has a context. */
    public static Device getDevice() {
        // A new Device is built on each call from the audio driver's context, so the feature check
        // reflects the package manager at that moment.
        Context context = AudioDriver.context;
        return context == null ? null : new Device(
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY));
    }

    /** An AudioManager property as an int, or -1 when absent. */
    public static int getIntProperty(Context context, String name) {
        String value = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getProperty(name);
        try {
            // A missing value and text that is not a plain integer both come back as -1; "48000"
            // for the output sample rate gives 48000.
            return value == null ? -1 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
