package com.sylaza.beluga.cache;

import com.sylaza.beluga.auth.AuthPrefsUtil;
import com.sylaza.beluga.pods.User;
import com.google.common.base.Objects;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.annotation.concurrent.ThreadSafe;

/** Cache used for all data relating to users, including short names. */
@ThreadSafe
public class UsersCache {
    // Me. Volatile for safe publishing.
    private volatile User me;

    // Map from user ids to users.
    private final Map<String, User> usersById = Maps.newConcurrentMap();
    // Map from user ids to their short names.
    private final Map<String, String> shortNames = Maps.newConcurrentMap();

    private final AuthPrefsUtil authPrefsUtil;

    @Inject
    public UsersCache(final AuthPrefsUtil authPrefsUtil) {
        this.authPrefsUtil = authPrefsUtil;
    }

    /** Loads the saved me user. */
    public void init() {
        // me stays null until a user is saved, and getMe callers then receive null.
        me = authPrefsUtil.getMeUser();
    }

    /** Return me. */
    User getMe() {
        return me;
    }

    void setMe(User me) {
        this.me = me;
        // Added to usersById so short names are computed for me too, and then persisted.
        usersById.put(me.getId(), me);
        authPrefsUtil.saveMeUser(me);
        recomputeShortNames();
    }

    void updateUsers(Collection<User> users) {
        for (User user : users) {
            usersById.put(user.getId(), user);
            // Requires me to be set, since me.getId() is read for every user. It keeps me pointing
            // at the newest copy.
            if (Objects.equal(user.getId(), me.getId())) {
                me = user;
            }
        }
        recomputeShortNames();
    }

    Collection<User> getUsers() {
        return Collections.unmodifiableCollection(usersById.values());
    }

    User getUserById(String userId) {
        return usersById.get(userId);
    }

    String getShortName(String userId) {
        return shortNames.get(userId);
    }

    /**
     * usersById is kept; only the short names and me are dropped.
     */
    void clearAll() {
        shortNames.clear();
        me = null;
    }

    /** Recompute all the short names for all users. */
    private void recomputeShortNames() {
        // Short names are rebuilt from all users together on every change, not per user.
        NameComputer nameComputer = new NameComputer();
        Map<String, String> newShortNames = nameComputer.recomputeShortNames(usersById.values());
        shortNames.putAll(newShortNames);
        shortNames.keySet().retainAll(newShortNames.keySet());
    }
}
