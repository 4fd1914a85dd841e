/*
 * Saves users as rows of user_id plus JSON in the users or contacts table.
 */
package com.sylaza.beluga.database;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sylaza.beluga.debug.BLog;
import com.sylaza.beluga.server.UserWithJson;
import com.google.inject.Inject;

import java.util.List;

public class DbInsertUsersHandler {

  private final SQLiteDatabase database;
  private final DbPropertyUtil dbPropertyUtil;

  private final String TAG = "DbInsertPodHandler";

  @Inject
  public DbInsertUsersHandler(SQLiteDatabase database, DbPropertyUtil dbPropertyUtil) {
    this.database = database;
    this.dbPropertyUtil = dbPropertyUtil;
  }

  void insertUsersIntoDatabase(List<UserWithJson> usersWithJson) {
    insertIntoDatabase(usersWithJson, "users");
  }

  /**
   * The server answers with the whole list, so it replaces the stored one.
   */
  void insertContactsIntoDatabase(List<UserWithJson> usersWithJson) {
    database.beginTransaction();
    try {
      // The clear and the refill share the outer transaction. The nested transaction in
      // insertIntoDatabase joins it, so a failed insert also undoes this delete and the old
      // contacts remain.
      database.delete("contacts", null, null);
      insertIntoDatabase(usersWithJson, "contacts");
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Replaces each user row by its key inside one transaction, and rethrows any SQLException after
   * logging it. The table name is used as given; the callers here pass only users or contacts.
   */
  void insertIntoDatabase(List<UserWithJson> usersWithJson, String table) {
    database.beginTransaction();
    try {
      for (UserWithJson userWithJson : usersWithJson) {
        ContentValues values = new ContentValues();
        values.put("user_id", userWithJson.getUser().getId());
        values.put("json", userWithJson.getJson());
        database.replaceOrThrow(table, "", values);
      }

      database.setTransactionSuccessful();
    } catch (SQLException e) {
      BLog.w(TAG, "SQLException", e);
      throw e;
    } finally {
      database.endTransaction();
    }
  }

}
