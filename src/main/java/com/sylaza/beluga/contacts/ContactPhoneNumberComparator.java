/*
 * Sorts phone numbers so that the heaviest weight from ContactIdentifierUtils comes first, through
 * one shared stateless instance.
 */
package com.sylaza.beluga.contacts;

import java.util.Comparator;

public class ContactPhoneNumberComparator implements Comparator<ContactPhoneNumber> {

  private static ContactPhoneNumberComparator instance = new ContactPhoneNumberComparator();

  public static ContactPhoneNumberComparator getInstance() {
    return instance;
  }

  private ContactPhoneNumberComparator() {
  }

  /**
   * Reversed subtraction gives a descending order. For example, a Beluga phone (8) against a
   * mobile phone (6) gives 6 - 8 = -2, so the Beluga phone sorts first.
   */
  @Override public int compare(ContactPhoneNumber p1, ContactPhoneNumber p2) {
    return ContactIdentifierUtils.getWeightForIdentifier(p2)
        - ContactIdentifierUtils.getWeightForIdentifier(p1);
  }
}
