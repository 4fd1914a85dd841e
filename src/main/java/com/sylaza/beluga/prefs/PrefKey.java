/*
 * Immutable string key for preferences, built by plain concatenation. extend adds a part with no
 * separator, so "/a" extended by "/b" gives "/a/b". startsWith and childPart compare raw prefixes,
 * and childPart throws IllegalArgumentException when the parent is not a prefix.
 */
package com.sylaza.beluga.prefs;

import com.google.common.base.Preconditions;

public class PrefKey {
    private final String key;
    
    PrefKey(String key) {
        this.key = key;
    }

    PrefKey(PrefKey parent, String part) {
        this.key = parent.getKey() + part;
    }
    
    public String getKey() {
        return key;
    }

    public PrefKey extend(String part) {
        return new PrefKey(this, part);
    }
    
    public boolean startsWith(PrefKey prefKey) {
        return key.startsWith(prefKey.getKey());
    }
    
    public String childPart(PrefKey parent) {
        Preconditions.checkArgument(key.startsWith(parent.getKey()));
        return key.substring(parent.getKey().length());
    }
}
