/*
 * Gives each email or phone identifier a ranking weight that the two identifier comparators sort
 * by in descending order. Emails score 1 to 7 and phones score 2, 6 or 8, with Beluga identifiers
 * scoring highest in each group.
 */
package com.sylaza.beluga.contacts;

public class ContactIdentifierUtils {

  public static int getWeightForIdentifier(ContactEmailAddress email) {
    if (email.isBelugaIdentifier()) {
      return 7;
    }
    // 1 and 4 are the home and mobile email types
    final boolean isMarkedPersonal = email.getType() == 4
        || email.getType() == 1;
    // Matches by suffix of the lower-cased address only, so any address ending in one of these
    // strings counts.
    final boolean isGmailYahooOrHotmail =
        email.getEmailAddress().endsWith("gmail.com")
            || email.getEmailAddress().endsWith("yahoo.com")
            || email.getEmailAddress().endsWith("hotmail.com");

    if (isMarkedPersonal && isGmailYahooOrHotmail) {
      return 5;
    }

    if (isGmailYahooOrHotmail) {
      return 4;
    }

    if (isMarkedPersonal) {
      return 3;
    }

    return 1;
  }

  /**
   * A Beluga phone scores 8, a mobile (type 2) scores 6, and any other type scores 2.
   */
  public static int getWeightForIdentifier(ContactPhoneNumber phone) {
    if (phone.isBelugaIdentifier()) {
      return 8;
    }
    // 2 is the mobile phone type
    return phone.getType() == 2 ? 6 : 2;
  }
}
