/*
 * Pairs a contact cluster with one contact and one of its phone numbers or email addresses, so
 * that a single contact can show up as several rows. The row also caches collation keys for
 * sorting by the contact or the cluster sort key.
 */
package com.sylaza.beluga.contacts.picker;

import com.sylaza.beluga.contacts.Contact;
import com.sylaza.beluga.contacts.ContactCluster;
import com.sylaza.beluga.contacts.ContactIdentifier;
import com.sylaza.beluga.contacts.ContactWithIdentifier;

import java.text.CollationKey;
import java.text.Collator;

class NewContactPickerRow  {
  private final ContactCluster contactCluster;
  private final ContactWithIdentifier contactWithIdentifier;

  /**
   * Filled in lazily by the getters below and then reused for the life of the row.
   */
  private CollationKey collationKeyForContact;
  private CollationKey collationKeyForCluster;

  public NewContactPickerRow(ContactCluster contactCluster,
      ContactWithIdentifier contactWithIdentifier) {
    this.contactCluster = contactCluster;
    this.contactWithIdentifier = contactWithIdentifier;
  }

  public ContactCluster getContactCluster() {
    return contactCluster;
  }

  public ContactWithIdentifier getContactWithIdentifier() {
    return contactWithIdentifier;
  }

  public Contact getContact() {
    return contactWithIdentifier.getContact();
  }

  public ContactIdentifier getIdentifier() {
    return contactWithIdentifier.getIdentifier();
  }

  /**
   * The key is computed with the collator from the first call and returned unchanged afterwards,
   * so callers must pass the same collator each time for comparisons to stay consistent.
   */
  public CollationKey getCollationKeyForContact(Collator collator) {
    if (collationKeyForContact == null) {
      collationKeyForContact = collator.getCollationKey(getContact().getSortKey());
    }

    return collationKeyForContact;
  }

  public CollationKey getCollationKeyForCluster(Collator collator) {
    if (collationKeyForCluster == null) {
      collationKeyForCluster = collator.getCollationKey(contactCluster.getSortKey());
    }

    return collationKeyForCluster;
  }

  @Override
  public String toString() {
    // Shows the contact's display name, whichever identifier the row carries.
    return getContact().getDisplayName();
  }
}
