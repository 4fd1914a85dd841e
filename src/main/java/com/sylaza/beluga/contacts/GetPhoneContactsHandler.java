/*
 * Reads contacts from the Android contacts provider and turns them into a GetContactsResult.
 * handle first counts all and visible contacts and reports both counts. When no name filter string
 * is given, it may narrow the filter to visible contacts, or return an empty result at once, if
 * the counts exceed the requested cap. Otherwise it loads base contact rows into a map keyed by
 * contact id, and then runs name, phone and email queries that fill in the builders in that map.
 * The map must be built first, because child rows whose contact id is not in the map are ignored.
 * The filtered path also limits each child query to the ids already loaded.
 */
package com.sylaza.beluga.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;

import com.sylaza.beluga.common.StringUtil;
import com.sylaza.beluga.database.SqlUtil;
import com.sylaza.beluga.flurry.BelugaFlurry;
import com.sylaza.beluga.server.DataFreshnessResult;
import com.sylaza.beluga.server.GetContactsResult;
import com.sylaza.beluga.server.GetPhoneContactsParams;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Handler for {@link GetPhoneContactsParams}.
 */
public class GetPhoneContactsHandler {
    
    /**
     * fetchContactsFiltered reads these columns by position 0 to 5, so their order here must match
     * the cursor indexes used there.
     */
    private static final String[] CONTACT_PROJECTION = {
        Contacts._ID,
        Contacts.DISPLAY_NAME,
        Contacts.IN_VISIBLE_GROUP,
        Contacts.TIMES_CONTACTED,
        Contacts.LAST_TIME_CONTACTED,
        Contacts.STARRED
    };
    
    /**
     * Same as CONTACT_PROJECTION plus the sort key at position 6, which is read only when the SDK
     * check and the getSortKey flag both pass.
     */
    private static final String[] CONTACT_PROJECTION_WITH_SORT_KEY = {
        Contacts._ID,
        Contacts.DISPLAY_NAME,
        Contacts.IN_VISIBLE_GROUP,
        Contacts.TIMES_CONTACTED,
        Contacts.LAST_TIME_CONTACTED,
        Contacts.STARRED,
        "sort_key"
    };
    
    /**
     * Read with getColumnIndex rather than by position, so the column order here does not matter;
     * the same holds for the phone and email projections.
     */
    private static final String[] NAME_PROJECTION = {
        StructuredName.CONTACT_ID,
        StructuredName.GIVEN_NAME,
        StructuredName.FAMILY_NAME
    };
    
    private static final String[] PHONE_PROJECTION = {
        Phone.CONTACT_ID,
        Phone.TYPE,
        Phone.NUMBER
    };
    
    private static final String[] EMAIL_PROJECTION = {
        Email.CONTACT_ID,
        Email.TYPE,
        Email.DATA
    };
    
    /**
     * Source of every cursor this handler opens; each query closes its cursor in a finally block.
     */
    private final ContentResolver contentResolver;
    private final BelugaFlurry belugaFlurry;
    
    @Inject
    GetPhoneContactsHandler(ContentResolver contentResolver,
                            BelugaFlurry belugaFlurry) {
        this.contentResolver = contentResolver;
        this.belugaFlurry = belugaFlurry;
    }
    
    /**
     * Example: cap 1000, filter ALL, no filter strings, countAll 1500 and countVisible 800. The
     * filter is switched to VISIBLE_GROUP, and since 800 does not exceed 1000 the fetch runs with
     * the visible-only clause. If countVisible were 1200, an empty list would be returned instead.
     * A cap of -1 disables both checks.
     */
    GetContactsResult handle(GetPhoneContactsParams params) {
        // Both count queries run on every call, including filtered lookups, because their results
        // are reported before any branch is taken.
        int countAll = getCountOfContacts(false);
        int countVisible = getCountOfContacts(true);
        
        belugaFlurry.reportPhoneContactsStats(countAll, countVisible);
        
        // The cap is applied only when the name filter string is empty, so a phone-number lookup
        // alone is still subject to it.
        if (StringUtil.isEmptyOrNull(params.getFilterString())) {
            int maxContactsToReturn = params.getMaxContactsToReturn();
            
            //First reduce the filter to visible contacts only, if there are too many
            //contacts total.
            if (params.getFilter() == GetPhoneContactsParams.PHONE_CONTACTS_FILTER_ALL) {
                if (countAll > maxContactsToReturn && maxContactsToReturn != -1) {
                    // A new params object is built from the old one with only the filter changed,
                    // so the later where clauses pick up the visible-group restriction.
                    params = GetPhoneContactsParams.newBuilder()
                            .setFrom(params)
                            .setFilter(GetPhoneContactsParams.PHONE_CONTACTS_FILTER_VISIBLE_GROUP)
                            .build();
                }
            }
            
            //Now check again after switching filters
            if (params.getFilter() == GetPhoneContactsParams
                    .PHONE_CONTACTS_FILTER_VISIBLE_GROUP) {
                if (countVisible > maxContactsToReturn && maxContactsToReturn != -1) {
                    //Short-circuit the whole query
                    long now = System.currentTimeMillis();
                    // Early exit without querying contact data: the list is empty and the fourth
                    // argument is true, unlike the normal result at 297. Both timestamps are the
                    // millisecond clock multiplied by 1000.
                    return new GetContactsResult(
                            DataFreshnessResult.FROM_SERVER,
                            ImmutableList.<Contact>of(),
                            null,
                            true,
                            1000L * now,
                            1000L * now);
                }
            }
        }
        
        Map<String, ContactBuilder> contactBuilders;
        
        // The filtered path is taken when either the name filter or the phone-number filter is
        // set. It passes the loaded contact ids into each child query.
        if (StringUtil.isEmptyOrNull(params.getFilterString()) &&
                StringUtil.isEmptyOrNull(params.getPhoneNumberFilterString())) {
            contactBuilders = fetchContactsUnfiltered(params);
            fetchStructuredNamesUnfiltered(contactBuilders, params);
            fetchPhoneNumbersUnfiltered(contactBuilders, params);
            fetchEmailAddressesUnfiltered(contactBuilders, params);
        } else {
            contactBuilders = fetchContactsFiltered(params);
            fetchStructuredNamesFiltered(contactBuilders, params);
            fetchPhoneNumbersFiltered(contactBuilders, params);
            fetchEmailAddressesFiltered(contactBuilders, params);
        }
        
        ImmutableList.Builder<Contact> contactListBuilder 
            = ImmutableList.builder();
        
        // Iterates in the map's insertion order, which is the order the provider returned the
        // contact rows.
        Iterator<Entry<String, ContactBuilder>> iter 
            = contactBuilders.entrySet().iterator();
        while (iter.hasNext()) {
            ContactBuilder contactBuilder = iter.next().getValue();
            // Each entry is removed as it is processed, so contactBuilders is empty once the loop
            // finishes.
            iter.remove();
            
            //Sort phone numbers and e-mail addresses
            sortPhoneNumbers(contactBuilder);
            sortEmailAddresses(contactBuilder);
            
            //Leave out contacts with no information
            if ((contactBuilder.getPhoneNumbers() == null || contactBuilder.getPhoneNumbers()
                    .isEmpty())
                    && (contactBuilder.getEmailAddresses() == null || contactBuilder
                            .getEmailAddresses()
                            .isEmpty())) {
                continue;
            }
            
            contactListBuilder.add(contactBuilder.build());
        }
        
        long now = System.currentTimeMillis();
        
        GetContactsResult result = new GetContactsResult(
                DataFreshnessResult.FROM_SERVER,
                contactListBuilder.build(),
                null,
                false,
                1000L * now,
                1000L * now);
        return result;
    }
    
    /**
     * Counts contacts by projecting only _ID and taking the cursor's row count. onlyVisible
     * chooses the filter that getWhereClauseRestrictForParams turns into a where clause.
     */
    private int getCountOfContacts(boolean onlyVisible) {
        GetPhoneContactsParams params = GetPhoneContactsParams.newBuilder().setFilter(
                onlyVisible ? GetPhoneContactsParams.PHONE_CONTACTS_FILTER_VISIBLE_GROUP
                        : GetPhoneContactsParams.PHONE_CONTACTS_FILTER_ALL)
                .build();
        String whereClause = getWhereClauseRestrictForParams(params);
        Cursor cursor = contentResolver.query(
                Contacts.CONTENT_URI, new String[] {
                    Contacts._ID
                }, whereClause, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
    
    /**
     * The unfiltered path queries the plain contacts URI and always asks for the sort key.
     */
    private Map<String, ContactBuilder> fetchContactsUnfiltered(
            GetPhoneContactsParams params) {
        
        String whereClause = getWhereClauseRestrictForParams(params);
        
        return fetchContactsFiltered(Contacts.CONTENT_URI, whereClause, true);
    }
    
    private Map<String, ContactBuilder> fetchContactsFiltered(
            GetPhoneContactsParams params) {
        
        String whereClause = getWhereClauseRestrictForParams(params);
        
        Uri uri;
        boolean getSortKey = true;
        // If both filter strings are set, the name filter wins and the phone-number filter is
        // ignored.
        if (!StringUtil.isEmptyOrNull(params.getFilterString())) {
            uri = Contacts.CONTENT_FILTER_URI
                    .buildUpon()
                    .appendPath(params.getFilterString()).build();
        } else if (!StringUtil.isEmptyOrNull(params.getPhoneNumberFilterString())) {
            uri = PhoneLookup.CONTENT_FILTER_URI
                    .buildUpon()
                    .appendPath(params.getPhoneNumberFilterString()).build();
            // The sort key is not requested for phone lookups, so the six-column projection is
            // used for this URI.
            getSortKey = false;
        } else {
            // handle calls this method only when at least one filter string is non-empty, so this
            // branch is not reached from there.
            throw new IllegalArgumentException("No filter specified");
        }
        
        return fetchContactsFiltered(uri, whereClause, getSortKey);
    }
    
    private Map<String, ContactBuilder> fetchContactsFiltered(
            Uri uri,
            String whereClause,
            boolean getSortKey) {
        final String[] projection;
        String sortOrder = null;
        // The sort-key column is used only on SDK 8 or newer; sortOrder stays null, so rows come
        // back in the provider's default order.
        if (Build.VERSION.SDK_INT >= 8 && getSortKey) {
            projection = CONTACT_PROJECTION_WITH_SORT_KEY;
        } else {
            projection = CONTACT_PROJECTION;
        }
        
        // A LinkedHashMap keeps provider row order. If a contact id repeats, the later builder
        // replaces the earlier one but keeps the first position.
        Map<String, ContactBuilder> names = Maps.newLinkedHashMap();
        Cursor cursor = contentResolver.query(uri, projection, whereClause, null, sortOrder);
        try {
            while (cursor.moveToNext()) {
                String contactId = cursor.getString(0);
                String displayName = cursor.getString(1);
                // Any nonzero integer in these flag columns is treated as true.
                boolean isInVisibleGroup = cursor.getInt(2) != 0;
                int timesContacted = cursor.getInt(3);
                long lastTimeContacted = cursor.getLong(4);
                boolean isFavorite = cursor.getInt(5) != 0;
                String sortKey = null;
                if (Build.VERSION.SDK_INT >= 8 && getSortKey) {
                    sortKey = cursor.getString(6);
                }
                
                ContactBuilder contact = new ContactBuilder()
                        .setAndroidId(contactId)
                        .setDisplayName(displayName)
                        .setSortKey(sortKey)
                        .setIsInVisibleGroup(isInVisibleGroup)
                        .setIsFavorite(isFavorite)
                        .setPhoneTimesContacted(timesContacted)
                        .setPhoneLastContactTime(lastTimeContacted);
                names.put(contactId, contact);
            }
        } finally {
            cursor.close();
        }
        return names;
    }
    
    private void fetchStructuredNamesUnfiltered(Map<String, ContactBuilder> contacts,
            GetPhoneContactsParams params) {
        String whereClause = Data.MIMETYPE + " = \"" + StructuredName.CONTENT_ITEM_TYPE + "\"";
        whereClause = SqlUtil.andExpressions(whereClause,
                getWhereClauseRestrictForParams(params));
        fetchStructuredNames(contacts, whereClause);
    }
    
    private void fetchStructuredNamesFiltered(Map<String, ContactBuilder> contacts,
            GetPhoneContactsParams params) {
        String whereClause = Data.MIMETYPE + " = \"" + StructuredName.CONTENT_ITEM_TYPE + "\"";
        whereClause = SqlUtil.andExpressions(whereClause,
                getWhereClauseRestrictForParams(params));
        
        // Restricts name rows to the contacts already loaded by fetchContactsFiltered, which must
        // therefore run first.
        whereClause = SqlUtil.andExpressions(whereClause,
                StructuredName.CONTACT_ID
                        + " IN " + SqlUtil.formatInClause(getContactIds(contacts)));
        
        fetchStructuredNames(contacts, whereClause);
    }
    
    private void fetchStructuredNames(Map<String, ContactBuilder> contacts, String whereClause) {
        Cursor cursor = contentResolver.query(
                Data.CONTENT_URI, NAME_PROJECTION, whereClause, null, StructuredName.CONTACT_ID);
        try {
            while (cursor.moveToNext()) {
                String contactId = cursor.getString(cursor.getColumnIndex(StructuredName.CONTACT_ID));
                String firstName = cursor.getString(cursor
                        .getColumnIndex(StructuredName.GIVEN_NAME));
                String lastName = cursor.getString(cursor
                        .getColumnIndex(StructuredName.FAMILY_NAME));
                ContactBuilder contactBuilder = contacts.get(contactId);
                // Name rows for contacts that are not in the map are skipped.
                if (contactBuilder != null) {
                    //Keep the name row with the most non-empty name parts.
                    int weightingCurrentRow = (StringUtil.isEmptyOrNull(firstName) ? 0 : 1)
                            + (StringUtil.isEmptyOrNull(lastName) ? 0 : 1);
                    int weightingContact = (StringUtil.isEmptyOrNull(contactBuilder
                            .getFirstName()) ? 0 : 1)
                            + (StringUtil.isEmptyOrNull(contactBuilder.getLastName()) ? 0 : 1);
                    if (weightingCurrentRow > weightingContact) {
                        contactBuilder.setFirstName(firstName);
                        contactBuilder.setLastName(lastName);
                    }
                }
            }
        } finally {
            cursor.close();
        }
    }
    
    private void fetchPhoneNumbersUnfiltered(Map<String, ContactBuilder> contacts,
            GetPhoneContactsParams params) {
        String whereClause = getWhereClauseRestrictForParams(params);
        
        fetchPhoneNumbers(contacts, whereClause);
    }
    
    private void fetchPhoneNumbersFiltered(Map<String, ContactBuilder> contacts,
            GetPhoneContactsParams params) {
        String whereClause = getWhereClauseRestrictForParams(params);
        
        whereClause = SqlUtil.andExpressions(whereClause,
                Phone.CONTACT_ID + " IN " + SqlUtil.formatInClause(getContactIds(contacts)));
        fetchPhoneNumbers(contacts, whereClause);
    }
    
    /**
     * Adds each valid number to its contact's list, creating the list on first use. Contacts that
     * end up with no valid numbers keep a null list.
     */
    private void fetchPhoneNumbers(Map<String, ContactBuilder> contacts, String whereClause) {
        Cursor cursor = contentResolver.query(
                Phone.CONTENT_URI, PHONE_PROJECTION, whereClause, null, Phone.CONTACT_ID);
        SqlUtil.andExpressions(whereClause,
                Phone.CONTACT_ID + " IN " + SqlUtil.formatInClause(getContactIds(contacts)));
        try {
            while (cursor.moveToNext()) {
                String contactId = cursor.getString(cursor.getColumnIndex(Phone.CONTACT_ID));
                int type = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
                String rawPhoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                // Numbers rejected by the sanitizer give null here and are skipped without error.
                ContactPhoneNumber phoneNumber = createPhoneNumberIfValid(rawPhoneNumber, type);
                if (phoneNumber != null) {
                    ContactBuilder contactBuilder = contacts.get(contactId);
                    if (contactBuilder != null) {
                        List<ContactPhoneNumber> phoneNumberList
                                = contactBuilder.getPhoneNumbers();
                        if (phoneNumberList == null) {
                            phoneNumberList = Lists.newArrayList();
                            contactBuilder.setPhoneNumbers(phoneNumberList);
                        }
                        phoneNumberList.add(phoneNumber);
                    }
                }
            }
        } finally {
            cursor.close();
        }
    }
    
    private void fetchEmailAddressesUnfiltered(Map<String, ContactBuilder> contacts,
            GetPhoneContactsParams params) {
        String whereClause = getWhereClauseRestrictForParams(params);
        
        fetchEmailAddresses(contacts, whereClause);
    }
    
    private void fetchEmailAddressesFiltered(Map<String, ContactBuilder> contacts,
            GetPhoneContactsParams params) {
        String whereClause = getWhereClauseRestrictForParams(params);
        
        whereClause = SqlUtil.andExpressions(
                whereClause,
                Email.CONTACT_ID + " IN " + SqlUtil.formatInClause(getContactIds(contacts)));
        fetchEmailAddresses(contacts, whereClause);
    }
    
    private void fetchEmailAddresses(Map<String, ContactBuilder> contacts, String whereClause) {
        Cursor cursor = contentResolver.query(
                Email.CONTENT_URI, EMAIL_PROJECTION, whereClause, null, Email.CONTACT_ID);
        try {
            while (cursor.moveToNext()) {
                String contactId = cursor.getString(cursor.getColumnIndex(Email.CONTACT_ID));
                int type = cursor.getInt(cursor.getColumnIndex(Email.TYPE));
                String emailAddress = cursor.getString(cursor.getColumnIndex(Email.DATA));
                // Empty or null addresses are skipped, so a contact whose only e-mail row is blank
                // keeps a null list.
                if (!StringUtil.isEmptyOrNull(emailAddress)) {
                    ContactBuilder contactBuilder = contacts.get(contactId);
                    if (contactBuilder != null) {
                        List<ContactEmailAddress> emailList
                                = contactBuilder.getEmailAddresses();
                        if (emailList == null) {
                            emailList = Lists.newArrayList();
                            contactBuilder.setEmailAddresses(emailList);
                        }
                        emailList.add(new ContactEmailAddress(emailAddress, type, false));
                    }
                }
            }
        } finally {
            cursor.close();
        }
    }
    
    /**
     * Sorts the builder's own list in place, so the order set here is what build() sees.
     */
    private void sortPhoneNumbers(ContactBuilder contactBuilder) {
        List<ContactPhoneNumber> phoneNumbers = contactBuilder.getPhoneNumbers();
        if (phoneNumbers != null) {
            Collections.sort(phoneNumbers, ContactPhoneNumberComparator.getInstance());
        }
    }

    private void sortEmailAddresses(ContactBuilder contactBuilder) {
        List<ContactEmailAddress> emailAddresses = contactBuilder.getEmailAddresses();
        if (emailAddresses != null) {
            Collections.sort(emailAddresses, ContactEmailAddressComparator.getInstance());
        }
    }
    
    /** @return the new number, or <code>null</code> if the number is invalid. */
    private ContactPhoneNumber createPhoneNumberIfValid(String phoneNumber, int type) {
        // A null result from the sanitizer marks the number invalid. Otherwise the raw and
        // sanitized forms are both kept in the new ContactPhoneNumber.
        String strippedPhoneNumber = BelugaPhoneNumberUtils.sanitizeNumberForInvitations(
                phoneNumber);
        if (strippedPhoneNumber != null) {
            return new ContactPhoneNumber(phoneNumber, strippedPhoneNumber, type, false);
        }
        return null;
    }
    
    /**
     * Ids come out in the map's iteration order, with no duplicates because they come from
     * distinct map entries.
     */
    private Collection<String> getContactIds(Map<String, ContactBuilder> contacts) {
        List<String> contactIds = Lists.newArrayList();
        for (ContactBuilder contact : contacts.values()) {
            contactIds.add(contact.getAndroidId());
        }
        return contactIds;
    }
    
    private String getWhereClauseRestrictForParams(GetPhoneContactsParams params) {
        String whereClause = null;
        // The filter is tested as a bit flag. When the visible-group bit is not set, the result is
        // null and adds no restriction to the callers' where clauses.
        if ((params.getFilter() & GetPhoneContactsParams.PHONE_CONTACTS_FILTER_VISIBLE_GROUP) != 0) {
            whereClause = Phone.IN_VISIBLE_GROUP + " != 0";
        }
        return whereClause;
    }
}
