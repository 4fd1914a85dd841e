/*
 * Wraps one contact paired with one of its identifiers as a single picker row. Names and the sort
 * key come from the contact, while the display and equivalency strings come from the identifier.
 * The row also holds a collation key and selection state that callers set.
 */
package com.sylaza.beluga.contacts.oldpicker;

import android.content.res.Resources;

import com.sylaza.beluga.contacts.Contact;
import com.sylaza.beluga.contacts.ContactWithIdentifier;

import java.text.CollationKey;

/**
 * Maps 1:1 with an email address, phone number, or other identifier.
 */
class ContactPickerContactRow implements ContactPickerRow {

  private final ContactWithIdentifier contactWithIdentifier;
  /**
   * Null until set. The row comparator fills it on the first comparison, so each row's sort key is
   * collated only once.
   */
  private CollationKey collationKey;
  private boolean selected;
  /**
   * Sticky flag: any setSelected(true) sets it and nothing here clears it. This keeps a selected
   * row in the adapter's filtered list even when its contact is outside the visible group.
   */
  private boolean everSelected;

  ContactPickerContactRow(ContactWithIdentifier contactWithIdentifier) {
    this.contactWithIdentifier = contactWithIdentifier;
  }

  public ContactWithIdentifier getContactWithIdentifier() {
    return contactWithIdentifier;
  }

  Contact getContact() {
    return contactWithIdentifier.getContact();
  }

  String getDisplayName() {
    return contactWithIdentifier.getContact().getDisplayName();
  }

  String getSortKey() {
    return contactWithIdentifier.getContact().getSortKey();
  }

  @Override
  public Type getType() {
    return Type.CONTACT;
  }

  String getEmailAndOrPhoneField(Resources resources) {
    return contactWithIdentifier.getIdentifier().getDisplayString(resources);
  }

  String getEquivalencyKey() {
    return contactWithIdentifier.getIdentifier().getCanonicalizedString();
  }

  CollationKey getCollationKey() {
    return collationKey;
  }

  void setCollationKey(CollationKey collationKey) {
    this.collationKey = collationKey;
  }

  boolean getSelected() {
    return selected;
  }

  void setSelected(boolean selected) {
    this.selected = selected;

    if (selected) {
      everSelected = true;
    }
  }

  public boolean getWasEverSelected() {
    return everSelected;
  }

}
