/*
 * Builds IM store uris by appending ids or paths to the provider's base uris, and reduces a JID to
 * its bare form.
 */
package max;

import android.content.ContentUris;
import android.net.Uri;

import com.cysadex.im.IMProvider;

/** The store's uris for conversations, messages and file transfers, and JID forms. */
public class MessageUris {
    public static Uri conversationUri(String conversationId) {
        return IMProvider.CONVERSATIONS_URI.buildUpon().appendPath(conversationId).build();
    }

    public static Uri messageUri(String conversationId, long itemId) {
        return ContentUris.withAppendedId(conversationUri(conversationId), itemId);
    }

    public static Uri fileTransferForItem(long itemId) {
        return ContentUris.withAppendedId(Uri.withAppendedPath(IMProvider.FILE_TRANSFER_URI, "item"), itemId);
    }

    /**
     * The jid must not be null. Everything from the first slash on is dropped and the rest is
     * lowercased, so "User@Host/phone" gives "user@host".
     */
    public static String toBareJid(String jid) {
        int slash = jid.indexOf('/');
        return (slash < 0 ? jid : jid.substring(0, slash)).toLowerCase();
    }
}
