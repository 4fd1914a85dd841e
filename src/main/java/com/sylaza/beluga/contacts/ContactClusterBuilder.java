package com.sylaza.beluga.contacts;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * Collects the contacts of one cluster while ContactsClusterer works. Builders are keyed by
 * identity in the clusterer's multimap, so equals and hashCode stay those of Object.
 */
public class ContactClusterBuilder {

    private final List<Contact> contacts = Lists.newArrayList();

    public ContactClusterBuilder() {
    }

    /**
     * The live list; callers add to it directly.
     */
    public List<Contact> getContacts() {
        return contacts;
    }

    public ContactCluster build() {
        return new ContactCluster(this);
    }
}
