/*
 * Supports prefix search over contacts. Lower-cased words from names and the parts of email
 * addresses around "@" become keys in a sorted multimap that point to contacts. A query is split
 * on whitespace and "@", each token collects every contact under a key starting with it, and the
 * per-token sets are intersected.
 */
package com.sylaza.beluga.contacts;

import com.sylaza.beluga.debug.Tracer;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.regex.Pattern;

public class ContactSearchIndex {
  private static final Pattern WHITE_SPACE_PATTERN = Pattern.compile("\\s");
  private static final Pattern AT_PATTERN = Pattern.compile("@");
  private static final Pattern TOKEN_PATTERN = Pattern.compile("\\s|@");

  /**
   * Natural key order keeps all keys sharing a prefix next to each other, which the tailMap scan
   * relies on. Ordering.arbitrary lets Contact values be stored without being Comparable.
   */
  private final TreeMultimap<String,Contact> index
      = TreeMultimap.create(Ordering.natural(), Ordering.arbitrary());

  /**
   * Adds to the existing index without clearing it first.
   */
  void addToIndex(List<Contact> contacts) {
    Tracer tracer = Tracer.startTracer("ContactSearchIndex.indexRows");
    try {
      for (Contact contact : contacts) {
        addToIndex(index, contact.getDisplayName(), contact);

        if (contact.hasFirstName()) {
          addToIndex(index, contact.getFirstName(), contact);
        }
        if (contact.hasLastName()) {
          addToIndex(index, contact.getLastName(), contact);
        }

        for (ContactEmailAddress emailAddress : contact.getEmailAddresses()) {
          addEmailAddressToIndex(index, emailAddress, contact);
        }
      }
    } finally {
      tracer.stop();
    }
  }

  /**
   * For example, "ann smi" splits into "ann" and "smi", and only contacts with a key starting
   * "ann" and a key starting "smi" survive. A query made only of separators splits into no tokens
   * and returns null, while "" matches every key.
   */
  Set<Contact> getMatchingRowsInIndex(String prefix) {
    Set<Contact> currentResults = null;
    String[] parts = TOKEN_PATTERN.split(prefix);

    SortedMap<String, Collection<Contact>> map = index.asMap();

    for (String part : parts) {
      Set<Contact> inIndex = Sets.newHashSet();

      // tailMap starts at the first key at or after the token. Because matching keys are
      // contiguous, the scan stops at the first key lacking the prefix.
      SortedMap<String, Collection<Contact>> tailMap = map.tailMap(part);
      for (Map.Entry<String, Collection<Contact>> entry : tailMap.entrySet()) {
        if (entry.getKey().startsWith(part)) {
          inIndex.addAll(entry.getValue());
        } else {
          break;
        }
      }

      if (currentResults != null) {
        // Sets.intersection returns a live view, so it is copied into a new set before the next
        // round.
        currentResults = Sets.newHashSet(Sets.intersection(currentResults, inIndex));
      } else {
        currentResults = inIndex;
      }
    }

    return currentResults;
  }

  private void addToIndex(
      TreeMultimap<String,Contact> newIndex,
      String token, Contact contact) {
    // Splits on single whitespace characters, so "Mary Ann" is indexed under "mary" and "ann".
    String[] parts = WHITE_SPACE_PATTERN.split(token.toLowerCase());

    for (String part : parts) {
      newIndex.put(part, contact);
    }
  }

  private void addEmailAddressToIndex(
      TreeMultimap<String,Contact> newIndex,
      ContactEmailAddress emailAddress,
      Contact contact) {
    String[] parts = AT_PATTERN.split(emailAddress.getEmailAddress().toLowerCase());

    for (String part : parts) {
      newIndex.put(part, contact);
    }
  }
}
