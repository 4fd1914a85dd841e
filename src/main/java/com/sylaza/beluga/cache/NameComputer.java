package com.sylaza.beluga.cache;

import com.sylaza.beluga.pods.Name;
import com.sylaza.beluga.pods.User;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Maps;
import com.google.common.collect.Multiset;

import java.util.Collection;
import java.util.Map;

/**
 * Computes the short name shown for each user among a group of users: the first name where it is
 * unique in the group, else the first name and last initial, else the full name.
 */
class NameComputer {
    NameComputer() {
    }

    /**
     * Returns a map from user id to short name, with an entry for every user that has a name.
     */
    Map<String, String> recomputeShortNames(Collection<User> users) {
        Multiset<String> firstNames = HashMultiset.create();
        Multiset<String> firstNamesAndInitials = HashMultiset.create();
        for (User user : users) {
            Name name = user.getName();
            if (name != null && name.hasFirstName()) {
                firstNames.add(name.getFirstName());
                firstNamesAndInitials.add(name.getFirstNameAndLastInitial());
            }
        }

        Map<String, String> shortNames = Maps.newHashMap();
        for (User user : users) {
            Name name = user.getName();
            if (name == null) {
                continue;
            }
            String shortName;
            if (!name.hasFirstName()) {
                shortName = name.getFullName();
            } else if (firstNames.count(name.getFirstName()) == 1) {
                shortName = name.getFirstName();
            } else if (firstNamesAndInitials.count(name.getFirstNameAndLastInitial()) == 1) {
                shortName = name.getFirstNameAndLastInitial();
            } else {
                shortName = name.getFullName();
            }
            if (shortName != null) {
                shortNames.put(user.getId(), shortName);
            }
        }
        return shortNames;
    }
}
