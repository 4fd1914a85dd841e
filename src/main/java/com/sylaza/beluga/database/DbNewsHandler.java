/*
 * Serves the locally cached news feed and stores fresh news from the server.
 * getNewsItemsFromDatabase first reads the last recorded server and client times from the
 * properties table through DbPropertyUtil. If a server time exists, it returns rows of the news
 * table newest first, each rebuilt from its stored JSON by NewsItemDeserializer.
 * insertNewsItemsIntoDatabase takes a server result and, inside one transaction, records its two
 * times and writes each item's id, creation time and raw JSON, so a later read returns those items
 * with those times.
 */
package com.sylaza.beluga.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sylaza.beluga.debug.BLog;
import com.sylaza.beluga.news.NewsItem;
import com.sylaza.beluga.news.NewsItemDeserializer;
import com.sylaza.beluga.news.NewsItemWithJson;
import com.sylaza.beluga.server.DataFreshnessResult;
import com.sylaza.beluga.server.GetNewsParams;
import com.sylaza.beluga.server.GetNewsResult;
import com.sylaza.beluga.server.ItemWithJsonList;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Simple class that will handle database-specific read/writes of news items in a {@link SQLiteDatabase}.
 */
public class DbNewsHandler {

    private final String TAG = "DbInsertNewsHandler";

    private final SQLiteDatabase database;
    private final DbPropertyUtil dbPropertyUtil;
    private final NewsItemDeserializer newsItemDeserializer;

    @Inject
    public DbNewsHandler(final SQLiteDatabase database, final DbPropertyUtil dbPropertyUtil,
            final NewsItemDeserializer newsItemDeserializer) {
        this.database = database;
        this.dbPropertyUtil = dbPropertyUtil;
        this.newsItemDeserializer = newsItemDeserializer;
    }

    /* package */GetNewsResult getNewsItemsFromDatabase(final GetNewsParams getNewsParams)
            throws JSONException {
        // -1 is the fallback for a missing or unparsable property, and only the server time
        // decides whether any cached news is read.
        long serverTimeInMicroseconds =
                dbPropertyUtil.getValueForKeyAsLong(
                        DbProperties.LAST_GET_NEWS_SERVER_TIME_MICROSECONDS, -1);
        long clientTimeInMicroseconds =
                dbPropertyUtil.getValueForKeyAsLong(
                        DbProperties.LAST_GET_NEWS_CLIENT_TIME_MICROSECONDS, -1);

        GetNewsResult result;
        // With no recorded server time, NO_DATA is returned with no item list and both times set
        // to -1, and the news table is never queried.
        if (serverTimeInMicroseconds == -1) {
            result =
                    new GetNewsResult(DataFreshnessResult.NO_DATA, null, false,
                            -1L, -1L);
        } else {
            // Whenever a server time has been stored, cached rows are reported as up to date,
            // because no time comparison is made here to judge staleness.
            DataFreshnessResult freshnessResult = DataFreshnessResult.FROM_CACHE_UP_TO_DATE;
            
            int numItemsCollected = 0;
            // This caps the rows read: with five stored rows, maxItems 3 returns the three newest,
            // -1 returns all five and 0 returns an empty list.
            int maxItems = getNewsParams.getMaxItems();
            ImmutableList.Builder<NewsItem> newsItems = ImmutableList.builder();


            final String[] podCols = new String[] {
                    "news_id", "creation_time", "json",
            };
            // Ordering by creation_time descending matches news_creation_time_index, and it makes
            // the item limit keep the newest items.
            Cursor cursor =
                    database.query("news", podCols, null, null, null, null,
                            "creation_time DESC");
            // The finally block closes the cursor even when a row's JSON fails to parse and a
            // JSONException leaves the method.
            try {
                // A maxItems of -1 means no limit
                while (cursor.moveToNext() && (numItemsCollected < maxItems || maxItems == -1)) {
                    cursor.getString(0);
                    cursor.getLong(1);
                    String json = cursor.getString(2);
                    // The json column holds the item text exactly as insertNewsItemsIntoDatabase
                    // stored it from the server result.
                    JSONObject newsJson = new JSONObject(new JSONTokener(json));
                    NewsItem newsItem = newsItemDeserializer.deserialize(newsJson);
                    newsItems.add(newsItem);
                    numItemsCollected++;
                }
            } finally {
                cursor.close();
            }
            ItemWithJsonList<NewsItemWithJson, NewsItem> newsItemList = ItemWithJsonList.forItems(newsItems.build());
            // The stored times are returned with the items, so callers can tell when this cache
            // was last filled.
            result =
                    new GetNewsResult(freshnessResult, newsItemList, false,
                            serverTimeInMicroseconds, clientTimeInMicroseconds);
        }
        return result;
    }

    /* package */void insertNewsItemsIntoDatabase(GetNewsResult dbGetNewsResult,
            GetNewsResult serverGetNewsResult) {
        // Every write made on this database before endTransaction commits together or not at all.
        database.beginTransaction();
        try {
            // Update the properties with the new server and client times
            dbPropertyUtil.setValueForKey(DbProperties.LAST_GET_NEWS_SERVER_TIME_MICROSECONDS,
                    serverGetNewsResult.getServerTimeMicroseconds());
            dbPropertyUtil.setValueForKey(DbProperties.LAST_GET_NEWS_CLIENT_TIME_MICROSECONDS,
                    serverGetNewsResult.getClientTimeMicroseconds());

            for (NewsItemWithJson newsItemWithJson : serverGetNewsResult.getNewsItemsWithJson()) {
                NewsItem newsItem = newsItemWithJson.getNewsItem();
                ContentValues contentValues = new ContentValues();
                contentValues.put("news_id", newsItem.getId());
                contentValues.put("creation_time", newsItem.getCreationTimeMicroSeconds());
                contentValues.put("json", newsItemWithJson.getJson());
                // Replace removes any row with the same news_id primary key before inserting, so
                // an item received again overwrites its earlier copy instead of failing.
                database.replaceOrThrow("news", "", // nullColumnHack
                        contentValues);
            }
            // Without this mark, endTransaction rolls back every write made since
            // beginTransaction.
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            BLog.w(TAG, "SQLException", e);
            // The exception is logged and rethrown, so the caller still sees the failure after the
            // rollback in finally.
            throw e;
        } finally {
            database.endTransaction();
        }
    }

}
