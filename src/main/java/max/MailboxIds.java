/*
 * Returns the launched mailbox's id from App.activeAccount, or -1 when no mailbox is launched.
 */
package max;

import com.cysadex.global.App;

/**
 * The id of the launched mailbox, -1 when none.
 */
public final class MailboxIds {
    public static long get() {
        return App.activeAccount != null ? App.activeAccount.mailboxId : -1L;
    }
}
