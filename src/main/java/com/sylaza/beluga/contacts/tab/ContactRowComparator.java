/*
 * Orders contact rows by their clusters' sort keys using a Collator, computing each row's
 * collation key only once and caching it on the row.
 */
package com.sylaza.beluga.contacts.tab;

import java.text.Collator;
import java.util.Comparator;

public class ContactRowComparator implements Comparator<ContactRow> {
    private final Collator collator;

    public ContactRowComparator(Collator collator) {
        this.collator = collator;
    }

    @Override
    public int compare(ContactRow lhs, ContactRow rhs) {

        // A cached key is reused even if it was made by a different collator than this one.
        if (lhs.getCollationKey() == null) {
            lhs.setCollationKey(collator.getCollationKey(lhs.getSortKey()));
        }
        if (rhs.getCollationKey() == null) {
            rhs.setCollationKey(collator.getCollationKey(rhs.getSortKey()));
        }

        return lhs.getCollationKey().compareTo(rhs.getCollationKey());
    }
}
