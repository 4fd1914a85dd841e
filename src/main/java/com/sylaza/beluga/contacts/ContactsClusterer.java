/*
 * Groups contacts that likely describe the same person. Contacts are handled one by one in
 * iteration order. Each joins the first existing cluster that shares one of its canonical
 * identifiers and whose members all have a similar name, or else starts a new cluster. All its
 * identifiers are then mapped to that cluster, so the result depends on input order. WorkingResult
 * holds the cluster list and the identifier map for a single run.
 */
package com.sylaza.beluga.contacts;

import com.sylaza.beluga.common.EditDistanceUtil;
import com.sylaza.beluga.common.StringUtil;
import com.google.common.base.Objects;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;

public class ContactsClusterer {


  /**
   * A plain Iterable has no size, so 100 is used as the presizing hint. A Collection argument
   * resolves to the overload below at compile time.
   */
  public List<ContactCluster> clusterContacts(Iterable<Contact> contacts) {
    WorkingResult workingResult = new WorkingResult(100);

    return clusterContacts(contacts, workingResult);
  }

  public List<ContactCluster> clusterContacts(Collection<Contact> contacts) {
    WorkingResult workingResult = new WorkingResult(contacts.size());

    return clusterContacts(contacts, workingResult);
  }


  private List<ContactCluster> clusterContacts(
      Iterable<Contact> contacts,
      WorkingResult workingResult) {
    for (Contact contact : contacts) {
      clusterContact(contact, workingResult);
    }

    List<ContactCluster> clusters
        = Lists.newArrayListWithExpectedSize(workingResult.clusters.size());
    // Clusters come out in the order they were created.
    for (ContactClusterBuilder clusterBuilder : workingResult.clusters) {
      clusters.add(clusterBuilder.build());
    }
    return clusters;
  }

  private void clusterContact(
      Contact contact,
      WorkingResult workingResult) {
    ContactClusterBuilder matchedCluster =
        findClusterToMergeInto(contact, workingResult.clustersByIdentifier);

    if (matchedCluster == null) {
      matchedCluster = new ContactClusterBuilder();
      workingResult.clusters.add(matchedCluster);
    }

    // Every identifier is mapped to the chosen cluster, including the ones that did not cause the
    // match, so later contacts can join through any of them. HashMultimap stores a repeated key
    // and cluster pair only once.
    matchedCluster.getContacts().add(contact);
    for (ContactIdentifier identifier : contact.getAllIdentifiers()) {
      workingResult.clustersByIdentifier.put(
          identifier.getCanonicalizedString(),
          matchedCluster);
    }
  }

  /**
   * Identifiers are tried in the contact's order, and the first cluster that passes wins, so
   * earlier identifiers take priority.
   */
  private ContactClusterBuilder findClusterToMergeInto(
      Contact contact,
      Multimap<String, ContactClusterBuilder> clustersByIdentifier) {
    for (ContactIdentifier identifier : contact.getAllIdentifiers()) {
      String key = identifier.getCanonicalizedString();

      if (!clustersByIdentifier.containsKey(key)) {
        continue;
      }

      // One key can map to several clusters when an earlier name check refused a merge.
      for (ContactClusterBuilder cluster : clustersByIdentifier.get(key)) {
        boolean closeEnough = true;

        // A single dissimilar member disqualifies the whole cluster.
        for (Contact contactInCluster : cluster.getContacts()) {
          if (!areContactNamesSimilar(contact, contactInCluster)) {
            closeEnough = false;
          }
        }

        if (closeEnough) {
          return cluster;
        }
      }
    }

    return null;
  }

  private boolean areContactNamesSimilar(Contact c1, Contact c2) {
    // An empty display name on either side counts as similar, so an unnamed contact joins any
    // cluster sharing one of its identifiers.
    if (StringUtil.isEmptyOrNull(c1.getDisplayName()) || StringUtil.isEmptyOrNull(c2.getDisplayName())) {
      return true;
    }

    String firstName1 = StringUtil.makeSafe(c1.getFirstName()).toLowerCase();
    String firstName2 = StringUtil.makeSafe(c2.getFirstName()).toLowerCase();

    String lastName1 = StringUtil.makeSafe(c1.getLastName()).toLowerCase();
    String lastName2 = StringUtil.makeSafe(c2.getLastName()).toLowerCase();

    // For example, "John Smith" and "John S" share the first name "john" (more than 2 characters),
    // and the one-letter last name "s" starts with the same character as "smith", so they match.
    if (Objects.equal(firstName1, firstName2) && firstName1.length() > 2) {
      // same first name and 3+ characters long

      if (Objects.equal(lastName1, lastName2)) {
        // same last name... it's a match!
        return true;
      }

      //consider empty last names to be equivalent
      if (StringUtil.isEmptyOrNull(lastName1) || StringUtil.isEmptyOrNull(lastName2)) {
        return true;
      }

      if ((lastName1.length() == 1 || lastName2.length() == 1)
          && lastName1.charAt(0) == lastName2.charAt(0)) {
        // different last names, but same first initial... it's a match!
        return true;
      }
    }

    // For example, "Jon Smith" and "Jonathan Smith" share the last name "smith", both first names
    // are longer than 1 character, and "jonathan" starts with "jon", so they match.
    if (Objects.equal(lastName1, lastName2) && lastName1.length() > 2
        && firstName1.length() > 1
        && firstName2.length() > 1) {
      // same last name, 3+ characters long
      // and one first name starts with the other... it's a match!
      if (firstName1.startsWith(firstName2) || firstName2.startsWith(firstName1)) {
        return true;
      }
    }

    String displayName1 = StringUtil.makeSafe(c1.getDisplayName()).toLowerCase();
    String displayName2 = StringUtil.makeSafe(c2.getDisplayName()).toLowerCase();
    // Falls back to comparing the lower-cased display names. For example, "jon smith" against
    // "john smith" has a distance of 1, which is under 3, so they match.
    return EditDistanceUtil.getLevenshteinDistance(displayName1, displayName2) < 3;
  }

  /**
   * Per-run state, created fresh by each public clusterContacts call and discarded afterwards.
   */
  private static class WorkingResult {
    final List<ContactClusterBuilder> clusters;
    final Multimap<String,ContactClusterBuilder> clustersByIdentifier;

    WorkingResult(int expectedSize) {
      this.clusters = Lists.newArrayListWithExpectedSize(expectedSize);
      // The multimap is sized for expectedSize keys with about one cluster per key.
      this.clustersByIdentifier = HashMultimap.create(expectedSize, 1);
    }
  }
}
