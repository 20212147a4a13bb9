/*
 * Reads the "error_tones" preference and treats an unset value as true.
 */
package max;

/** Whether the user wants the short error tone when a call runs into trouble. */
public class ErrorTones {
    public static boolean shouldPlay() {
        return PreferenceStore.getBoolean("error_tones", true);
    }
}
