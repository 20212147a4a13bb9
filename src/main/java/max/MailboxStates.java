/*
 * Holds MailboxState, the base state type that MailboxSource reports.
 */
package max;

public final class MailboxStates {
    /**
     * The state of the mailbox source (the Exchange mailbox); this base state has no errors.
     */
    public static class MailboxState {
    }
}
