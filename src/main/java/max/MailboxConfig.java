package max;

/**
 * Options for launching a mailbox; the login screens pass none.
 */
public class MailboxConfig {
}
