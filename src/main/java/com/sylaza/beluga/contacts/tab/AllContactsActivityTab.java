/*
 * Shows every contact in a searchable, sectioned list inside the home screen, and sends a tapped
 * contact to either pod creation or an invitation screen. updateList is the entry point for new
 * data: ContactsListUtil turns clusters into header and contact rows, and the adapter holds them.
 * Each keystroke in the filter field goes to the adapter's filter, which narrows the rows off the
 * UI thread and hands them back to the adapter. Touching the list hides the soft keyboard. Tapping
 * a contact row starts the next activity, chosen by whether its cluster has a Beluga contact.
 */
package com.sylaza.beluga.contacts.tab;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.BelugaActivity;
import com.sylaza.beluga.common.ListRow;
import com.sylaza.beluga.contacts.Contact;
import com.sylaza.beluga.contacts.ContactCluster;
import com.sylaza.beluga.contacts.ContactWithIdentifier;
import com.sylaza.beluga.creation.NewCreatePodActivity;
import com.sylaza.beluga.home.HomeActivity;
import com.sylaza.beluga.podlist.InviteFriendActivity;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

/**
 * Activity that displays a list of all contacts.  The contacts can be chosen from.  Choosing a Beluga contact
 * starts creating a pod with them; choosing any other contact opens the invitation to use Beluga.
 */
public class AllContactsActivityTab extends BelugaActivity {
    @InjectView (R.id.contact_list)
    private ListView listView;

    /**
     * Holds both the full row list and the currently shown subset; its filter is driven from the
     * text field below.
     */
    @Inject
    private AllContactsListAdapter listAdapter;

    /**
     * Text typed here is fed to the adapter filter on every change; updateList clears it.
     */
    @InjectView(R.id.contacts_filter)
    private EditText editFilterView;

    @InjectView (R.id.contacts_dummy_focus_elt)
    private View dummyFocusView;

    @Inject
    private ContactsListUtil contactsListUtil;

    @Inject
    private InputMethodManager inputMethodManager;

    /**
     * Embedding activity, taken from getParent in onActivityCreate and dropped in onDestroy; the
     * cast throws if this tab is embedded in any other activity type.
     */
    private HomeActivity parentActivity;

    @Override
    protected void onBeforeActivityCreate(Bundle savedInstanceState) {
        super.onBeforeActivityCreate(savedInstanceState);
        // The layout is set here, before onActivityCreate, because the list, filter field and
        // focus view used there come from it.
        setContentView(R.layout.all_contacts_tab);
    }

    @Override
    public void onActivityCreate(Bundle savedInstanceState)  {
        super.onActivityCreate(savedInstanceState);

        this.parentActivity = (HomeActivity)this.getParent();

        // set up list rows for contacts
        listView.setAdapter(listAdapter);

        // Set up the on click listener to open the contact picked from the list
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                onContactRowClicked(view, index);
            }
        });

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the list still scrolls and
                // receives item clicks after the keyboard is hidden.
                return AllContactsActivityTab.this.onListViewTouched();
            }
        });

        editFilterView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering is requested on every character change; an empty string makes the
                // filter restore the full list.
                AllContactsActivityTab.this.listAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.parentActivity = null;
    }

    /**
     * Replaces the whole list with the given clusters, sorted and possibly split into sections.
     * The filter run triggered by clearing the text completes asynchronously and restores
     * originalRows, which by then are the new rows set at the end of this method.
     */
    public void updateList(ImmutableList<com.sylaza.beluga.contacts.ContactCluster> contactClusters) {
        ImmutableList<ListRow> rows = contactsListUtil.sortWithHeaders(contactClusters);
        listAdapter.resetFilter(); // resets the list adapter state
        editFilterView.setText(""); // clears out the edit text field...this will trigger the filter handler, and reset filter....
        listAdapter.setRows(rows);
    }

    private boolean onListViewTouched() {
        // Flag 0 hides the keyboard whether it was opened implicitly or explicitly.
        inputMethodManager.hideSoftInputFromWindow(editFilterView.getWindowToken(), 0);
        return false;
    }

    private void onContactRowClicked(View view, int index) {
        // index is a position in the adapter's currently shown rows, which may be filtered.
        ListRow row = listAdapter.getItem(index);
        // Section header rows are ignored; only contact rows open another screen.
        if (row instanceof ContactRow) {
            ContactRow contactRow = (ContactRow) row;
            com.sylaza.beluga.contacts.ContactCluster contactCluster = contactRow.getContactCluster();
            if (contactCluster.hasBelugaContact()) {
                // goto create activity
                Contact belugaContact = contactCluster.getBelugaContact();

                // Pairs the Beluga contact with its Beluga identifier, and the pair is passed to
                // the create screen under the "to" extra.
                final ContactWithIdentifier contact = new ContactWithIdentifier(belugaContact, belugaContact.getBelugaIdentifier());

                final Intent intent = new Intent(this, NewCreatePodActivity.class);
                intent.putExtra("to", contact);
                startActivity(intent);
            } else {
                // goto contact invite activity
                Intent intent = new Intent(this, InviteFriendActivity.class);
                // Clusters without a Beluga contact are passed whole to the invite screen.
                intent.putExtra("contactCluster", contactCluster);
                startActivity(intent);
            }
        }
    }
}
