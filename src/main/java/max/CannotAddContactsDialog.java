/*
 * Tells the user that some chosen contacts are offline, lists their names, and on OK hands the
 * online contacts to the target fragment. The arguments bundle supplies both recipient lists and a
 * forMeeting flag. That flag picks the title and body texts and decides whether each name gets an
 * offline suffix. show is overridden so a second dialog with the same tag is not stacked on the
 * first.
 */
package max;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.R;
import com.cysadex.im.frontend.IMRecipient;

import java.util.ArrayList;
import java.util.List;

import org.koin.java.KoinJavaComponent;

public class CannotAddContactsDialog extends BaseDialogFragment implements AdapterView.OnItemClickListener {

    public static final Logger LOG = new Logger(CannotAddContactsDialog.class);

    /**
     * Inner class rather than static so getView can call the fragment's getString for the suffix
     * text.
     */
    public class OfflineContactsAdapter extends ArrayAdapter<String> {

        public final Activity activity;
        public final List<String> names;
        public final boolean showOfflineSuffix;

        public OfflineContactsAdapter(Activity activity, List<String> names,
                                      boolean showOfflineSuffix) {
            super(activity, R.layout.im_cannot_add_contacts_dialog_list_item, names);
            this.activity = activity;
            this.names = names;
            this.showOfflineSuffix = showOfflineSuffix;
        }

        @SuppressLint("SetTextI18n")
        @Override
        @NonNull
        public View getView(int position, View view, @NonNull ViewGroup parent) {
            // A new row is inflated on every call and the recycled view is ignored. With the
            // suffix on, a name "Ann" shows as "Ann (" plus the offline presence string plus ")".
            @SuppressLint("ViewHolder")
            View rowView = activity.getLayoutInflater()
                    .inflate(R.layout.im_cannot_add_contacts_dialog_list_item, null, true);
            String rowText = names.get(position) + (showOfflineSuffix ? " (" + getString(R.string.im_presence_offline) + ")" : "");
            TextView textView = rowView.findViewById(R.id.txt);
            textView.setText(rowText);
            return rowView;
        }
    }

    /**
     * The target fragment must implement this, because the OK handler casts getTargetFragment to
     * it.
     */
    public interface ContactsConfirmListener {
        void onContactsConfirmed(CannotAddContactsDialog dialog, List<IMRecipient> buddies);
    }

    /**
     * Row clicks are accepted but do nothing.
     */
    @Override
    public void onItemClick(@NonNull AdapterView<?> parent, @NonNull View view, int position, long id) {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The result of the superclass call is discarded; the AlertDialog built below is returned
        // instead.
        super.onCreateDialog(savedInstanceState);
        // The offline list is iterated below, so it must be present in the arguments; the online
        // list is only passed to the listener on OK.
        List<IMRecipient> offlineBuddies = getArguments()
                .getParcelableArrayList(CannotAddContactsDialog.EXTRA_OFFLINE_CONTACTS);
        List<IMRecipient> onlineBuddies = getArguments()
                .getParcelableArrayList(CannotAddContactsDialog.EXTRA_ONLINE_CONTACTS);
        boolean forMeeting = getArguments().getBoolean("forMeeting");
        Activity activity = getActivity();


        @SuppressLint("InflateParams")
        View layout = activity.getLayoutInflater().inflate(
                R.layout.im_cannot_add_contacts_dialog_fragment, null);

        TextView firstPara = layout.findViewById(R.id.firstPara);
        int firstParaRId = forMeeting ?
                R.string.meeting_offline_contacts_dialog_body1 :
                R.string.cannot_add_offline_contacts_dialog_first_para_text;
        firstPara.setText(firstParaRId);

        TextView secondPara = layout.findViewById(R.id.secondPara);
        int secondParaRId = forMeeting ?
                R.string.meeting_offline_contacts_dialog_body2 :
                R.string.cannot_add_offline_contacts_dialog_second_para_text;
        secondPara.setText(secondParaRId);

        // For group chat, show contact names with the "Offline" suffix.
        // For meeting invitation, no "Offline" suffix is added.
        ListView listView = layout.findViewById(R.id.list);
        ContactLookup contactLookup = KoinJavaComponent.get(ContactLookup.class);
        // Each offline recipient's display name is resolved through ContactLookup from Koin,
        // keeping the list order for the adapter.
        List<String> names = new ArrayList<>(offlineBuddies.size());
        for (IMRecipient recipient : offlineBuddies) {
            names.add(recipient.getDisplayName(contactLookup));
        }
        // The suffix flag is the negation of forMeeting, so group chat rows get the offline suffix
        // and meeting rows do not.
        listView.setAdapter(
                new OfflineContactsAdapter(
                        getActivity(),
                        names,
                        !forMeeting));

        listView.setOnItemClickListener(this);
        int titleId = forMeeting ?
                R.string.meeting_offline_contacts_dialog_title :
                R.string.im_cannot_add_offline_contact_dialog_title;

        return new AlertDialog.Builder(getActivity())
                .setInverseBackgroundForced(true)
                .setView(layout)
                .setPositiveButton(
                        R.string.global_OK,
                        (dialogInterface, which) -> {
                            LOG.info("Clicked OK");
                            // Read at click time, so the target fragment set before showing is the
                            // one that receives the online contacts.
                            ContactsConfirmListener listener = (ContactsConfirmListener) getTargetFragment();
                            listener.onContactsConfirmed(CannotAddContactsDialog.this, onlineBuddies);
                        })
                .setTitle(titleId)
                .create();
    }

    /**
     * Argument keys under which callers put the offline and online recipient lists.
     */
    public static final String EXTRA_OFFLINE_CONTACTS = "offlineBuddies";
    public static final String EXTRA_ONLINE_CONTACTS = "onlineBuddies";

    // Only show the dialog if one with the same tag is not already shown.
    @Override
    public void show(@NonNull FragmentManager manager, @NonNull String tag) {
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }
}
