/*
 * Robolectric tests for CannotAddContactsDialog, hosted in a bare FragmentActivity with a Target
 * fragment set as the dialog's target. show() packs two offline recipients and one online
 * recipient into the arguments, shows the dialog under a tag and idles the main looper so the
 * dialog is built. The tests read list rows straight from the adapter and press OK to check that
 * the target receives only the online contacts. They also compare the chat and meeting wording,
 * and check that a repeated tag leaves the second dialog unadded.
 */
package max;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.R;
import com.cysadex.im.frontend.IMRecipient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CannotAddContactsDialogTest {

    /** The screen's fragment that asked for the dialog. */
    public static class Target extends Fragment implements CannotAddContactsDialog.ContactsConfirmListener {
        /**
         * Null until OK is pressed; then it holds the list the dialog hands over.
         */
        List<IMRecipient> confirmed;

        @Override
        public void onContactsConfirmed(CannotAddContactsDialog dialog, List<IMRecipient> buddies) {
            confirmed = buddies;
        }
    }

    /** The device contacts: only ann@localhost has a name. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The returned row has one value, so it assumes a one-column projection; only a URI ending
         * in ann@localhost gets a row, and every other address finds no name.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getLastPathSegment().equals("ann@localhost")) {
                cursor.addRow(new Object[] {"Ann"});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String selection, String[] selectionArgs) { return 0; }
    }

    /**
     * Built anew for each test instance; setup() drives the activity far enough that fragments can
     * be added to it.
     */
    FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    Target target = new Target();

    CannotAddContactsDialog show(String tag, boolean forMeeting) {
        Bundle args = new Bundle();
        args.putParcelableArrayList(CannotAddContactsDialog.EXTRA_OFFLINE_CONTACTS, new ArrayList<>(
                Arrays.asList(new IMRecipient("ann@localhost"), new IMRecipient("cy@localhost"))));
        args.putParcelableArrayList(CannotAddContactsDialog.EXTRA_ONLINE_CONTACTS,
                new ArrayList<>(Arrays.asList(new IMRecipient("bob@localhost"))));
        args.putBoolean("forMeeting", forMeeting);
        CannotAddContactsDialog dialog = new CannotAddContactsDialog();
        dialog.setArguments(args);
        // The target must already be added to the activity, which both tests do before calling
        // show.
        dialog.setTargetFragment(target, 0);
        dialog.show(host.getSupportFragmentManager(), tag);
        // Idling runs the show transaction, so getDialog() returns the built dialog afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    String row(CannotAddContactsDialog dialog, int position) {
        ListView list = dialog.getDialog().findViewById(R.id.list);
        // The row view is built directly from the adapter with a null convertView, so the text is
        // read without any layout pass.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt)).getText().toString();
    }

    @Test
    public void listsOfflineContactsAndOkHandsOnTheOnlineOnes() {
        // Registered under the contacts authority so that the dialog's name lookups reach
        // Contacts; the second test never registers it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        host.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();

        CannotAddContactsDialog chat = show("chat", false);
        // In chat form a found name, or else the bare address, is followed by " (Offline)".
        assertEquals("Ann (Offline)", row(chat, 0));
        assertEquals("cy@localhost (Offline)", row(chat, 1));
        ((AlertDialog) chat.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK hands on the online list only, which holds bob and neither of the offline ann and cy.
        assertEquals(1, target.confirmed.size());
        assertEquals("bob@localhost", target.confirmed.get(0).address);

        CannotAddContactsDialog meeting = show("meeting", true);
        // The meeting form shows the name without the suffix and a meeting-specific first
        // paragraph.
        assertEquals("Ann", row(meeting, 0));
        assertEquals(host.getString(R.string.meeting_offline_contacts_dialog_body1),
                ((TextView) meeting.getDialog().findViewById(R.id.firstPara)).getText().toString());
    }

    @Test
    public void aTagAlreadyShownGetsNoSecondDialog() {
        host.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
        CannotAddContactsDialog first = show("offline", false);
        CannotAddContactsDialog second = show("offline", false);
        assertTrue(first.isAdded());
        // A second dialog under a tag already shown is not added, while the first stays.
        assertFalse(second.isAdded());
    }
}
