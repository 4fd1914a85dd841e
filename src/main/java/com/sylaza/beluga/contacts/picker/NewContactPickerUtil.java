package com.sylaza.beluga.contacts.picker;

import com.sylaza.beluga.contacts.Contact;
import com.sylaza.beluga.contacts.ContactCluster;
import com.sylaza.beluga.contacts.ContactEmailAddress;
import com.sylaza.beluga.contacts.ContactPhoneNumber;
import com.sylaza.beluga.contacts.ContactWithIdentifier;
import com.sylaza.beluga.contacts.ContactsClustererResult;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Builds contact identifiers and contact picker rows from contact clusters.
 */
class NewContactPickerUtil {
  private static final boolean ALLOW_INVITING_EMAILS = true;

  /**
   * Rows keep cluster order. Within a single-contact cluster, phone numbers come before email
   * addresses. An empty cluster list gives an empty result.
   */
  ImmutableList<ContactWithIdentifier> generateContactsWithIdentifiers(
      List<ContactCluster> clusters) {

    ImmutableList.Builder<ContactWithIdentifier> contactsWithIdentifiers =
        ImmutableList.builder();

    for (ContactCluster cluster : clusters) {
      List<Contact> contacts = cluster.getContacts();

      // If we only have one contact in the cluster, surface only that contact's phone numbers
      // and email addresses, without deduplication.
      if (contacts.size() == 1) {
        Contact contact = contacts.get(0);

        addIdentifiers(contactsWithIdentifiers, contact);
      } else {
        // If we have multiple contacts in a cluster, show all their contact identifiers,
        // deduplicated across the contacts in the cluster.  The first contact owning a contact
        // identifier becomes the contact to which that identifier belongs.

        Map<String, ContactWithIdentifier> contactsWithIdentifiersForCluster = Maps.newHashMap();

        // First add all Beluga contacts.
        for (Contact contact : cluster.getContacts()) {
          if (contact.hasBelugaId()) {
            addIdentifiersIfNotAlreadyAdded(contactsWithIdentifiersForCluster, contact);
          }
        }

        // Now add all other contacts other than Beluga contacts.
        for (Contact contact : cluster.getContacts()) {
          if (!contact.hasBelugaId()) {
            addIdentifiersIfNotAlreadyAdded(contactsWithIdentifiersForCluster, contact);
          }
        }

        // HashMap iteration order is unspecified, so identifiers within a multi-contact cluster
        // come out in no fixed order.
        contactsWithIdentifiers.addAll(contactsWithIdentifiersForCluster.values());
      }
    }
    return contactsWithIdentifiers.build();
  }

  ImmutableList<NewContactPickerRow> getRowsForContacts(ContactsClustererResult contactClusters,
      ImmutableList<ContactWithIdentifier> contactsWithIdentifiers) {

    ImmutableMap<Contact, ContactCluster> clustersByContact = contactClusters.getClustersByContact();

    ImmutableList.Builder<NewContactPickerRow> rowsBuilder = ImmutableList.builder();

    for (ContactWithIdentifier contactWithIdentifier : contactsWithIdentifiers) {
      // ImmutableMap.get returns null for a contact missing from the map, giving a row with a null
      // cluster.
      ContactCluster contactCluster = clustersByContact.get(contactWithIdentifier.getContact());

      rowsBuilder.add(new NewContactPickerRow(contactCluster, contactWithIdentifier));
    }

    return rowsBuilder.build();
  }

  private void addIdentifiers(ImmutableList.Builder<ContactWithIdentifier> contactsWithIdentifiers,
      Contact contact) {
    for (ContactPhoneNumber phoneNumber : contact.getPhoneNumbers()) {
      contactsWithIdentifiers.add(new ContactWithIdentifier(contact, phoneNumber));
    }

    // When this is false, email addresses are skipped in both the single and the multi-contact
    // paths.
    if (ALLOW_INVITING_EMAILS) {
      for (ContactEmailAddress email : contact.getEmailAddresses()) {
        contactsWithIdentifiers.add(new ContactWithIdentifier(contact, email));
      }
    }
  }

  private void addIdentifiersIfNotAlreadyAdded(
      Map<String, ContactWithIdentifier> contactWithIdentifiers, Contact contact) {

    for (ContactPhoneNumber phoneNumber : contact.getPhoneNumbers()) {
      // Phones are keyed by their canonicalized form, so differently formatted copies of one
      // number collapse to one entry. Emails are keyed by the address string exactly as stored.
      String key = phoneNumber.getCanonicalizedString();

      if (!contactWithIdentifiers.containsKey(key)) {
        contactWithIdentifiers.put(key, new ContactWithIdentifier(contact, phoneNumber));
      }
    }

    if (ALLOW_INVITING_EMAILS) {
      for (ContactEmailAddress email : contact.getEmailAddresses()) {
        String key = email.getEmailAddress();

        if (!contactWithIdentifiers.containsKey(key)) {
          contactWithIdentifiers.put(key, new ContactWithIdentifier(contact, email));
        }
      }
    }
  }
}
