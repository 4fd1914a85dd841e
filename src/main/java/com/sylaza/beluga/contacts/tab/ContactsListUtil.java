package com.sylaza.beluga.contacts.tab;

import com.sylaza.beluga.common.ListRow;
import com.sylaza.beluga.contacts.ContactCluster;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.text.Collator;
import java.text.Normalizer;
import java.util.Collections;
import java.util.List;

/**
 * Methods to support sorting contacts into a display list, along with section
 * headers.
 */
public class ContactsListUtil {
    public ContactsListUtil() {
    }

    /**
     * Tries to sort homogeneous contacts and generate contacts with headers, if headers supported.
     *
     * @param contactClusters the homogeneous contacts to sort
     * @return the contacts, maybe with headers if supported.
     */
    public ImmutableList<ListRow> sortWithHeaders(final List<ContactCluster> contactClusters) {
        ImmutableList<ListRow> rows;
        try{
            // Headers are built only when this class lookup succeeds. A ClassNotFoundException
            // selects the flat sorted list instead.
            Class.forName("java.text.sortAndGenerateWithHeaders");
            rows = sortWithHeadersInternal(contactClusters);
        } catch(ClassNotFoundException e) {
            rows = sortWithoutHeaders(contactClusters);
        }
        return rows;
    }

    /**
     * Rows are sorted first so names sharing an initial are contiguous. Each section then gets a
     * single header.
     */
    public ImmutableList<ListRow> sortWithHeadersInternal(final List<ContactCluster> contactClusters) {
        List<ContactRow> contactRows = Lists.newArrayList();
        for(final ContactCluster contactCluster : contactClusters) {
            ContactRow contactRow = new ContactRow(contactCluster);
            contactRows.add(contactRow);
        }
        sort(contactRows);

        final ImmutableList.Builder<ListRow> listBuilder = ImmutableList.builder();
        Character currentSectionHeaderChar = null;
        boolean firstSection = true;
        for(ContactRow contactRow : contactRows) {

            String displayName = contactRow.getSortKey();

            Character sectionHeaderChar = null;

            // NFD separates accented letters into a base letter plus combining marks, so "Émile"
            // falls under "E".
            String normalizedDisplayName = Normalizer.normalize(displayName, Normalizer.Form.NFD);
            if (normalizedDisplayName.length() > 0) {
                sectionHeaderChar = Character.toUpperCase(normalizedDisplayName.charAt(0));
            }
            // After uppercasing, only characters from 'A' to 'Z' keep their own section.
            // Everything else shares a header with an empty title.
            if (sectionHeaderChar != null && (sectionHeaderChar < 'A' || sectionHeaderChar > 'Z'))
                sectionHeaderChar = null;


            // firstSection forces a header before the first row, even when its character is null
            // and so equals the initial currentSectionHeaderChar.
            if (sectionHeaderChar != currentSectionHeaderChar || firstSection) {
                // add a section header
                String sectionHeaderTitle = sectionHeaderChar != null ? sectionHeaderChar.toString() : "";
                ContactSectionHeaderRow sectionHeader = new ContactSectionHeaderRow(sectionHeaderTitle);
                listBuilder.add(sectionHeader);
            }

            listBuilder.add(contactRow);

            currentSectionHeaderChar = sectionHeaderChar;
            firstSection = false;
        }
        return listBuilder.build();
    }

    /**
     * Sorts homogeneous contacts and generates contacts without headers.
     *
     * @param contactClusters the homogeneous contact clusters to sort
     * @return the contacts, without section headers
     */
    public ImmutableList<ListRow> sortWithoutHeaders(final List<ContactCluster> contactClusters) {
        List<ContactRow> contactRows = Lists.newArrayList();
        for(final ContactCluster contactCluster : contactClusters) {
            ContactRow contactRow = new ContactRow(contactCluster);
            contactRows.add(contactRow);
        }
        sort(contactRows);

        final ImmutableList.Builder<ListRow> listBuilder = ImmutableList.builder();
        for(ContactRow contactRow : contactRows) {
            listBuilder.add(contactRow);
        }
        return listBuilder.build();
    }

    private void sort(List<ContactRow> rows) {
        // Uses the default locale's collator, matching the order used when sorting filter results.
        final Collator collator = Collator.getInstance();
        Collections.sort(rows, new ContactRowComparator(collator));
    }
}
