/*
 * Writes single-pod changes to SQLite: one pod summary, a batch of pod updates, or the removal of
 * a pod. Each method runs in its own transaction and marks it successful only after every
 * statement has run. Any SQLException is logged and rethrown, and the transaction is ended in
 * finally, so a failure rolls back all of that method's writes.
 */
package com.sylaza.beluga.database;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sylaza.beluga.debug.BLog;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.PodUpdate;
import com.sylaza.beluga.server.PodSummaryWithJson;
import com.sylaza.beluga.server.PodUpdateWithJson;
import com.google.inject.Inject;

import java.util.List;

public class DbInsertPodHandler {

  private final SQLiteDatabase database;
  private final DbPropertyUtil dbPropertyUtil;

  private final String TAG = "DbInsertPodHandler";

  @Inject
  public DbInsertPodHandler(SQLiteDatabase database, DbPropertyUtil dbPropertyUtil) {
    this.database = database;
    this.dbPropertyUtil = dbPropertyUtil;
  }

  /**
   * Stores one server pod summary with its JSON and stamps the row with the caller's server and
   * client times. replaceOrThrow replaces an existing row that collides on a unique key instead of
   * failing.
   */
  void insertPodSummaryIntoDatabase(PodSummaryWithJson serverPodSummaryWithJson,
      long serverTimeMicroseconds, long clientTimeMicroseconds) {
    database.beginTransaction();
    try {
      PodSummary serverPodSummary = serverPodSummaryWithJson.getPodSummary();
      ContentValues values = new ContentValues();
      values.put("pod_id", serverPodSummary.getId());
      values.put("update_count",
          serverPodSummary.getUpdateCount());
      values.put("update_time",
          serverPodSummary.getUpdateTimeMicroSeconds());
      values.put("last_update_time",
          serverPodSummary.getLastPodUpdateTimeMicroSeconds());
      values.put("client_freshness_time",
          clientTimeMicroseconds);
      values.put("server_freshness_time",
          serverTimeMicroseconds);
      values.put("json", serverPodSummaryWithJson.getJson());
      database.replaceOrThrow("pods", "", values);

      database.setTransactionSuccessful();
    } catch (SQLException e) {
      BLog.w(TAG, "SQLException", e);
      throw e;
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Each update is written to two tables. It goes first to the full-text table updates_ft, and
   * that row id is then saved as ft_rowid in the updates row to link the two. The order is
   * required because the id exists only after the first insert. An empty list commits an empty
   * transaction.
   */
  void insertPodUpdatesIntoDatabase(List<PodUpdateWithJson> podUpdatesFromServer) {
    database.beginTransaction();
    try {
      for (PodUpdateWithJson podUpdateWithJson : podUpdatesFromServer) {
        PodUpdate podUpdate = podUpdateWithJson.getPodUpdate();
        ContentValues ftValues = new ContentValues();
        ftValues.put("pod_id", podUpdate.getPodId());
        ftValues.put("update_index",
            podUpdate.getIndex());
        ftValues.put("creation_time",
            podUpdate.getCreationTimeMicroSeconds());
        ftValues.put("name",
            podUpdate.getFullName());
        ftValues.put("text",
            podUpdate.getText());
        long ftRowId = database.replaceOrThrow(
            "updates_ft", "", ftValues);

        ContentValues values = new ContentValues();
        values.put("pod_id", podUpdate.getPodId());
        values.put("update_index", podUpdate.getIndex());
        values.put("creation_time",
            podUpdate.getCreationTimeMicroSeconds());
        values.put("json", podUpdateWithJson.getJson());
        values.put("ft_rowid", ftRowId);
        database.replaceOrThrow("updates", "", values);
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
   * Removes the pods row and the updates rows for the id together; an unknown id deletes nothing
   * and raises no error.
   */
  void deletePodFromDatabase(String podId) {
    database.beginTransaction();
    try {
      database.delete("pods",
          "pod_id=?",
          new String[] { podId});
      database.delete("updates",
          "pod_id=?",
          new String[]{ podId });

      database.setTransactionSuccessful();
    } catch (SQLException e) {
      BLog.w(TAG, "SQLException", e);
      throw e;
    } finally {
      database.endTransaction();
    }
  }

}
