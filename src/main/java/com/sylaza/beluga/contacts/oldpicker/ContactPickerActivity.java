/*
 * Lets the user pick phone numbers and email addresses of contacts and returns them grouped by
 * person. On resume, merged and clustered contacts come from the data cache or from a service
 * operation. handleContactsResult then flattens the clusters into contact/identifier pairs, moves
 * pairs that match the seed selection (previouslySelectedIdentifiers) into a selected section, and
 * builds sorted rows with letter headers for the adapter. Taps toggle pairs in
 * selectedContactsWithIdentifiers. OK groups them by cluster into the result intent. The seed must
 * be in place before handleContactsResult runs: it comes from the intent extra, from saved state,
 * or from the current selection on a later resume.
 */
package com.sylaza.beluga.contacts.oldpicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.BelugaActivity;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.common.EmptyListViewItem;
import com.sylaza.beluga.common.TitleBar;
import com.sylaza.beluga.contacts.Contact;
import com.sylaza.beluga.contacts.ContactCluster;
import com.sylaza.beluga.contacts.ContactEmailAddress;
import com.sylaza.beluga.contacts.ContactPhoneNumber;
import com.sylaza.beluga.contacts.ContactWithIdentifier;
import com.sylaza.beluga.contacts.ContactsClusterer;
import com.sylaza.beluga.contacts.ContactsClustererResult;
import com.sylaza.beluga.contacts.PickedContactWithIdentifiers;
import com.sylaza.beluga.contacts.SelectedContactIdentifierIndex;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.ops.TitlebarProgressProgressIndicator;
import com.sylaza.beluga.server.GetAllBelugaContactsParams;
import com.sylaza.beluga.server.GetContactsResult;
import com.sylaza.beluga.server.GetMergedContactsParams;
import com.sylaza.beluga.server.GetPhoneContactsParams;
import com.sylaza.beluga.server.OperationResult;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import roboguice.inject.InjectView;

/**
 * Activity displayed when the user wants to choose contact identifiers to invite.
 * <p/>
 * Previously picked contacts may be passed in as a parcelable array list extra named
 * {@code "com.sylaza.beluga.contacts.PickedContactWithIdentifiers"}.  The activity returns
 * {@link android.app.Activity#RESULT_OK} with a list of {@link PickedContactWithIdentifiers}
 * objects under the same extra name.  Selected identifiers are grouped by contact cluster, so a
 * single {@code PickedContactWithIdentifiers} may hold several identifiers of the same person.
 */
public class ContactPickerActivity extends BelugaActivity {
    private static final boolean ALLOW_INVITING_EMAILS = true;

    @InjectView(R.id.contacts_toolbar) private TitleBar titlebar;
    @InjectView(R.id.contacts_filter) private EditText editFilterView;
    @InjectView(R.id.contacts_dummy_focus_elt) private View dummyFocusView;
    @InjectView(R.id.contact_list) private ListView listView;
    @InjectView(R.id.contact_list_ok) private Button okayButton;
    @InjectView(R.id.contact_list_cancel) private Button cancelButton;
    @InjectView(R.id.contact_list_empty_item) private EmptyListViewItem emptyItem;
    @Inject private ContactPickerListAdapter listAdapter;
    @Inject private DataCache dataCache;
    @Inject private ContactsClusterer contactsClusterer;
    /**
     * Single operation that fetches merged contacts; its completion listener is set in
     * onActivityCreate and cleared in onDestroy.
     */
    @Inject private BelugaServiceOperation contactServiceOperation;
    private List<Contact> contacts;
    /**
     * Null until the first contact result arrives; onResume uses non-null to tell that rows were
     * already built, and onOkayClicked returns without a result while it is null.
     */
    private ContactsClustererResult contactClusters;
    /**
     * Seed for the next handleContactsResult; pairs in it that match fetched pairs start out
     * selected, and the rest are dropped.
     */
    private List<ContactWithIdentifier>
            previouslySelectedIdentifiers;    // From prior popups of this panel.
    /**
     * Live selection; membership and toggling depend on ContactWithIdentifier's equals and
     * hashCode, since this is a hash set.
     */
    private Set<ContactWithIdentifier>
            selectedContactsWithIdentifiers;  // Currently selected contacts.

    @Override
    protected void onBeforeActivityCreate(Bundle savedInstanceState) {
        super.onBeforeActivityCreate(savedInstanceState);
        // The layout is set in the earlier hook, ahead of onActivityCreate, which works with the
        // views from it.
        setContentView(R.layout.contacts_picker);
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        // Set up UI
        listView.setEmptyView(emptyItem);
        // While the adapter has no rows, the list shows emptyItem, which doubles as the loading
        // and failure indicator.
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onItemClicked(view, position);
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false leaves the touch unconsumed, so scrolling and item clicks still
                // reach the list after the keyboard is hidden.
                return onListViewTouched();
            }
        });

        // Get params
        editFilterView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Every keystroke re-filters the adapter; Android's Filter runs the filtering off
                // the UI thread and publishes results later.
                listAdapter.getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // A missing extra flattens to an empty list, so a first launch starts with nothing
        // selected.
        previouslySelectedIdentifiers =
                flatten(getIntent().<PickedContactWithIdentifiers>getParcelableArrayListExtra(
                        "com.sylaza.beluga.contacts.PickedContactWithIdentifiers"));
        // Starts empty so setToolbarTitle can count it before any contacts arrive;
        // handleContactsResult replaces it.
        selectedContactsWithIdentifiers = Sets.newHashSet();
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkayClicked();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });

        // Get contact info
        contactServiceOperation.setOnCompletedListener(
                new BelugaServiceOperation.OnCompletedListener() {
                    @Override
                    public void onSucceeded(OperationResult result) {
                        // Reset happens before the result is handled, on this path and on failure
                        // alike, so the operation does not stay in its finished state.
                        contactServiceOperation.reset();
                        afterFetchContactsSuccess(result);
                    }

                    @Override
                    public void onFailed(ServiceException e) {
                        contactServiceOperation.reset();
                        afterFetchContactsFailure(e);
                    }
                });
        contactServiceOperation.setOperationProgressIndicator(
                new TitlebarProgressProgressIndicator(titlebar));
        // No pairs are selected yet, so the title has no count.
        setToolbarTitle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the listener leaves a completion that arrives after destruction with nothing in
        // this activity to call.
        contactServiceOperation.setOnCompletedListener(null);
        contactServiceOperation.onActivityDestroyed();
    }

    @Override
    protected void onResume() {
        // The params built here also serve as the cache lookup key, so a change to them can miss
        // results cached under other params.
        super.onResume();

        // Look for a cached result first
        final GetMergedContactsParams getMergedContactsParams = GetMergedContactsParams.newBuilder()
                .setPhoneFilter(GetPhoneContactsParams.PHONE_CONTACTS_FILTER_ALL)
                .setBelugaFilter(GetAllBelugaContactsParams.ALL_CONTACTS)
                .setMaxPhoneContactsToReturn(1000)
                .setClusteringEnabled(true)
                .setClusterFilter(GetMergedContactsParams.CLUSTER_FILTER_ALL)
                .build();

        // A cache hit rebuilds the rows at once with no network call; on a miss, a fetch starts
        // only if the operation is idle, otherwise the running fetch delivers through the
        // listener.
        GetContactsResult getContactsResult = dataCache.getCachedMergedContactResult(getMergedContactsParams);
        if (getContactsResult != null) {
            if (contactClusters != null) {
                // Rows were built before, so the user's current taps become the seed; without this
                // a rebuild would revert to the selection passed in the intent.
                previouslySelectedIdentifiers = Lists.newArrayList(selectedContactsWithIdentifiers);
            }
            handleContactsResult(getContactsResult);
        } else if (contactServiceOperation.getOperationState() ==
                BelugaServiceOperation.State.INIT) {
            final Bundle data = new Bundle();
            data.putParcelable("getMergedContactsParams", getMergedContactsParams);
            // Params travel to the operation inside a Bundle under the key it reads.
            contactServiceOperation.start("get_merged_contacts", data);
            // Shown in the empty view with a spinner until handleContactsResult or the failure
            // path replaces it.
            emptyItem.setMessage(
                    this.getResources().getString(R.string.contacts_loading));
            emptyItem.enableProgress(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copied into an ArrayList because putParcelableArrayList takes that type; the copy is
        // read back as the seed in onRestoreInstanceState.
        final ArrayList<ContactWithIdentifier> selectedContacts =
                Lists.newArrayList(selectedContactsWithIdentifiers);
        outState.putParcelableArrayList("selectedContacts", selectedContacts);
        outState.putParcelable("contactServiceOperation",
                contactServiceOperation.onSaveInstanceState());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Hands back the operation's saved state along with the saved selection.
        contactServiceOperation.onRestoreInstanceState(savedInstanceState.getParcelable(
                "contactServiceOperation"));
        // Replaces the intent seed set during onActivityCreate, since Android calls
        // onRestoreInstanceState after onCreate and before onResume, so the restored selection
        // wins.
        previouslySelectedIdentifiers =
                savedInstanceState.getParcelableArrayList("selectedContacts");
    }

    // ----------------------------------------------------------------------

    private void afterFetchContactsSuccess(OperationResult result) {
        // The cast assumes the operation's result data is a GetContactsResult.
        GetContactsResult getContactsResult =
                (GetContactsResult) result.getResultDataParcelable();
        handleContactsResult(getContactsResult);
    }

    /**
     * Rebuilds all rows from one result. Example: clusters yield five pairs and the seed matches
     * two of them; removeSelectedDups takes those two out of the full list, leaving three
     * unselected, the set holds the two, and the title reads "Add Members (2)". Each pair
     * therefore appears in one section only.
     */
    private void handleContactsResult(GetContactsResult getContactsResult) {
        contacts = getContactsResult.getContacts();
        contactClusters = getContactsResult.getClusters();

        // Break the clusters into contact/identifier pairs and pull out the previously selected ones.
        List<ContactWithIdentifier> contactWithIdentifiers =
                generateContactsWithIdentifiers(contactClusters.getClusters());
        List<ContactWithIdentifier> previouslySelectedContactsWithIdentifiers = removeSelectedDups(
                contactWithIdentifiers, previouslySelectedIdentifiers);
        // Populate selected contacts (which were originally added).
        selectedContactsWithIdentifiers = Sets.newHashSet(previouslySelectedContactsWithIdentifiers);
        ImmutableList<ContactPickerRow> rows =
                sortAndGenerateHeaders(contactWithIdentifiers,
                        previouslySelectedContactsWithIdentifiers);
        listAdapter.setRows(rows);
        listAdapter.notifyDataSetChanged();
        setToolbarTitle();
        // This message only shows if the rows turn out empty.
        emptyItem.setMessage(
                this.getResources().getString(R.string.contacts_list_no_contacts));
        emptyItem.enableProgress(false);
    }

    private void afterFetchContactsFailure(Exception e) {
        // Failure clears the loading message and stops the spinner, leaving an empty view with no
        // text.
        emptyItem.setMessage(null);
        emptyItem.enableProgress(false);
    }

    private boolean onListViewTouched() {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the filter's soft keyboard as soon as the list is touched.
        imm.hideSoftInputFromWindow(editFilterView.getWindowToken(), 0);
        return false;
    }

    private void onItemClicked(View view, int position) {
        // Position indexes the adapter's current rows; header rows fail the instanceof check and
        // are ignored.
        ImmutableList<ContactPickerRow> rows = listAdapter.getRows();
        ContactPickerRow row = rows.get(position);
        if (row instanceof ContactPickerContactRow) {
            ContactPickerContactRow contactRow = (ContactPickerContactRow) row;

            // Update our internal list of selected contacts
            ContactWithIdentifier contactWithIdentifier = contactRow.getContactWithIdentifier();
            // The tap toggles: a pair already in the set is removed, otherwise added.
            final boolean select = !selectedContactsWithIdentifiers.contains(contactWithIdentifier);
            if (select) {
                selectedContactsWithIdentifiers.add(contactWithIdentifier);
            } else {
                selectedContactsWithIdentifiers.remove(contactWithIdentifier);
            }

            // And update the list adapter
            listAdapter.onSelectionChanged(contactRow, view, select);

            // Retitled on every toggle so the count follows the set.
            setToolbarTitle();

            // Special case: if we're filtering the results, then the list size will change.
            // Preserve the row where the user tapped.
            if (cancelFiltering()) {
                // When a tap also clears the filter, the row list grows; the tapped row is found
                // again and placed at the same pixel offset from the top. An index of -1 means the
                // row is no longer listed, so no scroll happens.
                int currentY = view.getTop();
                int index = listAdapter.getRows().indexOf(contactRow);
                if (index >= 0) {
                    listView.setSelectionFromTop(index, currentY);
                }
            }
        }
    }

    private void setToolbarTitle() {
        int selectedCount = selectedContactsWithIdentifiers.size();
        if (selectedCount > 0) {
            titlebar.setTitle("Add Members (" + selectedCount + ")");
        } else {
            titlebar.setTitle("Add Members");
        }
    }

    /**
     * Converts contact clusters into a flat list of contact/identifier pairs.  Within a cluster
     * of several contacts, each identifier is added only once.
     *
     * @see #addIdentifiers(java.util.List, com.sylaza.beluga.contacts.Contact)
     */
    private List<ContactWithIdentifier> generateContactsWithIdentifiers(
            List<ContactCluster> clusters) {
        // The cluster count is only a capacity hint; a cluster can add any number of pairs.
        List<ContactWithIdentifier> contactsWithIdentifiers =
                Lists.newArrayListWithExpectedSize(clusters.size());
        for (ContactCluster cluster : clusters) {
            List<Contact> contacts = cluster.getContacts();
            // A lone contact adds every phone and email, with no duplicate check.
            if (contacts.size() == 1) {
                addIdentifiers(contactsWithIdentifiers, contacts.get(0));
            } else {
                // First, add all identifiers from each Beluga user.
                final Map<String, ContactWithIdentifier> contactsWithIdentifiersForCluster = Maps.newHashMap();
                // Beluga users go first so that, when a phone contact shares an identifier with
                // one, the pair keeps the Beluga user. Example: user U has email e, phone contact
                // P has email e and phone p; the map ends with e to U and p to P.
                for (final Contact contact : cluster.getContacts()) {
                    if (contact.hasBelugaId()) {
                        addIdentifiersIfNotAlreadyAdded(contactsWithIdentifiersForCluster, contact);
                    }
                }
                // Second, add phone contact identifiers if not already added.
                for (final Contact contact : cluster.getContacts()) {
                    if (!contact.hasBelugaId()) {
                        addIdentifiersIfNotAlreadyAdded(contactsWithIdentifiersForCluster, contact);
                    }
                }
                // Third, add them to the resulting list.
                contactsWithIdentifiers.addAll(contactsWithIdentifiersForCluster.values());
            }
        }
        return contactsWithIdentifiers;
    }

    /**
     * Adds all identifiers for a single contact to the given list.
     */
    private void addIdentifiers(List<ContactWithIdentifier> contactWithIdentifiers,
                                Contact contact) {
        // Phones come before emails, one pair per identifier.
        for (final ContactPhoneNumber phoneNumber : contact.getPhoneNumbers()) {
            contactWithIdentifiers.add(new ContactWithIdentifier(contact, phoneNumber));
        }
        for (final ContactEmailAddress email : contact.getEmailAddresses()) {
            contactWithIdentifiers.add(new ContactWithIdentifier(contact, email));
        }
    }

    /**
     * Phones and emails share one key map, so a key added by an earlier contact blocks the same
     * key from later contacts.
     */
    private void addIdentifiersIfNotAlreadyAdded(Map<String, ContactWithIdentifier> contactWithIdentifiers,
                                                 Contact contact) {
        for (final ContactPhoneNumber phoneNumber : contact.getPhoneNumbers()) {
            // The canonical form makes differently formatted copies of one number collide; email
            // keys are the raw strings and compare case-sensitively.
            final String key = phoneNumber.getCanonicalizedString();
            if (!contactWithIdentifiers.containsKey(key)) {
                contactWithIdentifiers.put(key, new ContactWithIdentifier(contact, phoneNumber));
            }
        }
        for (final ContactEmailAddress email : contact.getEmailAddresses()) {
            final String key = email.getEmailAddress();
            if (!contactWithIdentifiers.containsKey(key)) {
                contactWithIdentifiers.put(key, new ContactWithIdentifier(contact, email));
            }
        }
    }

    /**
     * For each item in source that matches an item in remove, removes it from source and
     * adds it to the result.  Returns an empty list if remove is null.
     */
    private List<ContactWithIdentifier> removeSelectedDups(List<ContactWithIdentifier> source, List<ContactWithIdentifier> remove) {
        // Null means no seed, so nothing is moved and source is left whole.
        if (remove == null) {
            return Collections.emptyList();
        }

        final List<ContactWithIdentifier> result = Lists.newArrayList();
        // An empty seed skips building the index; the result is an empty list.
        if (remove.size() > 0) {
            // Whether an item matches is up to the index's contains, not to list equality.
            final SelectedContactIdentifierIndex index =
                    new SelectedContactIdentifierIndex(remove);
            // The iterator's own remove deletes during traversal without a
            // ConcurrentModificationException.
            final Iterator<ContactWithIdentifier> iter = source.iterator();
            while (iter.hasNext()) {
                final ContactWithIdentifier item = iter.next();
                if (index.contains(item)) {
                    iter.remove();
                    // The source's fresh pair is kept, not the seed's, so the selection set holds
                    // the same objects the rows wrap.
                    result.add(item);
                }
            }
        }
        return result;
    }

    private List<ContactWithIdentifier> flatten(List<PickedContactWithIdentifiers> pickedContacts) {
        List<ContactWithIdentifier> flattened = Lists.newArrayList();
        if (pickedContacts == null) {
            return flattened;
        }
        for (PickedContactWithIdentifiers c : pickedContacts) {
            // A picked contact can hold several identifiers, and each becomes its own pair.
            flattened.addAll(c.getPickedIdentifiers());
        }
        return flattened;
    }

    /**
     * Converts the selected and unselected {@link ContactWithIdentifier} lists into sorted
     * {@link ContactPickerContactRow} objects, with the selected rows first.
     * Also, adds section headers.
     *
     * @return A list of rows to populate {@link #listAdapter}.
     */
    private ImmutableList<ContactPickerRow> sortAndGenerateHeaders(
            List<ContactWithIdentifier> unselectedContactsWithIdentifiers,
            List<ContactWithIdentifier> selectedContactsWithIdentifiers) {
        // Create selected rows
        List<ContactPickerContactRow> selectedRows =
                Lists.newArrayList();
        for (ContactWithIdentifier contactWithIdentifier : selectedContactsWithIdentifiers) {
            ContactPickerContactRow contactRow = new ContactPickerContactRow(contactWithIdentifier);
            // Selected rows are marked up front so they render as checked.
            contactRow.setSelected(true);
            selectedRows.add(contactRow);
        }
        sort(selectedRows);

        // Create unselected rows
        List<ContactPickerContactRow> unselectedRows =
                Lists.newArrayList();
        for (ContactWithIdentifier contactWithIdentifier : unselectedContactsWithIdentifiers) {
            ContactPickerContactRow contactRow = new ContactPickerContactRow(contactWithIdentifier);
            unselectedRows.add(contactRow);
        }
        sort(unselectedRows);

        // Add selected row + headers
        ImmutableList.Builder<ContactPickerRow> listBuilder = ImmutableList.builder();
        // The selected section gets a header with an empty label, and only when it has rows.
        if (selectedRows.size() > 0) {
            listBuilder.add(new ContactPickerSectionHeader(""));
            listBuilder.addAll(selectedRows);
        }

        // Add unselected rows + headers
        Character lastSectionHeaderChar = null;
        // Forces a header before the first unselected row even when its char is null, which equals
        // the initial lastSectionHeaderChar.
        boolean firstSection = true;
        for (ContactPickerContactRow contactRow : unselectedRows) {
            // NFD splits accented letters, so a key starting with É yields E plus a combining mark
            // and sorts into E.
            String sortKey = contactRow.getSortKey();

            // Handle diacritics in sort key
            final String s2 = Normalizer.normalize(sortKey, Normalizer.Form.NFD);

            // Filter out any weird characters
            Character sectionHeaderChar = null;
            if (s2.length() > 0) {
                // Upper-casing puts "adam" and "Ava" under the same header.
                sectionHeaderChar = Character.toUpperCase(s2.charAt(0));
            }
            // After upper-casing, any first character outside 'A'..'Z' falls into the null,
            // empty-label section, as does an empty sort key.
            if (sectionHeaderChar != null &&
                    (sectionHeaderChar < 'A' || sectionHeaderChar > 'Z')) {
                sectionHeaderChar = null;   // placed under an empty section header
            }

            // Look for a new section header
            if (sectionHeaderChar != lastSectionHeaderChar || firstSection) {
                final String sectionHeader = sectionHeaderChar != null
                        ? sectionHeaderChar.toString()
                        : "";
                // Example with sorted keys "9lives", "Adam", "Ava", "Émile": "9lives" gets an
                // empty-label header as the first section, "Adam" starts "A", "Ava" adds none,
                // "Émile" starts "E". A non-letter key after a letter section starts another
                // empty-label header.
                listBuilder.add(new ContactPickerSectionHeader(sectionHeader));
            }
            listBuilder.add(contactRow);

            // Remembered so consecutive rows with the same letter share one header.
            lastSectionHeaderChar = sectionHeaderChar;
            firstSection = false;
        }

        return listBuilder.build();
    }

    private void sort(List<ContactPickerContactRow> contactRows) {
        // The collator for the default locale gives locale-aware ordering to the comparator.
        Collator collator = Collator.getInstance();
        Collections.sort(contactRows,
                new ContactPickerContactRowComparator(collator));
    }

    private void onOkayClicked() {
        // Build results
        final Intent intent = new Intent();

        // Translate the results into a multimap of ContactCluster => ContactWithIdentifier
        if (contactClusters == null) {
            // With no contacts loaded, OK does nothing: no result is set and the activity stays
            // open.
            return;
        }
        final Map<Contact, ContactCluster> clustersByContact = contactClusters.getClustersByContact();
        final Multimap<ContactCluster, ContactWithIdentifier>
                resultIndex = HashMultimap.create();
        for (ContactWithIdentifier selectedContactWithIdentifier : selectedContactsWithIdentifiers) {
            final Contact contact = selectedContactWithIdentifier.getContact();
            final ContactCluster cluster = clustersByContact.get(contact);
            resultIndex.put(cluster, selectedContactWithIdentifier);
        }

        // Now, iterate over the multimap to return a list of contacts with identifiers.
        // A single PickedContactWithIdentifiers object may contain multiple identifiers for the
        // same person, which is why we group by cluster (instead of returning
        // one ContactWithIdentifiers object per contact).
        ArrayList<PickedContactWithIdentifiers> data =
                Lists.newArrayListWithExpectedSize(resultIndex.size());
        for (Map.Entry<ContactCluster, Collection<ContactWithIdentifier>> entry :
                resultIndex.asMap().entrySet()) {
            final ContactCluster cluster = entry.getKey();
            final Collection<ContactWithIdentifier> contactWithIdentifiers = entry.getValue();

            // We'll take the names from the first contact in the cluster.
            final Contact firstContactInCluster = cluster.getContacts().get(0);
            data.add(new PickedContactWithIdentifiers(
                    firstContactInCluster.getFirstName(),
                    firstContactInCluster.getLastName(),
                    cluster.getDisplayName(),
                    contactWithIdentifiers,
                    cluster.getIdentifiers()));
        }
        intent.putParcelableArrayListExtra(
                "com.sylaza.beluga.contacts.PickedContactWithIdentifiers", data);

        // The list goes back under the same extra name that the seed is read from at launch.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void onCancelClicked() {
        // The first cancel while filtering only clears the filter; a later cancel ends the
        // activity with RESULT_CANCELED.
        if (cancelFiltering()) {
            // Nothing more to do
        } else {
            // Finish the activity
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }

    /**
     * If the activity is filtering results, then un-filter them and return {@code true}.
     * Otherwise, returns {@code false}.
     *
     * @return {@code true} if filtering was canceled, {@code false} if not
     */
    private boolean cancelFiltering() {
        boolean canceled;
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The input method reports the filter field as active while it holds keyboard focus, which
        // is when filtering counts as in progress.
        if (imm.isActive(editFilterView)) {
            canceled = true;
            // Clearing the text also fires onTextChanged, which re-filters with an empty query.
            editFilterView.setText("");
            imm.hideSoftInputFromWindow(editFilterView.getWindowToken(), 0);
            // Focus moves to the dummy view so the field stops being active, and the next cancel
            // then finishes the activity.
            dummyFocusView.requestFocus();
            // Resets the adapter's filter as well as clearing the text.
            listAdapter.resetFilter();
        } else {
            canceled = false;
        }
        return canceled;
    }
}
