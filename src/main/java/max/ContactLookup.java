/*
 * Looks up a phone address in the device contacts and returns the first match's display name,
 * falling back to the address itself.
 */
package max;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Finds a contact's name in the device contacts; the address itself when there is none.
 */
public class ContactLookup {
    public static final Logger LOG = new Logger(ContactLookup.class);

    public final Context context;

    public ContactLookup(Context context) {
        this.context = context;
    }

    public String lookupName(String address) {
        // The address is encoded so that characters such as "+" or "#" stay within one path
        // segment of the filter URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
        // Try-with-resources closes the cursor and skips a null one. A runtime failure, such as a
        // missing contacts permission, is logged and the address is returned.
        try (Cursor c = context.getContentResolver().query(uri,
                new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                return c.getString(0);
            }
        } catch (RuntimeException e) {
            LOG.warn("Contact lookup failed: ", e);
        }
        return address;
    }
}
