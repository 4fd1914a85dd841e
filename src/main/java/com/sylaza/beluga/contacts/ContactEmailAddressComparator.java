/*
 * Sorts email addresses so that the heaviest weight from ContactIdentifierUtils comes first,
 * through a single shared stateless instance.
 */
package com.sylaza.beluga.contacts;

import java.util.Comparator;

public class ContactEmailAddressComparator implements Comparator<ContactEmailAddress> {

  private static ContactEmailAddressComparator instance = new ContactEmailAddressComparator();

  public static ContactEmailAddressComparator getInstance() {
    return instance;
  }

  private ContactEmailAddressComparator() {
  }

  /**
   * Subtracts in reverse order to get a descending sort. For example, a Beluga address (7) against
   * an untyped one (1) gives 1 - 7 = -6, so the Beluga address sorts first.
   */
  @Override public int compare(ContactEmailAddress e1, ContactEmailAddress e2) {
    return ContactIdentifierUtils.getWeightForIdentifier(e2)
        - ContactIdentifierUtils.getWeightForIdentifier(e1);
  }
}
