/*
 * Reads cached pod data out of SQLite and packages it as FetchPodsResult values, with no server
 * contact. Both methods first read the sync properties that the pod insert handler writes after
 * each server fetch. A missing server time (-1) means no fetch was ever recorded, and the result
 * is NO_DATA with null lists and -1 times. fetchPodsFromDb returns every cached pod plus the users
 * they reference. searchPods runs a full-text match over stored update text and returns only the
 * pods it hits, without users.
 */
package com.sylaza.beluga.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.PodSummaryDeserializer;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.pods.UserDeserializer;
import com.sylaza.beluga.server.DataFreshnessResult;
import com.sylaza.beluga.server.FetchPodsParams;
import com.sylaza.beluga.server.FetchPodsResult;
import com.sylaza.beluga.server.ItemWithJsonList;
import com.sylaza.beluga.server.PodSummaryWithJson;
import com.sylaza.beluga.server.UserWithJson;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class DbFetchPodsHandler {

  private final SQLiteDatabase database;
  private final DbPropertyUtil dbPropertyUtil;
  private final PodSummaryDeserializer podSummaryDeserializer;
  private final UserDeserializer userDeserializer;

  @Inject
  DbFetchPodsHandler(SQLiteDatabase database, DbPropertyUtil dbPropertyUtil,
      PodSummaryDeserializer podSummaryDeserializer, UserDeserializer userDeserializer) {
    this.database = database;
    this.dbPropertyUtil = dbPropertyUtil;
    this.podSummaryDeserializer = podSummaryDeserializer;
    this.userDeserializer = userDeserializer;
  }

  /**
   * Builds the full cached pod listing. The stale flag defaults to true, so a database that holds
   * a fetch time but no flag is reported as FROM_CACHE_STALE rather than up to date.
   */
  FetchPodsResult fetchPodsFromDb() throws JSONException {
    long lastGetPodsTimeServerMicroSeconds = dbPropertyUtil.getValueForKeyAsLong(
        "/sync/last_get_pods_server_time_microseconds", -1L);
    long lastGetPodsTimeClientMicroSeconds = dbPropertyUtil.getValueForKeyAsLong(
        "/sync/last_get_pods_client_time_microseconds", -1L);

    boolean isPodsTableOutOfDate = dbPropertyUtil.getValueForKeyAsBoolean(
        "/sync/pods_table_out_of_date", true);

    FetchPodsResult result;
    // -1 is the default returned when the key is absent, so this branch covers a database that has
    // never recorded a successful fetch.
    if (lastGetPodsTimeServerMicroSeconds == -1L) {
      result = new FetchPodsResult(
          DataFreshnessResult.NO_DATA,
          null,
          null,
          null,
          false,
          -1,
          -1);
    } else {
      DataFreshnessResult freshnessResult;
      if (isPodsTableOutOfDate) {
        freshnessResult = DataFreshnessResult.FROM_CACHE_STALE;
      } else {
        freshnessResult = DataFreshnessResult.FROM_CACHE_UP_TO_DATE;
      }

      ImmutableList.Builder<PodSummary> podSummaries = ImmutableList.builder();
      String[] podCols = new String[]
          { "pod_id",
            "update_time",
            "last_update_time",
            "json" };
      Set<String> userIds = Sets.newHashSet();
      // The returned list keeps the cursor order, so callers get pods sorted by last_update_time,
      // newest first.
      Cursor cursorPods = database.query(
          "pods", podCols, null, null, null, null,
          "last_update_time DESC");
      try {
        while (cursorPods.moveToNext()) {
          String podId = cursorPods.getString(0);
          long updateTimeMicroSeconds = cursorPods.getLong(1);
          long lastUpdateTimeMicroSeconds = cursorPods.getLong(2);
          String json = cursorPods.getString(3);
          // The stored json column is parsed back into a PodSummary; malformed JSON throws
          // JSONException out of the method, and the finally block still closes the cursor.
          JSONObject podJson = new JSONObject(new JSONTokener(json));
          PodSummary podSummary = podSummaryDeserializer.deserialize(podJson);
          // Member ids from every pod are gathered so the user pass below can keep only users who
          // belong to at least one cached pod.
          userIds.addAll(podSummary.getMembersByIdMap().keySet());
          podSummaries.add(podSummary);
        }
      } finally {
        cursorPods.close();
      }

      ImmutableList.Builder<User> usersBuilder = ImmutableList.builder();
      String[] userCols = new String[]
          { "user_id",
            "json" };
      // There is no WHERE clause: every user row is scanned and filtered in memory against the
      // member id set, so a stored user who is in no cached pod is left out.
      Cursor cursorUsers = database.query("users",
          userCols, null, null, null, null, null);
      try {
        while (cursorUsers.moveToNext()) {
          String userId = cursorUsers.getString(0);
          if (userIds.contains(userId)) {
            String json = cursorUsers.getString(1);
            JSONObject userJson = new JSONObject(new JSONTokener(json));
            User user = userDeserializer.deserialize(userJson);
            usersBuilder.add(user);
          }
        }
      } finally {
        cursorUsers.close();
      }

      ItemWithJsonList<PodSummaryWithJson, PodSummary> podSummaryList =
          ItemWithJsonList.forItems(podSummaries.build());
      ItemWithJsonList<UserWithJson, User> usersList = ItemWithJsonList.forItems(usersBuilder.build());
      result = new FetchPodsResult(
          freshnessResult,
          podSummaryList,
          usersList,
          ImmutableList.<String>of(),
          false,
          lastGetPodsTimeServerMicroSeconds,
          lastGetPodsTimeClientMicroSeconds);
    }

    return result;
  }

  /**
   * Answers a text search from the local cache alone. The filter string is bound as the argument
   * of an SQLite full-text MATCH, so it is read as full-text query syntax rather than as a literal
   * substring.
   */
  FetchPodsResult searchPods(FetchPodsParams fetchPodsParams) throws JSONException {
    long lastGetPodsTimeServerMicroSeconds = dbPropertyUtil.getValueForKeyAsLong(
        "/sync/last_get_pods_server_time_microseconds", -1L);
    long lastGetPodsTimeClientMicroSeconds = dbPropertyUtil.getValueForKeyAsLong(
        "/sync/last_get_pods_client_time_microseconds", -1L);
    boolean isPodsTableOutOfDate = dbPropertyUtil.getValueForKeyAsBoolean(
        "/sync/pods_table_out_of_date", true);

    FetchPodsResult result;
    if (lastGetPodsTimeServerMicroSeconds == -1L) {
      result = new FetchPodsResult(DataFreshnessResult.NO_DATA, null, null, null, false, -1, -1);
    } else {
      String[] searchUpdateCols = new String[]
          { "pod_id",
            "update_index" };
      Cursor cursorUpdates = database.query("updates_ft",
          searchUpdateCols, "text MATCH ?",
          new String[] { fetchPodsParams.getFilterString() }, null, null,
          "creation_time DESC");
      // Insertion-ordered set: a pod appears once, at the position of its most recent matching
      // update, and add returns false for repeats so they are not counted.
      Set<String> matchingPods = Sets.newLinkedHashSet();
      int numMatchesAdded = 0;
      try {
        // Collect up to 25 distinct pods, most recent matching update first.
        while (cursorUpdates.moveToNext() && numMatchesAdded < 25) {
          String podId = cursorUpdates.getString(0);
          int updateIndex = cursorUpdates.getInt(1); // Not needed.
          // Example: matches arriving for pods A, B, A, C give the set [A, B, C] and a count of 3;
          // the loop stops once 25 distinct pods are held or the cursor runs out.
          if (matchingPods.add(podId)) {
            numMatchesAdded++;
          }
        }
      } finally {
        cursorUpdates.close();
      }

      String[] podCols = new String[]
          { "pod_id",
            "update_time",
            "last_update_time",
            "json" };
      ImmutableList.Builder<PodSummary> podSummaries = ImmutableList.builder();
      // Each matching pod is looked up by id in its own query, which keeps the search order; an id
      // that has updates but no pods row yields no summary and is dropped.
      for (String podId : matchingPods) {
        Cursor cursorPods = database.query(
            "pods", podCols,
            "pod_id = ?",
            new String[] { podId }, null, null, null);
        try {
          if (cursorPods.moveToNext()) {
            long updateTimeMicroSeconds = cursorPods.getLong(1);
            long lastUpdateTimeMicroSeconds = cursorPods.getLong(2);
            String json = cursorPods.getString(3);
            JSONObject podJson = new JSONObject(new JSONTokener(json));
            PodSummary podSummary = podSummaryDeserializer.deserialize(podJson);
            podSummaries.add(podSummary);
          }
        } finally {
          cursorPods.close();
        }
      }

      // Here freshness is fixed to FROM_CACHE_UP_TO_DATE and the users list is null.
      DataFreshnessResult freshnessResult = DataFreshnessResult.FROM_CACHE_UP_TO_DATE;
      ItemWithJsonList<PodSummaryWithJson, PodSummary> podSummaryList =
          ItemWithJsonList.forItems(podSummaries.build());
      result = new FetchPodsResult(
          freshnessResult,
          podSummaryList,
          null,
          ImmutableList.<String>of(),
          false,
          lastGetPodsTimeServerMicroSeconds,
          lastGetPodsTimeClientMicroSeconds);
    }

    return result;
  }

}
