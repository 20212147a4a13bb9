/*
 * Reports login state from the launched account.
 */
package max;

import com.cysadex.global.App;

/**
 * Logged in while a mailbox is launched (App.activeAccount), until it is logged out or deleted.
 */
public final class AccountState {
    public static boolean isLoggedIn() {
        // True exactly while App.activeAccount is set.
        return App.activeAccount != null;
    }
}
