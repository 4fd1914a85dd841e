package com.sylaza.beluga.contacts.oldpicker;

import com.sylaza.beluga.contacts.Contact;
import com.sylaza.beluga.contacts.ContactEmailAddress;
import com.sylaza.beluga.contacts.ContactIdentifier;
import com.sylaza.beluga.contacts.ContactIdentifierUtils;
import com.sylaza.beluga.contacts.ContactPhoneNumber;
import com.sylaza.beluga.contacts.ContactWithIdentifier;

import java.text.Collator;
import java.util.Comparator;

/**
 * Comparator that uses a collator for ordering contact rows, with a fallback that orders
 * Beluga users before non-Beluga contacts with the same sort key. Rows of the same contact
 * are ordered by the weight of their identifier.
 */
class ContactPickerContactRowComparator implements Comparator<ContactPickerContactRow> {

  private final Collator collator;

  public ContactPickerContactRowComparator(Collator collator) {
    this.collator = collator;
  }

  @Override
  public int compare(ContactPickerContactRow lhs, ContactPickerContactRow rhs) {
    Contact lhsContact = lhs.getContact();
    Contact rhsContact = rhs.getContact();

    int result;

    // Same Contact instance, so these are two identifiers of one person: the higher weight sorts
    // first. For weights 3 and 1 this gives 1 - 3 = -2, so lhs comes first.
    if (lhsContact == rhsContact) {
      result = getWeightForRow(rhs) - getWeightForRow(lhs);
    } else {
      // Initialize the collation key for each row if we haven't already.
      if (lhs.getCollationKey() == null) {
        // Each key is built once per row and then reused, so sorting n rows builds at most n keys.
        lhs.setCollationKey(collator.getCollationKey(lhs.getSortKey()));
      }

      if (rhs.getCollationKey() == null) {
        rhs.setCollationKey(collator.getCollationKey(rhs.getSortKey()));
      }

      result = lhs.getCollationKey().compareTo(rhs.getCollationKey());

      // Here we try to account for the case of a same-named Beluga user and non-Beluga to
      // ensure that the two don't compare equal. The Beluga user comes first.
      if (result == 0 && lhsContact.hasBelugaId() && !rhsContact.hasBelugaId()) {
        result = -1;
      } else if (result == 0 && !lhsContact.hasBelugaId() && rhsContact.hasBelugaId()) {
        result = 1;
      }

      // Distinct contacts that still tie are kept apart, then rows are ordered by weight as above.
      if (result == 0) {
        result = Integer.compare(System.identityHashCode(lhsContact),
            System.identityHashCode(rhsContact));
      }
      if (result == 0) {
        result = getWeightForRow(rhs) - getWeightForRow(lhs);
      }
    }

    return result;
  }

  private int getWeightForRow(ContactPickerContactRow row) {
    // Identifiers that are neither email nor phone keep weight -1.
    int weight = -1;

    Contact contact = row.getContact();
    ContactWithIdentifier contactWithIdentifier = row.getContactWithIdentifier();
    ContactIdentifier identifier = contactWithIdentifier.getIdentifier();

    if (identifier.getIdentifierType() == ContactIdentifier.IdentifierType.EMAIL) {
      ContactEmailAddress email = (ContactEmailAddress) identifier;
      weight = ContactIdentifierUtils.getWeightForIdentifier(email);
    } else if (identifier.getIdentifierType() == ContactIdentifier.IdentifierType.PHONE) {
      ContactPhoneNumber phoneNumber = (ContactPhoneNumber) identifier;
      weight = ContactIdentifierUtils.getWeightForIdentifier(phoneNumber);
    }

    return weight;
  }

}
