/*
 * Reads the launched account from App.
 */
package max;

import com.cysadex.global.App;
import com.cysadex.pjsip.PPSData;

/** The launched mailbox account and its PPS (SIP) configuration. */
public class ActiveAccountSource {
    public PPSData getActiveConfig() {
        MailboxAccountInterface account = App.activeAccount;
        // Null both when no account is launched and when its ppsData is unset.
        return account == null ? null : account.ppsData;
    }

    public boolean hasActiveAccount() {
        return App.activeAccount != null;
    }
}
