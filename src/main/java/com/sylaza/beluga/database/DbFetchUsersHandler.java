/*
 * Reads cached users back from the contacts and users tables and wraps them, with their stored
 * JSON, in a GetOrSetBelugaContactsResult. fetchContactsFromDb picks which tables to read from the
 * request's filter. It passes a shared id set and list builder to fetchUsersOrContacts, which
 * appends only rows it has not already seen. The last set-contacts sync times are passed through
 * unchanged, and are -1 when never stored.
 */
package com.sylaza.beluga.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.pods.UserDeserializer;
import com.sylaza.beluga.server.DataFreshnessResult;
import com.sylaza.beluga.server.GetAllBelugaContactsParams;
import com.sylaza.beluga.server.GetOrSetBelugaContactsResult;
import com.sylaza.beluga.server.ItemWithJsonList;
import com.sylaza.beluga.server.UserWithJson;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DbFetchUsersHandler {

  private final SQLiteDatabase database;
  private final DbPropertyUtil dbPropertyUtil;
  private final UserDeserializer userDeserializer;

  @Inject
  public DbFetchUsersHandler(SQLiteDatabase database, DbPropertyUtil dbPropertyUtil,
      UserDeserializer userDeserializer) {
    this.database = database;
    this.dbPropertyUtil = dbPropertyUtil;
    this.userDeserializer = userDeserializer;
  }

  /**
   * ALL_CONTACTS reads both tables, BELUGA_CONTACTS only contacts, and BELUGA_USERS_IN_OTHER_PODS
   * only users; any other filter value yields an empty list. Freshness is always reported as
   * FROM_CACHE_UP_TO_DATE.
   */
  GetOrSetBelugaContactsResult fetchContactsFromDb(GetAllBelugaContactsParams params)
      throws JSONException {
    long lastSetContactsServerTimeMicroseconds = dbPropertyUtil.getValueForKeyAsLong(
        "/sync/last_set_contacts_server_time_microseconds", -1L);
    long lastSetContactsClientTimeMicroseconds = dbPropertyUtil.getValueForKeyAsLong(
        "/sync/last_set_contacts_client_time_microseconds", -1L);

    ImmutableList.Builder<UserWithJson> usersWithJsonBuilder = ImmutableList.builder();
    Set<String> userIdsFetched = Sets.newHashSet();
    if (params.getFilter() == GetAllBelugaContactsParams.ALL_CONTACTS ||
        params.getFilter() == GetAllBelugaContactsParams.BELUGA_CONTACTS) {
      fetchUsersOrContacts(
          "contacts",
          userIdsFetched,
          usersWithJsonBuilder);
    }

    // This pass runs after the contacts pass, so under ALL_CONTACTS a user present in both tables
    // is taken from contacts and the users row is skipped.
    if (params.getFilter() == GetAllBelugaContactsParams.ALL_CONTACTS ||
        params.getFilter() == GetAllBelugaContactsParams.BELUGA_USERS_IN_OTHER_PODS) {
      fetchUsersOrContacts(
          "users",
          userIdsFetched,
          usersWithJsonBuilder);
    }

    ImmutableList<UserWithJson> usersWithJson = usersWithJsonBuilder.build();
    ItemWithJsonList<UserWithJson, User> usersList =
        ItemWithJsonList.forItemsWithJson(usersWithJson);
    GetOrSetBelugaContactsResult result = new GetOrSetBelugaContactsResult(
        DataFreshnessResult.FROM_CACHE_UP_TO_DATE,
        usersList,
        lastSetContactsServerTimeMicroseconds,
        lastSetContactsClientTimeMicroseconds);

    return result;
  }

  /**
   * Appends each row whose user_id is not yet in userIdsFetched and then records that id, so
   * duplicates, within one table or across calls, keep only the first row read. The stored JSON
   * string is kept alongside the parsed User.
   */
  private void fetchUsersOrContacts(String table, Set<String> userIdsFetched,
      ImmutableList.Builder<UserWithJson> usersWithJsonBuilder) throws JSONException {
    String[] userCols = new String[]
        { "user_id",
          "json" };
    Cursor cursorUsers = database.query(table, userCols, null, null, null, null, null);
    try {
      while (cursorUsers.moveToNext()) {
        String userId = cursorUsers.getString(0);
        if (!userIdsFetched.contains(userId)) {
          String json = cursorUsers.getString(1);
          JSONObject userJson = new JSONObject(new JSONTokener(json));
          User user = userDeserializer.deserialize(userJson);
          usersWithJsonBuilder.add(new UserWithJson(user, json));
          userIdsFetched.add(userId);
        }
      }
    } finally {
      cursorUsers.close();
    }
  }

}
