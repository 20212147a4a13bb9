/*
 * Reads and sets the call audio through AudioManager. routes reports the active non-earpiece
 * outputs as a bit set, and resetAudio and stopAudio bracket the calls.
 */
package max;

import android.content.Context;
import android.media.AudioManager;

/** The call audio: its routes, the speaker, and the audio mode around calls. */
public class AudioState {
    /**
     * Each route has its own bit so routes can be combined; a wired headset plus the speaker gives
     * 1 | 4 = 5.
     */
    public static final int ROUTE_WIRED = 1, ROUTE_BLUETOOTH = 2, ROUTE_SPEAKER = 4;

    public final AudioManager audioManager;

    public AudioState(Context context) {
        audioManager = context.getSystemService(AudioManager.class);
    }

    /** The audio routes other than the earpiece that are in use, as ROUTE_ bits. */
    public int routes() {
        return (audioManager.isWiredHeadsetOn() ? ROUTE_WIRED : 0)
            | (audioManager.isBluetoothScoOn() ? ROUTE_BLUETOOTH : 0)
            | (isSpeakerOn() ? ROUTE_SPEAKER : 0);
    }

    public boolean isSpeakerOn() {
        return audioManager.isSpeakerphoneOn();
    }

    /** Puts the audio in call mode for a first call: earpiece, microphone on. */
    public void resetAudio() {
        // Communication mode is entered first, then the speaker and microphone are set within that
        // mode.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMicrophoneMute(false);
    }

    /** Gives the audio back once no call is left. */
    public void stopAudio() {
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }
}
