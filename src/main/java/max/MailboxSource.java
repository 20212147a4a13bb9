/*
 * Exposes the mailbox source's sync state, which starts as a plain MailboxState with no errors.
 * MailboxSourceError is the state subclass that carries an errors flag, read through hasErrors.
 */
package max;

/**
 * The user's Exchange mailbox, as far as its sync state goes.
 */
public class MailboxSource {
    public MailboxStates.MailboxState state = new MailboxStates.MailboxState();

    public static class MailboxSourceError extends MailboxStates.MailboxState {
        public final boolean errors;

        public MailboxSourceError(boolean errors) {
            this.errors = errors;
        }

        public boolean hasErrors() {
            return errors;
        }
    }

    public MailboxStates.MailboxState getState() {
        return state;
    }
}
