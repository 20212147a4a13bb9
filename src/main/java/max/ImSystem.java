/*
 * Holds the signed-in account and converts between recipient lists and conversation ids. login
 * checks the extras, keeps a copy as account and reports through the listener, and isActive just
 * tests that field. A conversation id is the sorted, comma-joined bare JIDs, which getRemoteJids
 * splits again.
 */
package max;

import android.os.Bundle;

import java.util.Arrays;

/** The IM account: what LOGIN gave, and how conversations map to remote JIDs. */
public abstract class ImSystem {
    /** The LOGIN extras (server, port, domain, user, password) while signed in; null when not. */
    public Bundle account;

    /** Takes the account; the listener hears whether it can be used to sign in. */
    public void login(Bundle extras, ImProcessor.ResultCallback listener) {
        // server, user and password must all be present; port and domain are not checked, and a
        // rejected login leaves any earlier account in place.
        boolean usable = (extras != null) && (extras.getString("server") != null) &&
                         (extras.getString("user") != null) && (extras.getString("password") != null);
        if (usable) {
            account = new Bundle(extras);
            // The copy means removing "receiver" does not change the caller's bundle.
            account.remove("receiver");
        }
        listener.onResult(usable ? ImResult.SUCCESS : ImResult.ERROR_BAD_CREDENTIALS);
    }

    public boolean isActive() {
        return account != null;
    }

    /** A conversation with several people is their bare JIDs, sorted and joined by commas. */
    public String getConversationId(String[] remoteJids) {
        String[] jids = new String[remoteJids.length];
        for (int i = 0; i < jids.length; i++) {
            jids[i] = MessageUris.toBareJid(remoteJids[i]);
        }
        Arrays.sort(jids);
        return String.join(",", jids);
    }

    public String[] getRemoteJids(String conversationId) {
        // Gives back bare JIDs; resources dropped by getConversationId do not return.
        return conversationId.split(",");
    }
}
