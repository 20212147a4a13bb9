/*
 * A static slot for a screen name.
 */
package max;

/**
 * The simple name of the last login screen started.
 */
public final class ActivityTracker {
    /**
     * Shared and mutable, so the last writer wins.
     */
    public static String lastActivityName;
}
