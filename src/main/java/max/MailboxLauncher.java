/*
 * Looks up the mailbox's row, falling back to the current mailbox, then marks it current and
 * logged in. It then removes its reauthentication entry, sets App.activeAccount and starts
 * MakeCallActivity with the mailbox id. Nothing is launched when the table has no row at all.
 */
package max;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cysadex.call.frontend.MakeCallActivity;
import com.cysadex.global.App;

/**
 * Launches a mailbox: it becomes the current, logged-in mailbox and App.activeAccount, and its
 * main screen (the dialer) opens.
 */
public final class MailboxLauncher {
    public static final Logger LOG = new Logger(MailboxLauncher.class);

    public static void launch(Activity activity, long mailboxId, AccountInterface accountInterface,
                              MailboxConfig config, Bundle extras, Uri data) {
        // The account interface must be an AccountInterfaceImpl; any other implementation throws
        // ClassCastException at this cast.
        MailboxDatabase database = ((AccountInterfaceImpl) accountInterface).database;
        ContentValues mailbox = database.getMailboxData(mailboxId);
        if (mailbox == null) {
            // An account host that returns no MailboxId (0) means the mailbox it just signed in.
            LOG.info("No mailbox ", mailboxId, ", launch the current one");
            mailbox = database.getCurrentMailbox();
            if (mailbox == null) {
                LOG.warn("No mailbox to launch");
                return;
            }
        }
        // The id is reread from the row, so after a fallback every later step, including the
        // intent extra, uses the current mailbox's real id.
        mailboxId = mailbox.getAsLong("_id");
        database.logIn(mailboxId);
        ReauthenticationStore reauth = Injector.get(ReauthenticationStore.class);
        reauth.entries.remove(reauth.find(reauth.entries, mailboxId));
        App.activeAccount = new MailboxAccountInterface(mailboxId, mailbox.getAsString("number"));
        LOG.info("Launch mailbox ", mailboxId);

        Intent intent = new Intent(activity, MakeCallActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // The mailbox id extra is put after the caller's extras, so it replaces any MailboxId they
        // carried. CLEAR_TOP reuses a MakeCallActivity already in the task and closes the
        // activities above it.
        intent.setData(data)
                .putExtra("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.MailboxId", mailboxId)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
}
