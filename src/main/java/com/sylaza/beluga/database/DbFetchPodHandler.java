/*
 * Reads a pod, its newest updates and its members from local SQLite tables, and pages through
 * older updates. Stored JSON text is turned into model objects, and the raw JSON is kept beside
 * each one. Both fetch methods walk update rows in descending index order and accept them only
 * while the indices run consecutively and match the index inside each JSON. Any gap or mismatch
 * yields an empty update list instead of a partial one. fetchPodFromDb labels its result up to
 * date or stale by comparing the newest loaded index with the pod's update count, while
 * fetchUpdatesFromDb always returns FROM_CACHE_UP_TO_DATE with -1 times. Malformed JSON propagates
 * as JSONException.
 */
package com.sylaza.beluga.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.PodSummaryDeserializer;
import com.sylaza.beluga.pods.PodUpdate;
import com.sylaza.beluga.pods.PodUpdateDeserializer;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.pods.UserDeserializer;
import com.sylaza.beluga.server.DataFreshnessResult;
import com.sylaza.beluga.server.FetchMoreUpdatesResult;
import com.sylaza.beluga.server.FetchPodResult;
import com.sylaza.beluga.server.ItemWithJsonList;
import com.sylaza.beluga.server.PodSummaryWithJson;
import com.sylaza.beluga.server.PodUpdateWithJson;
import com.sylaza.beluga.server.UserWithJson;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Helper class for reading pods and their updates from the database.
 */
public class DbFetchPodHandler {
    private final SQLiteDatabase database;
    private final PodSummaryDeserializer podSummaryDeserializer;
    private final UserDeserializer userDeserializer;
    private final PodUpdateDeserializer podUpdateDeserializer;

    @Inject
    public DbFetchPodHandler(
            SQLiteDatabase database,
            PodSummaryDeserializer podSummaryDeserializer,
            UserDeserializer userDeserializer,
            PodUpdateDeserializer podUpdateDeserializer
    ) {
        this.database = database;
        this.podSummaryDeserializer = podSummaryDeserializer;
        this.userDeserializer = userDeserializer;
        this.podUpdateDeserializer = podUpdateDeserializer;
    }

    /*
        Takes a pod id and returns a {@link FetchPodResult} with the pod, its latest updates and its members.

        If the pod is not in the database, a result with NO_DATA is returned.
     */
    FetchPodResult fetchPodFromDb(String podId, int numToFetch) throws JSONException {
        String[] podCols = {"client_freshness_time", "server_freshness_time", "json"};
        PodSummaryWithJson podSummaryWithJson;
        Set<String> userIds = Sets.newHashSet();
        long clientTimeMicroseconds, serverTimeMicroseconds;

        String rawJson;

        // Only the first matching row is read. If the pod is missing, the method returns early
        // with NO_DATA, null parts and -1 for both times.
        Cursor cursorPods = database.query("pods", podCols, "pod_id=?", new String[] {podId}, null, null, null);
        try {
            if (cursorPods.moveToNext()) {
                clientTimeMicroseconds = cursorPods.getLong(0);
                serverTimeMicroseconds = cursorPods.getLong(1);
                rawJson = cursorPods.getString(2);
                JSONObject podJson = new JSONObject(new JSONTokener(rawJson));
                PodSummary podSummary = podSummaryDeserializer.deserialize(podJson);
                podSummaryWithJson = new PodSummaryWithJson(podSummary, rawJson);
                // The member ids gathered here drive the users query further down.
                userIds.addAll(podSummary.getMembersByIdMap().keySet());
            } else {
                return new FetchPodResult(
                        DataFreshnessResult.NO_DATA,
                        null,
                        null,
                        null,
                        -1L,
                        -1L
                );
            }
        } finally {
            cursorPods.close();
        }

        String[] updateCols = {"update_index", "json"};
        ImmutableList.Builder<PodUpdateWithJson> podUpdatesWithJsonBuilder = ImmutableList.builder();
        ImmutableList<PodUpdateWithJson> podUpdatesWithJson = null;
        // Rows come newest first and are capped at numToFetch. For example, with numToFetch 20 and
        // updates 0 to 49 stored, this reads indices 49 down to 30.
        Cursor cursorUpdates = database.query(
                "updates", updateCols, "pod_id=?", new String[]{podId}, null, null, "update_index DESC", numToFetch + ""
        );
        int lastIndex = -1;
        try {
            while (cursorUpdates.moveToNext()) {
                int index = cursorUpdates.getInt(0);

                rawJson = cursorUpdates.getString(1);

                // Each index must be exactly one below the previous one. For example, rows 49, 48,
                // 46 fail at 46, because 46 is not 47. The whole list is then emptied, which drops
                // 49 and 48 as well.
                if (lastIndex != -1 && index != lastIndex - 1) {
                    podUpdatesWithJson = ImmutableList.of();
                    break;
                }

                JSONObject updateJson = new JSONObject(new JSONTokener(rawJson));

                PodUpdate podUpdate = podUpdateDeserializer.deserialize(podId, updateJson);
                // The index column must agree with the index stored inside the JSON; a mismatch
                // empties the list the same way a gap does.
                if (index != podUpdate.getIndex()) {
                    podUpdatesWithJson = ImmutableList.of();
                    break;
                }
                podUpdatesWithJsonBuilder.add(new PodUpdateWithJson(podUpdate, rawJson));

                lastIndex = index;
            }
        } finally {
            cursorUpdates.close();
        }
        // A null value here means the loop finished without finding a gap or mismatch, so every
        // collected update is kept.
        if (podUpdatesWithJson == null) {
            podUpdatesWithJson = podUpdatesWithJsonBuilder.build();
        }

        ImmutableList.Builder<UserWithJson> usersWithJsonBuilder = ImmutableList.builder();

        String[] userCols = {"user_id", "json"};
        // The IN clause is built from the member ids of the pod summary, so only users who belong
        // to this pod are loaded.
        String whereClause = "user_id IN " + SqlUtil.formatInClause(userIds);
        Cursor cursorUsers = database.query("users", userCols, whereClause, null, null, null, null);
        try {
            while (cursorUsers.moveToNext()) {
                cursorUsers.getString(0);
                rawJson = cursorUsers.getString(1);

                JSONObject userJson = new JSONObject(new JSONTokener(rawJson));
                User user = userDeserializer.deserialize(userJson);
                usersWithJsonBuilder.add(new UserWithJson(user, rawJson));
            }
        } finally {
            cursorUsers.close();
        }

        // Check that the highest update index we pulled out of the table
        // is the pod's update count minus one.
        int maxUpdateNum = podSummaryWithJson.getPodSummary().getUpdateCount();
        // Because of the descending order, element 0 holds the newest update loaded, and an empty
        // list counts as index -1.
        int firstUpdateIndex = podUpdatesWithJson.isEmpty() ? -1 : podUpdatesWithJson.get(0).getPodUpdate().getIndex();
        // For example, an update count of 50 with newest index 49 is up to date, while a newest
        // index of 48, or an empty list, is stale. A pod with count 0 and no updates gives -1 ==
        // -1 and counts as up to date.
        DataFreshnessResult freshness =
                maxUpdateNum - 1 == firstUpdateIndex ?
                        DataFreshnessResult.FROM_CACHE_UP_TO_DATE :
                        DataFreshnessResult.FROM_CACHE_STALE;

        ItemWithJsonList<UserWithJson, User> userList = ItemWithJsonList.forItemsWithJson(usersWithJsonBuilder.build());
        ItemWithJsonList<PodUpdateWithJson, PodUpdate> podUpdateList = ItemWithJsonList.forItemsWithJson(podUpdatesWithJson);
        return new FetchPodResult(
                freshness,
                podSummaryWithJson,
                podUpdateList,
                userList,
                serverTimeMicroseconds,
                clientTimeMicroseconds
        );
    }

    /**
     * Returns at most numToFetch updates whose index is below startIndex + numToFetch, newest
     * first. For example, startIndex 10 and numToFetch 20 reads indices 29 down to 10 when all of
     * them are stored.
     */
    FetchMoreUpdatesResult fetchUpdatesFromDb(String podId, int startIndex, int numToFetch) throws JSONException {
        String [] updateCols = {"update_index", "json"};
        String rawJson;
        ImmutableList.Builder<PodUpdateWithJson> podUpdatesWithJsonBuilder = ImmutableList.builder();
        ImmutableList<PodUpdateWithJson> podUpdatesWithJson = null;
        Cursor cursorUpdates = database.query(
                "updates",
                updateCols,
                "pod_id=? AND update_index < ?",
                new String[]{podId, Integer.toString(startIndex + numToFetch)},
                null,
                null,
                "update_index DESC",
                Integer.toString(numToFetch)
        );
        int lastIndex = -1;
        try {
            while (cursorUpdates.moveToNext()) {
                int index = cursorUpdates.getInt(0);

                rawJson = cursorUpdates.getString(1);
                // The same consecutive-index and JSON-index checks apply as in fetchPodFromDb, so
                // any gap yields an empty page.
                if (lastIndex != -1 && index != lastIndex - 1) {
                    podUpdatesWithJson = ImmutableList.of();
                    break;
                }

                JSONObject updateJson = new JSONObject(new JSONTokener(rawJson));
                PodUpdate podUpdate = podUpdateDeserializer.deserialize(podId, updateJson);
                if (index != podUpdate.getIndex()) {
                    podUpdatesWithJson = ImmutableList.of();
                    break;
                }
                podUpdatesWithJsonBuilder.add(new PodUpdateWithJson(podUpdate, rawJson));

                lastIndex = index;
            }
        } finally {
            cursorUpdates.close();
        }
        // A null value means no break occurred, so the collected page is returned in full.
        if (podUpdatesWithJson == null) {
            podUpdatesWithJson = podUpdatesWithJsonBuilder.build();
        }

        // TODO: Support freshness
        return new FetchMoreUpdatesResult(
                DataFreshnessResult.FROM_CACHE_UP_TO_DATE,
                ItemWithJsonList.forItemsWithJson(podUpdatesWithJson),
                -1L,
                -1L
        );
    }
}
