/*
 * Turns server User records into Contact objects. The display name falls back to the email
 * address, and users with no email address produce null. The user's email address and each phone
 * number are wrapped as Beluga identifiers with mobile types. The list variant converts each user
 * in order and drops the nulls.
 */
package com.sylaza.beluga.contacts;

import com.sylaza.beluga.common.StringUtil;
import com.sylaza.beluga.pods.Name;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.server.UserWithJson;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public class ContactFactory {

  public Contact convertBelugaUserIntoContact(User user) {
    Name name = user.getName();
    String displayName = name.getFullName();

    // This fallback runs before the email check, so a nameless user whose email is also missing
    // still returns null below.
    if (StringUtil.isEmptyOrNull(displayName)) {
      displayName = user.getEmailAddress();
    }

    // Callers of the single-user method must handle null. convertBelugaUsersIntoContacts filters
    // it out.
    if (!user.hasEmailAddress()) {
      return null;
    }

    // 4 is the mobile email type
    ContactEmailAddress email = new ContactEmailAddress(user.getEmailAddress(),
        4, true);

    // The shared empty list is replaced by a new list only when numbers exist, so a user with no
    // numbers gets an empty phone list.
    List<ContactPhoneNumber> telephoneNumbers = Collections.emptyList();
    if (!user.getTelephoneNumbers().isEmpty()) {
      telephoneNumbers = Lists.newArrayList();
      // Each raw number serves as both the display and the canonical form. ContactPhoneNumber
      // requires the canonical form to be exactly 10 characters, so any other length throws
      // IllegalArgumentException here.
      for (String telephoneNumber : user.getTelephoneNumbers()) {
        // 2 is the mobile phone type
        ContactPhoneNumber contactPhoneNumber
            = new ContactPhoneNumber(telephoneNumber,
            telephoneNumber,
            2,
            true);
        telephoneNumbers.add(contactPhoneNumber);
      }
    }

    return Contact.newBuilder()
        .setBelugaId(user.getId())
        .setEmailAddresses(Collections.singletonList(email))
        .setPhoneNumbers(telephoneNumbers)

        .setDisplayName(displayName)
        .setFirstName(name.getFirstName())
        .setLastName(name.getLastName())
        .setBelugaImageHash(user.getImageHash())
        .setBelugaContactScore(user.getScore())

        .setIsInVisibleGroup(true)
        .setBelugaCreatedTimeMicroSeconds(user.getCreatedTimeMicroSeconds()).build();
  }

  /**
   * Keeps the input order and skips users without an email address. An empty input gives an empty
   * immutable list.
   */
  public ImmutableList<Contact> convertBelugaUsersIntoContacts(List<UserWithJson> usersWithJson) {
    ImmutableList.Builder<Contact> contactsBuilder = ImmutableList.builder();
    for (UserWithJson userWithJson : usersWithJson) {
      Contact contact = convertBelugaUserIntoContact(userWithJson.getUser());
      if (contact != null) {
        contactsBuilder.add(contact);
      }
    }
    return contactsBuilder.build();
  }
}
