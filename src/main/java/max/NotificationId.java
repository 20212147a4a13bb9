/*
 * Each notification's id is its ordinal, so CALL_STATE is 0, and reordering the constants changes
 * the ids.
 */
package max;

/**
 * The app's notifications; each one's id is its ordinal.
 */
public enum NotificationId {
    CALL_STATE
}
