package com.sylaza.beluga.app;

import com.sylaza.beluga.cache.NewsCache;
import com.sylaza.beluga.cache.PodsCache;
import com.sylaza.beluga.database.PodsDatabaseSupplier;
import com.sylaza.beluga.prefs.BelugaSharedPreferences;
import com.google.inject.Inject;

import org.apache.http.client.CookieStore;

/**
 * Drops what belongs to the user who logged out, so the next user starts clean: the saved
 * credentials, cookie and me-user, the in-memory caches and the database. The logout operation
 * has already cleared the users and contacts caches.
 */
public class BelugaCacheCleaner {
    private final BelugaSharedPreferences belugaSharedPreferences;
    private final CookieStore cookieStore;
    private final PodsCache podsCache;
    private final NewsCache newsCache;
    private final PodsDatabaseSupplier podsDatabaseSupplier;

    @Inject
    BelugaCacheCleaner(BelugaSharedPreferences belugaSharedPreferences,
            CookieStore cookieStore,
            PodsCache podsCache,
            NewsCache newsCache,
            PodsDatabaseSupplier podsDatabaseSupplier) {
        this.belugaSharedPreferences = belugaSharedPreferences;
        this.cookieStore = cookieStore;
        this.podsCache = podsCache;
        this.newsCache = newsCache;
        this.podsDatabaseSupplier = podsDatabaseSupplier;
    }

    public void clearAllUserData() {
        belugaSharedPreferences.clearAllPerUserPreferences();
        cookieStore.clear();
        podsCache.clearAll();
        newsCache.clearAll();
        podsDatabaseSupplier.clearAllData();
    }
}
