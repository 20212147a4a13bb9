package max;

/** The preference store as an instance from the service locator. */
public class Preferences extends PreferenceStore {
}
