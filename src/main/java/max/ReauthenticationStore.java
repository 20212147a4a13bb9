package max;

/**
 * The mailboxes whose user must log in again; launching a mailbox takes it out.
 */
public class ReauthenticationStore extends KeyedStore {
}
