/*
 * Shows a contact picker in which the user types to find contact identifiers and collects picked
 * ones in a basket. On resume it asks for one merged request of phone contacts and service
 * contacts. The answer comes from the cache or from a service operation, and it is turned into
 * autocomplete rows. Selections that were restored or preset are first put into the basket by
 * onPostCreate. When contacts arrive, handleContactsResult swaps them for the matching loaded
 * items and clears them. Callers read the basket back through getPickedContactWithIdentifiers,
 * which groups the picked identifiers by contact cluster, and they hear of changes through the
 * picked-contacts listener.
 */
package com.sylaza.beluga.contacts.picker;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.ComposableView;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.common.ExpandableShrinkableView;
import com.sylaza.beluga.contacts.Contact;
import com.sylaza.beluga.contacts.ContactCluster;
import com.sylaza.beluga.contacts.ContactEmailAddress;
import com.sylaza.beluga.contacts.ContactIdentifierType;
import com.sylaza.beluga.contacts.ContactPhoneNumber;
import com.sylaza.beluga.contacts.ContactWithIdentifier;
import com.sylaza.beluga.contacts.ContactsClustererResult;
import com.sylaza.beluga.contacts.PickedContactWithIdentifiers;
import com.sylaza.beluga.contacts.SelectedContactIdentifierIndex;
import com.sylaza.beluga.debug.BelugaSessionLog;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.pods.Name;
import com.sylaza.beluga.server.GetAllBelugaContactsParams;
import com.sylaza.beluga.server.GetContactsResult;
import com.sylaza.beluga.server.GetMergedContactsParams;
import com.sylaza.beluga.server.GetPhoneContactsParams;
import com.sylaza.beluga.server.OperationResult;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A composable view with two layouts: expanded shows the input, the full basket and the hints, and
 * shrunk shows only the compact basket.
 */
public class NewContactPickerView extends ComposableView implements ExpandableShrinkableView {

    @SuppressWarnings("unused")
    private static final String TAG = "NewContactPickerView";
    /**
     * Matches a single whitespace character; parseName splits on it with a limit of 2, so only the
     * first whitespace separates first name from last name.
     */
    private static final Pattern WHITE_SPACE_PATTERN = Pattern.compile("\\s");

    /**
     * CREATE_POD shows the "to" heading and the basket help text; ADD_MEMBERS shows the "add"
     * heading and the warning, and keeps the help text hidden.
     */
    public enum Mode {
        CREATE_POD,
        ADD_MEMBERS
    }

    /**
     * Notified at the end of every onBasketChanged call, after the basket views have been updated.
     */
    public static abstract class OnPickedContactsChangedListener {
        public abstract void onPickedContactsChanged();
    }

    @Inject private DataCache dataCache;
    @Inject private NewContactPickerViewListAdapter newContactPickerViewListAdapter;
    /**
     * A single operation shared by every fetch; onActivityResumed starts it only in the INIT
     * state, and both completion callbacks reset it before handling the outcome.
     */
    @Inject private BelugaServiceOperation contactServiceOperation;
    @Inject private BelugaSessionLog belugaSessionLog;
    @Inject private NewContactPickerUtil newContactPickerUtil;

    private ScrollView expandedScrollView;
    private View expandedSection;
    private TextView labelText;
    private AutoCompleteTextView autoCompleteTextView;
    private MembersBasketViewExpanded membersBasketViewExpanded;
    private MembersBasketViewShrunk membersBasketViewShrunk;
    private TextView helpText;
    private TextView deleteHintText;
    private TextView warningText;

    /**
     * Set on every resume, either from a cached result or to an empty result while the fetch runs;
     * getPickedContactWithIdentifiers looks up each selected contact's cluster here.
     */
    private ContactsClustererResult contactClusters;
    /**
     * The flat list of contact and identifier pairs generated from the clusters; it feeds the rows
     * and is matched against restored selections.
     */
    private ImmutableList<ContactWithIdentifier> contactsWithIdentifiers;
    private MembersBasketViewAdapter basketAdapter;
    private NewContactPickerView.Mode mode = Mode.CREATE_POD;

    /**
     * Set by scrollEndIntoView and consumed by the next onLayout, so the scroll uses positions
     * measured after the basket has grown.
     */
    private boolean needToScroll;
    private OnPickedContactsChangedListener onPickedContactsChangedListener;

    /**
     * Copied from the contacts result, passed to the list adapter with the rows, and logged as
     * "t".
     */
    private boolean phoneContactsTruncated;
    /**
     * Selections from saved state or from the preset setter; they are added in onPostCreate,
     * reconciled in handleContactsResult, and then set to null.
     */
    private ImmutableList<ContactWithIdentifier> previouslySelectedContacts;

    public NewContactPickerView(Context context) {
        super(context);
        init();
    }

    public NewContactPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NewContactPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Each constructor calls this. It inflates the layout, wires the fetch callbacks and the item
     * clicks, and builds the basket adapter around both basket views.
     */
    public void init() {
        setContentView(R.layout.new_contact_picker);

        // In both outcomes the operation is reset before the result or the error is handled.
        contactServiceOperation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {
            @Override
            public void onSucceeded(OperationResult result) {
                contactServiceOperation.reset();
                afterFetchContactsSuccess(result);
            }
            @Override
            public void onFailed(ServiceException e) {
                contactServiceOperation.reset();
                afterFetchContactsFailure(e);
            }
        });

        labelText = (TextView) findViewById(R.id.new_contact_picker_heading);
        autoCompleteTextView = (AutoCompleteTextView)findViewById(R.id.new_contact_picker_autocomplete_input);
        membersBasketViewExpanded = (MembersBasketViewExpanded) findViewById(R.id.new_contact_picker_basket_expanded);
        membersBasketViewShrunk = (MembersBasketViewShrunk) findViewById(R.id.new_contact_picker_basket_shrunk);
        expandedSection = findViewById(R.id.new_contact_picker_expanded_section);
        warningText = (TextView) findViewById(R.id.new_contact_picker_warning);
        helpText = (TextView) findViewById(R.id.new_contact_picker_basket_help_text);
        deleteHintText = (TextView) findViewById(R.id.new_contact_picker_delete_hint);
        expandedScrollView = (ScrollView) findViewById(R.id.new_contact_picker_expanded_scroll_section);

        basketAdapter = new MembersBasketViewAdapter(getContext(), this,
                membersBasketViewExpanded, membersBasketViewShrunk, belugaSessionLog);
        membersBasketViewExpanded.setAdapter(basketAdapter);

        // The position is looked up in newContactPickerViewListAdapter, the adapter that
        // updateContactRows installs; items of any other type are ignored.
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Object item = newContactPickerViewListAdapter.getItem(position);
                if (item instanceof NewContactPickerRow) {
                    NewContactPickerRow row = (NewContactPickerRow)item;
                    onItemClicked(row);
                } else if (item instanceof NewContactPickerAddPhoneOrEmailRow) {
                    NewContactPickerAddPhoneOrEmailRow row = (NewContactPickerAddPhoneOrEmailRow)item;
                    onItemClicked(row);
                }
            }
        });

        // Brings the expanded basket in line with the still-empty adapter.
        basketAdapter.updateExpandedView();
    }

    @Override
    protected void onActivityDestroyed() {
        super.onActivityDestroyed();
        // The listener is cleared first so no completion callback reaches this view once its
        // activity is gone.
        contactServiceOperation.setOnCompletedListener(null);
        contactServiceOperation.onActivityDestroyed();
    }

    @Override
    protected void onActivityResumed() {
        super.onActivityResumed();

        // Requests all phone contacts (at most 1000) and all service contacts, clustered and best
        // effort. The same params object is the cache key, so only an identical earlier request
        // counts as a cache hit.
        GetMergedContactsParams getMergedContactsParams = GetMergedContactsParams.newBuilder()
                .setPhoneFilter(GetPhoneContactsParams.PHONE_CONTACTS_FILTER_ALL)
                .setBelugaFilter(GetAllBelugaContactsParams.ALL_CONTACTS)
                .setMaxPhoneContactsToReturn(1000)
                .setClusteringEnabled(true)
                .setBestEffort(true)
                .setClusterFilter(GetMergedContactsParams.CLUSTER_FILTER_ALL)
                .build();

        // Use a cached result if there is one; otherwise fetch the contacts.
        GetContactsResult cachedContactResult =
                dataCache.getCachedMergedContactResult(getMergedContactsParams);
        if (cachedContactResult != null) {
            handleContactsResult(cachedContactResult);
        } else {
            // An empty cluster result stands in while the fetch runs, so any selection read now is
            // reported as unclustered.
            contactClusters = new ContactsClustererResult(ImmutableList.<ContactCluster>of());
            // The fetch starts only from INIT, so a resume while a fetch is already under way does
            // not start a second one.
            if (contactServiceOperation.getOperationState() == BelugaServiceOperation.State.INIT) {
                Bundle debugContactsParams = new Bundle();
                debugContactsParams.putParcelable("getMergedContactsParams", getMergedContactsParams);
                contactServiceOperation.start("get_merged_contacts", debugContactsParams);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the operation state and the basket's selected identifiers.
        super.onSaveInstanceState(outState);
        // The contacts list is not saved; it is reloaded on restart.
        outState.putParcelable("contactServiceOperation", contactServiceOperation.onSaveInstanceState());
        outState.putParcelableArrayList("selectedIdentifiers",
                Lists.newArrayList(basketAdapter.getSelectedContactsWithIdentifiers()));
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        contactServiceOperation.onRestoreInstanceState(
                inState.getParcelable("contactServiceOperation"));

        // Keep the previously selected contact identifiers so they are restored into the basket.
        previouslySelectedContacts = ImmutableList.copyOf(
                inState.<ContactWithIdentifier>getParcelableArrayList("selectedIdentifiers"));
    }

    /**
     * Sets the ContactWithIdentifier to be preselected in the basket.
     */
    public void setPreviouslySelectedContactWithIdentifier(ContactWithIdentifier contactWithIdentifier) {
        // Replaces any restored or earlier preset selections with this one item.
        previouslySelectedContacts = ImmutableList.of(contactWithIdentifier);
    }

    @Override
    protected void onPostCreate() {
        // Shows the restored or preset selections at once, before contacts have loaded;
        // handleContactsResult replaces them later.
        if (previouslySelectedContacts != null) {
            basketAdapter.addAllItems(previouslySelectedContacts);
        }
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Changes only the heading, the warning and the help text; onBasketChanged also reads the mode
     * to decide on the help text.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
        if (mode == Mode.CREATE_POD) {
            labelText.setText(R.string.contact_picker_to_heading);
            warningText.setVisibility(GONE);
        } else {
            labelText.setText(R.string.contact_picker_add_heading);
            warningText.setVisibility(VISIBLE);
            // Don't show the help text together with the warning.
            helpText.setVisibility(GONE);
        }
    }

    @Override
    public void setExpandMode(ExpandableShrinkableView.Mode mode) {
        // Expanded makes the input visible and focused and hides the compact basket. Shrunk
        // refreshes and shows the compact basket and hides the delete hint.
        if (mode == ExpandableShrinkableView.Mode.EXPANDED) {
            expandedSection.setVisibility(VISIBLE);
            membersBasketViewShrunk.setVisibility(GONE);
            autoCompleteTextView.setVisibility(VISIBLE);
            autoCompleteTextView.requestFocus();
        } else {
            expandedSection.setVisibility(GONE);
            membersBasketViewShrunk.setVisibility(VISIBLE);
            autoCompleteTextView.setVisibility(GONE);
            basketAdapter.updateShrunkView();
            deleteHintText.setVisibility(GONE);
        }
    }

    /**
     * Returns the picked contacts: one entry per contact cluster that has selected
     * identifiers, and one entry per selected identifier whose contact is in no cluster.
     */
    public ImmutableList<PickedContactWithIdentifiers> getPickedContactWithIdentifiers() {
        // Example: if A-email and A-phone both belong to cluster C and B is in no cluster, the
        // result holds one entry for B with its single identifier and one entry for C with both
        // selections. Unclustered entries come first in basket order; cluster entries follow in
        // HashMultimap key order.
        ImmutableList<ContactWithIdentifier> selectedContacts =
                basketAdapter.getSelectedContactsWithIdentifiers();

        // Group the picked contacts by cluster.
        ImmutableList.Builder<PickedContactWithIdentifiers> result =
                ImmutableList.builder();
        Map<Contact, ContactCluster> clusters = contactClusters.getClustersByContact();
        // A HashMultimap keeps at most one copy of equal values under a key, so selections equal
        // by equals() in the same cluster merge into one.
        Multimap<ContactCluster, ContactWithIdentifier> index = HashMultimap.create();
        for (ContactWithIdentifier selectedContact : selectedContacts) {
            Contact contact = selectedContact.getContact();
            ContactCluster cluster = clusters.get(contact);
            if (cluster == null) {
                result.add(new PickedContactWithIdentifiers(contact.getFirstName(),
                        contact.getLastName(), contact.getDisplayName(),
                        Collections.singletonList(selectedContact),
                        Collections.singletonList(selectedContact.getIdentifier())));
            } else {
                index.put(cluster, selectedContact);
            }
        }
        for (Map.Entry<ContactCluster,Collection<ContactWithIdentifier>> entry : index.asMap().entrySet()) {
            ContactCluster cluster = entry.getKey();
            Collection<ContactWithIdentifier> clusterContactsWithIdentifiers = entry.getValue();
            // The first and last names come from the cluster's first contact and the display name
            // from the cluster, so each cluster must have at least one contact.
            Contact contact = cluster.getContacts().get(0);
            // The last argument is every identifier of the cluster, not only the selected ones.
            result.add(new PickedContactWithIdentifiers(contact.getFirstName(), contact.getLastName(),
                    cluster.getDisplayName(),
                    clusterContactsWithIdentifiers,
                    cluster.getIdentifiers()));
        }

        return result.build();
    }

    public int getIdentifierCount() {
        // Counts basket items, which are identifiers; two identifiers of one contact count as 2.
        return basketAdapter.getItemCount();
    }

    public OnPickedContactsChangedListener getOnPickedContactsChangedListener() {
        return onPickedContactsChangedListener;
    }

    public void setOnPickedContactsChangedListener(
            OnPickedContactsChangedListener onPickedContactsChangedListener) {
        this.onPickedContactsChangedListener = onPickedContactsChangedListener;
    }

    /*package*/ void onBasketChanged() {
        // Called by the basket adapter. In CREATE_POD the help text is the first help text at 0
        // items, the second at 1 item, and hidden at 2 or more. In ADD_MEMBERS it is hidden at 0
        // items and left as setMode set it otherwise.
        int itemCount = basketAdapter.getItemCount();
        if (itemCount > 0) {
            membersBasketViewExpanded.setVisibility(VISIBLE);

            // The help text is not shown when adding members to an existing pod.
            if (mode != Mode.ADD_MEMBERS) {
                if (itemCount > 1) {
                    helpText.setVisibility(GONE);
                } else {
                    helpText.setText(R.string.contact_picker_basket_help_text2);
                    helpText.setVisibility(VISIBLE);
                }
            }
        } else {
            membersBasketViewExpanded.setVisibility(GONE);
            helpText.setVisibility(mode == Mode.CREATE_POD ? VISIBLE : GONE);
            helpText.setText(R.string.contact_picker_basket_help_text);
        }

        if (onPickedContactsChangedListener != null) {
            onPickedContactsChangedListener.onPickedContactsChanged();
        }
    }

    /*package*/ void onSelectedChanged(boolean itemSelected) {
        // Shows the delete hint only while a basket item is selected.
        deleteHintText.setVisibility(itemSelected ? VISIBLE : GONE);
    }

    private void onItemClicked(NewContactPickerRow row) {
        // Clears the typed query so the input is empty after a pick.
        autoCompleteTextView.setText(null);
        basketAdapter.addItem(row.getContactWithIdentifier());
        scrollEndIntoView();
    }

    /**
     * Opens a dialog for a new email or phone entry, seeded with the row's prefix. Only an OK
     * result adds an item, and the row's type, captured as final, decides which kind.
     */
    private void onItemClicked(NewContactPickerAddPhoneOrEmailRow row) {
        autoCompleteTextView.setText(null);
        final ContactIdentifierType type = row.getType();
        NewContactPickerAddContactDialog dialog = new NewContactPickerAddContactDialog(
                getContext(), type, row.getPrefix());
        dialog.setListener(new NewContactPickerAddContactDialog.Listener() {
            @Override
            public void onDialogFinished(NewContactPickerAddContactDialog.Result result,
                                         String name, String contactIdentifier) {
                if (result == NewContactPickerAddContactDialog.Result.OK) {
                    if (type == ContactIdentifierType.EMAIL_ADDRESS) {
                        addNewEmailAddress(name, contactIdentifier);
                    } else {
                        addNewPhoneNumber(name, contactIdentifier);
                    }
                }
            }
        });
        dialog.show();
    }

    private void addNewEmailAddress(String nameString, String emailAddressString) {
        Name name = parseName(nameString);
        // The new contact carries only the dialog's name and this one email address.
        ContactEmailAddress contactEmail = new ContactEmailAddress(emailAddressString, 0, false);
        Contact contact = Contact.newBuilder()
                .setFirstName(name.getFirstName())
                .setLastName(name.getLastName())
                .setDisplayName(name.getDisplayName())
                .setEmailAddresses(Collections.singletonList(contactEmail))
                .build();
        ContactWithIdentifier contactWithIdentifier = new ContactWithIdentifier(contact, contactEmail);
        basketAdapter.addItem(contactWithIdentifier);
    }

    private void addNewPhoneNumber(String nameString, String phoneNumberString) {
        Name name = parseName(nameString);
        // The entered phone string is passed as both of the first two arguments.
        ContactPhoneNumber contactPhoneNumber = new ContactPhoneNumber(phoneNumberString,
                phoneNumberString, 0, false);
        Contact contact = Contact.newBuilder()
                .setFirstName(name.getFirstName())
                .setLastName(name.getLastName())
                .setDisplayName(name.getDisplayName())
                .setPhoneNumbers(Collections.singletonList(contactPhoneNumber))
                .build();
        ContactWithIdentifier contactWithIdentifier = new ContactWithIdentifier(contact, contactPhoneNumber);
        basketAdapter.addItem(contactWithIdentifier);
    }

    private Name parseName(String name) {
        // Example: "Ada Lovelace King" gives first "Ada", last "Lovelace King" and display "Ada
        // Lovelace King". "Ada" gives last null. " Ada" splits into "" and "Ada", so the first
        // name is empty.
        String[] parts = WHITE_SPACE_PATTERN.split(name, 2);
        if (parts.length == 1) {
            return new Name(name, null, name);
        }
        return new Name(parts[0], parts[1], name);
    }

    /*package*/ void scrollEndIntoView() {
        // The scroll waits for layout, because the bottom of expandedSection only reflects the new
        // basket item once it has been measured.
        needToScroll = true;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (needToScroll) {
            // Scrolls to the bottom of the expanded section, then clears the flag so later layouts
            // do not scroll again.
            expandedScrollView.smoothScrollTo(0, expandedSection.getBottom());
            needToScroll = false;
        }
    }

    private void afterFetchContactsSuccess(OperationResult result) {
        belugaSessionLog.reportEvent("CONTACT_PICKER_CONTACTS_SUCCESS");
        GetContactsResult getContactsResult =
                (GetContactsResult) result.getResultDataParcelable();
        handleContactsResult(getContactsResult);
    }

    private void afterFetchContactsFailure(Exception e) {
        // Only logs the event; the rows and the basket stay as they were, and the cluster result
        // stays empty.
        belugaSessionLog.reportEvent("CONTACT_PICKER_CONTACTS_FAILED");
    }

    /**
     * Shared by the cache path and the fetch path. It stores clusters, identifiers and the
     * truncation flag, rebuilds the rows, and reconciles any pending selections.
     */
    private void handleContactsResult(GetContactsResult getContactsResult) {
        contactClusters = getContactsResult.getClusters();
        contactsWithIdentifiers =
                newContactPickerUtil.generateContactsWithIdentifiers(contactClusters.getClusters());
        phoneContactsTruncated = getContactsResult.getContactsTruncated();

        // Logs counts: cc is the number of clusters, ci the number of identifier pairs, and t is
        // the truncation flag as "1" or "0".
        belugaSessionLog.reportEvent("CONTACT_PICKER_CONTACTS_STATS", ImmutableMap.of(
                "cc", Integer.toString(contactClusters.getClusters().size()),
                "ci", Integer.toString(contactsWithIdentifiers.size()),
                "t", phoneContactsTruncated ? "1" : "0"
        ));

        updateContactRows();

        // This runs only once per restore or preset, because the field is cleared afterwards.
        // Selected items with no match in the new list (an address added by hand, a user the
        // loaded list doesn't hold yet) stay as they were.
        if (previouslySelectedContacts != null) {
            // Replace the previously selected items with the matching items
            // from the new contactsWithIdentifiers list.
            ImmutableList<ContactWithIdentifier> selectedInNewList =
                    findSelectedIdentifiersInNewList(
                            contactsWithIdentifiers, previouslySelectedContacts);

            // Matched loaded items come first in the new list's order, followed by unmatched old
            // items in their old order. Example: old [X typed by hand, Y] and a loaded Y' that
            // matches Y give the basket [Y', X].
            List<ContactWithIdentifier> kept = Lists.newArrayList(selectedInNewList);
            SelectedContactIdentifierIndex matched = new SelectedContactIdentifierIndex(selectedInNewList);
            for (ContactWithIdentifier c : previouslySelectedContacts) {
                if (!matched.contains(c)) {
                    kept.add(c);
                }
            }
            // Clearing first swaps out the items onPostCreate added rather than adding duplicates
            // beside them.
            basketAdapter.clearItems();
            basketAdapter.addAllItems(kept);
            previouslySelectedContacts = null;
        }
    }

    private void updateContactRows() {
        ImmutableList<NewContactPickerRow> rows =
                newContactPickerUtil.getRowsForContacts(contactClusters, contactsWithIdentifiers);
        newContactPickerViewListAdapter.setRows(rows, phoneContactsTruncated);
        autoCompleteTextView.setAdapter(newContactPickerViewListAdapter);
    }

    /**
     * Finds, in the new list, the contacts with identifiers that were selected in the old list.
     *
     * @return the items of the new list that match a selected item of the old list.
     */
    private ImmutableList<ContactWithIdentifier> findSelectedIdentifiersInNewList(
            List<ContactWithIdentifier> newList,
            List<ContactWithIdentifier> selectedInOldList) {

        ImmutableList<ContactWithIdentifier> ret;
        // A null or empty old selection returns an empty list without building an index.
        if (selectedInOldList == null || selectedInOldList.isEmpty()) {
            ret = ImmutableList.of();
        } else {
            ImmutableList.Builder<ContactWithIdentifier> b = ImmutableList.builder();
            SelectedContactIdentifierIndex selectedContactIndex =
                    new SelectedContactIdentifierIndex(selectedInOldList);

            // Walks the new list, so the result follows the new list's order, and every new item
            // matched by the index is kept, even when several match.
            for (ContactWithIdentifier c : newList) {
                if (selectedContactIndex.contains(c)) {
                    b.add(c);
                }
            }

            ret = b.build();
        }
        return ret;
    }
}
