/*
 * Wraps one contact cluster as a list row, exposing its display name and sort key and caching a
 * collation key that ContactRowComparator fills in on first comparison.
 */
package com.sylaza.beluga.contacts.tab;

import com.sylaza.beluga.common.ListRow;
import com.sylaza.beluga.contacts.ContactCluster;

import java.text.CollationKey;

public class ContactRow implements ListRow {
    private final ContactCluster contactCluster;
    /**
     * Null until the row is first compared; set once and then reused.
     */
    private CollationKey collationKey;

    ContactRow(ContactCluster contactCluster) {
        this.contactCluster = contactCluster;
    }

    public ContactCluster getContactCluster() {
        return contactCluster;
    }

    public Type getType() {
        return Type.CONTACT_ROW;
    }

    String getDisplayName() {
        return contactCluster.getDisplayName();
    }

    String getSortKey() {
        return contactCluster.getSortKey();
    }

    CollationKey getCollationKey() {
        return collationKey;
    }

    void setCollationKey(CollationKey collationKey) {
        this.collationKey = collationKey;
    }
}
