/*
 * Wraps MailboxDatabase for the mailbox operations the service needs.
 */
package max;

import android.content.ContentValues;
import android.content.Context;

/**
 * The accounts engine: the mailboxes the user has signed in to, kept in {@link MailboxDatabase}.
 */
public class AccountInterfaceImpl implements AccountInterface {
    public static final Logger LOG = new Logger(AccountInterfaceImpl.class);

    public final MailboxDatabase database;

    public AccountInterfaceImpl(Context context) {
        // One database object is created per instance, and it is tied to the given context.
        database = new MailboxDatabase(context);
    }

    /**
     * The current mailbox (_id and number), or null when there is none.
     */
    public ContentValues getCurrentMailbox() {
        return database.getCurrentMailbox();
    }

    public void deleteMailbox(long mailboxId) {
        LOG.info("Delete mailbox ", mailboxId);
        // The mailbox is logged out while its row still exists. Only after that is the row deleted
        // by its _id.
        database.logOut(mailboxId);
        database.getWritableDatabase().delete("mailboxes", "_id = ?", new String[] {String.valueOf(mailboxId)});
    }
}
