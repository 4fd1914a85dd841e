/*
 * Merges a server pod listing into the cached pods table. insertPodSummariesIntoDatabase compares
 * the server summaries with the previous cached fetch, which indexPodSummaries indexes by id, and
 * rewrites only pods that are new or need updating. It then removes the pods the server reports as
 * deleted or, for a full listing, the pods the server no longer returns. It also records the sync
 * times and clears the stale flag that the fetch handler reads back.
 */
package com.sylaza.beluga.database;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sylaza.beluga.debug.BLog;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.server.DataFreshnessResult;
import com.sylaza.beluga.server.FetchPodsResult;
import com.sylaza.beluga.server.PodSummaryWithJson;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

class DbInsertPodsHandler {

  private final SQLiteDatabase database;
  private final DbPropertyUtil dbPropertyUtil;

  private final String TAG = "DbInsertPodsHandler";

  @Inject
  DbInsertPodsHandler(SQLiteDatabase database, DbPropertyUtil dbPropertyUtil) {
    this.database = database;
    this.dbPropertyUtil = dbPropertyUtil;
  }

  void insertPodSummariesIntoDatabase(FetchPodsResult previousFetchResult,
      FetchPodsResult serverFetchResult) {
    database.beginTransaction();

    try {
      Map<String, PodSummary> dbPodSummaryMap = indexPodSummaries(previousFetchResult);

      // fetchPodsFromDb and searchPods read these same keys, so after this call they report the
      // cache as up to date with these times.
      dbPropertyUtil.setValueForKey(
          "/sync/last_get_pods_server_time_microseconds",
          serverFetchResult.getServerTimeMicroseconds());
      dbPropertyUtil.setValueForKey(
          "/sync/last_get_pods_client_time_microseconds",
          serverFetchResult.getClientTimeMicroseconds());
      dbPropertyUtil.setValueForKey("/sync/pods_table_out_of_date", false);

      for (PodSummaryWithJson serverPodSummaryWithJson :
          serverFetchResult.getPodSummariesWithJson()) {
        PodSummary serverPodSummary = serverPodSummaryWithJson.getPodSummary();
        // This uses remove rather than get: anything left in the map afterwards is a cached pod
        // the server did not send, which the full-listing branch below deletes.
        PodSummary dbPodSummary = dbPodSummaryMap.remove(serverPodSummary.getId());
        if (dbPodSummary != null &&
            !DbPodsUtil.doesDbPodNeedsToBeUpdated(dbPodSummary, serverPodSummary)) {
          // Do not modify. We already have latest version.
          continue;
        }

        ContentValues values = new ContentValues();
        values.put("pod_id", serverPodSummary.getId());
        values.put("update_count",
            serverPodSummary.getUpdateCount());
        values.put("update_time",
            serverPodSummary.getUpdateTimeMicroSeconds());
        values.put("last_update_time",
            serverPodSummary.getLastPodUpdateTimeMicroSeconds());
        values.put("client_freshness_time",
            serverFetchResult.getClientTimeMicroseconds());
        values.put("server_freshness_time",
            serverFetchResult.getServerTimeMicroseconds());
        values.put("json", serverPodSummaryWithJson.getJson());
        database.replaceOrThrow("pods", "", values);
      }

      // Incremental results carry explicit deletions; only those ids are removed, leftovers in the
      // map are kept, and each deletion also clears that pod's updates rows.
      if (serverFetchResult.isIncrementalResults()) {
        Collection<String> deletedPodIds = serverFetchResult.getDeletedPodIds();
        for (String podIdDeleted : deletedPodIds) {
          database.delete("pods",
              "pod_id=?",
              new String[]{podIdDeleted});
          database.delete("updates",
              "pod_id=?",
              new String[]{podIdDeleted});
        }
      } else {
        // Pods cached locally but absent from a full server result are gone.
        for (PodSummary clientPodSummary : dbPodSummaryMap.values()) {
          // Example: the cache holds A, B and C and a full result returns A and B; C stays in the
          // map, and its pods and updates rows are deleted.
          database.delete("pods",
              "pod_id=?",
              new String[]{ clientPodSummary.getId() });
          database.delete("updates",
              "pod_id=?",
              new String[]{ clientPodSummary.getId() });
        }
      }

      database.setTransactionSuccessful();
    } catch (SQLException e) {
      BLog.w(TAG, "SQLException", e);
      throw e;
    } finally {
      database.endTransaction();
    }
  }

  /**
   * A NO_DATA previous result, as built by fetchPodsFromDb, carries no pod list, so an empty map
   * is used and every server pod is then written as new.
   */
  private Map<String, PodSummary> indexPodSummaries(FetchPodsResult previousFetchResult) {
    Map<String, PodSummary> map;
    if (previousFetchResult.getFreshness() == DataFreshnessResult.NO_DATA) {
      map = Collections.emptyMap();
    } else {
      map = Maps.newHashMap();
      for (PodSummary podSummary: previousFetchResult.getPodSummaries()) {
        map.put(podSummary.getId(), podSummary);
      }
    }
    return map;
  }

}
