package com.sylaza.beluga.cache;

import com.sylaza.beluga.news.NewsFeedActivityTab;
import com.sylaza.beluga.news.NewsItem;
import com.sylaza.beluga.prefs.BelugaSharedPreferences;
import com.sylaza.beluga.prefs.PrefKeys;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Holds the last fetched news items and when the user last viewed news. An item is new when it
 * was created after that time. The time and the count of new items are kept in the preferences,
 * so the badge survives a restart before news is fetched again.
 */
@ThreadSafe
public class NewsCache {
    private final BelugaSharedPreferences belugaSharedPreferences;

    @GuardedBy("this")
    private ImmutableList<NewsItem> newsItems = ImmutableList.of();

    @Inject
    public NewsCache(BelugaSharedPreferences belugaSharedPreferences) {
        this.belugaSharedPreferences = belugaSharedPreferences;
    }

    synchronized void setNewsItems(ImmutableList<NewsItem> newsItems) {
        this.newsItems = newsItems;
        saveNewNewsItemCount(countNewItems(getLastViewedTimestamp()));
    }

    /**
     * The number of items created after the last viewed time, of the types the news tab shows.
     */
    public synchronized int getNewNewsItemCount() {
        return belugaSharedPreferences.getInt(PrefKeys.NEWS_NEW_ITEMS, 0);
    }

    /**
     * Ms since the epoch; 0 when news has never been viewed.
     */
    public synchronized long getLastViewedTimestamp() {
        return belugaSharedPreferences.getLong(PrefKeys.NEWS_LAST_VIEWED_TIME_STAMP, 0L);
    }

    /**
     * Items up to the given creation time (ms) have been seen. The time never moves back.
     */
    public synchronized void markNewsViewed(long timestampMsSinceEpoch) {
        long lastViewed = Math.max(getLastViewedTimestamp(), timestampMsSinceEpoch);
        BelugaSharedPreferences.Editor editor = belugaSharedPreferences.edit();
        editor.putLong(PrefKeys.NEWS_LAST_VIEWED_TIME_STAMP, lastViewed);
        editor.putInt(PrefKeys.NEWS_NEW_ITEMS, countNewItems(lastViewed));
        editor.commit();
    }

    /**
     * Forgets the items and the viewed time, for the next user.
     */
    public synchronized void clearAll() {
        newsItems = ImmutableList.of();
        BelugaSharedPreferences.Editor editor = belugaSharedPreferences.edit();
        editor.remove(PrefKeys.NEWS_LAST_VIEWED_TIME_STAMP);
        editor.remove(PrefKeys.NEWS_NEW_ITEMS);
        editor.commit();
    }

    @GuardedBy("this")
    private int countNewItems(long lastViewed) {
        int count = 0;
        for (NewsItem newsItem : newsItems) {
            if (newsItem.getCreationTime() > lastViewed
                    && NewsFeedActivityTab.SUPPORTED_NEWS_ITEM_TYPES.contains(newsItem.getType())) {
                count++;
            }
        }
        return count;
    }

    @GuardedBy("this")
    private void saveNewNewsItemCount(int count) {
        BelugaSharedPreferences.Editor editor = belugaSharedPreferences.edit();
        editor.putInt(PrefKeys.NEWS_NEW_ITEMS, count);
        editor.commit();
    }
}
