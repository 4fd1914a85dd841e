/*
 * Builds a prefix-search index over contact rows and answers multi-word queries against it.
 * addToIndex lowercases display names and first and last names and splits them on whitespace,
 * splits email addresses at "@", and maps every piece to its row in a TreeMultimap with sorted
 * keys. getMatchingRowsInIndex splits the query on both separators, collects the rows having a key
 * that starts with each term, and keeps only rows matching every term.
 */
package com.sylaza.beluga.contacts.tab;

import com.sylaza.beluga.common.ListRow;
import com.sylaza.beluga.contacts.Contact;
import com.sylaza.beluga.contacts.ContactEmailAddress;
import com.sylaza.beluga.contacts.ContactIdentifier;
import com.sylaza.beluga.debug.Tracer;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.regex.Pattern;

class ContactRowSearchIndex {
    private static final Pattern WHITE_SPACE_PATTERN = Pattern.compile("\\s");
    private static final Pattern AT_PATTERN = Pattern.compile("@");
    /**
     * Example: the query "ann@ex" becomes the two terms "ann" and "ex".
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile("\\s|@");

    /**
     * Keys are sorted for prefix scans; values form a set per key, so a word indexed twice for the
     * same row, as the display name is once per contact in a cluster, is stored once.
     */
    private final TreeMultimap<String, ContactRow> index = TreeMultimap.create(Ordering.natural(), Ordering.<ContactRow>arbitrary());

    void addToIndex(List<ListRow> rows) {
        Tracer tracer = Tracer.startTracer("ContactSearchIndex.indexRows");

        try{
            for(ListRow row : rows) {
                if (row instanceof ContactRow) {
                    ContactRow contactRow = (ContactRow) row;
                    for (Contact contact : contactRow.getContactCluster().getContacts()) {

                        addToIndex(index, contactRow.getDisplayName(), contactRow);

                        if (contact.hasFirstName())
                            addToIndex(index, contact.getFirstName(), contactRow);

                        if (contact.hasLastName())
                            addToIndex(index, contact.getLastName(), contactRow);

                    }

                    // Only email identifiers are indexed; other identifier types cannot be
                    // searched.
                    for (ContactIdentifier ci : contactRow.getContactCluster().getIdentifiers()) {
                        if (ci.getIdentifierType() == ContactIdentifier.IdentifierType.EMAIL) {
                            addEmailAddressToIndex(index, (ContactEmailAddress)ci, contactRow);
                        }
                    }
                }
            }
        } finally {
            tracer.stop();
        }
    }

    Set<ContactRow> getMatchingRowsInIndex(String filterString) {
        Set<ContactRow> currentResults = null;

        String [] filterTerms = TOKEN_PATTERN.split(filterString);

        // keys are sorted, so all keys starting with a term follow it contiguously in the tail map
        SortedMap<String, Collection<ContactRow>> submap = index.asMap();

        for(String filterTerm : filterTerms) {
            Set<ContactRow> rowsMatchingCurrentFilterTerm = Sets.newHashSet();
            // Example: for term "jo" the scan starts at the first key not below "jo", takes "joan"
            // and "john", and stops at "jp", which does not start with "jo".
            SortedMap<String, Collection<ContactRow>> headSubMap = submap.tailMap(filterTerm);
            for(Map.Entry<String, Collection<ContactRow>> stringCollectionEntry : headSubMap.entrySet()) {
                if (stringCollectionEntry.getKey().startsWith(filterTerm)){
                } else {
                    break;
                }
                rowsMatchingCurrentFilterTerm.addAll(stringCollectionEntry.getValue());
            }

            // The first term seeds the result and each later term is intersected with it, copied
            // because Sets.intersection returns a view.
            if (currentResults == null) {
                currentResults = rowsMatchingCurrentFilterTerm;
            } else {
                currentResults = Sets.newHashSet(Sets.intersection(currentResults, rowsMatchingCurrentFilterTerm));
            }
        }
        return currentResults;
    }

    private void addToIndex(TreeMultimap<String, ContactRow> newIndex, String label, ContactRow contactRow) {
        // Example: "Mary Ann Lee" indexes "mary", "ann" and "lee"; repeated whitespace yields
        // empty tokens.
        String [] labels = WHITE_SPACE_PATTERN.split(label.toLowerCase());

        for(String l : labels) {
            newIndex.put(l, contactRow);
        }
    }

    private void addEmailAddressToIndex(TreeMultimap<String, ContactRow> newIndex, ContactEmailAddress emailAddress, ContactRow contactRow) {
        String [] labels = AT_PATTERN.split(emailAddress.getEmailAddress().toLowerCase());

        for(String l : labels) {
            newIndex.put(l, contactRow);
        }
    }
}
