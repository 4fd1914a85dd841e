/*
 * Creates and migrates the app's SQLite database pods_db at schema version 12. It holds pods,
 * updates and a full-text table of update fields, users, contacts, news and a key-value properties
 * table. SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is
 * lower, and which migration steps run depends on the old version.
 */
package com.sylaza.beluga.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sylaza.beluga.annotations.FromApplication;
import com.sylaza.beluga.debug.BLog;
import com.google.inject.Inject;

public class PodsDbOpenHelper extends SQLiteOpenHelper {
    private static final String TAG = "PodsDbOpenHelper";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old number on the next open, so
     * each increase needs a matching branch there.
     */
    private static final int DATABASE_VERSION = 12;

    private static final String DATABASE_NAME = "pods_db";
    private static final String PROPERTIES_TABLE_CREATE =
            "CREATE TABLE properties (key TEXT PRIMARY KEY, value TEXT)";
    private static final String PODS_TABLE_CREATE =
            "CREATE TABLE pods (pod_id TEXT PRIMARY KEY, update_count INTEGER, update_time INTEGER, "
                    + "last_update_time INTEGER, client_freshness_time INTEGER, "
                    + "server_freshness_time INTEGER, json TEXT)";
    private static final String PODS_TABLE_LAST_UPDATE_TIME_INDEX_CREATE =
            "CREATE INDEX pods_last_update_time_index ON pods ( last_update_time )";
    
    /**
     * The two-column primary key allows one row per update index within each pod.
     */
    private static final String UPDATES_TABLE_CREATE =
            "CREATE TABLE updates (pod_id TEXT, update_index INTEGER, creation_time INTEGER, "
                    + "json TEXT,ft_rowid INTEGER, "
                    + "CONSTRAINT updates_pk PRIMARY KEY (pod_id, update_index))";
    /**
     * Orders each pod's rows by update_index from highest to lowest.
     */
    private static final String UPDATES_TABLE_INDEX_CREATE =
            "CREATE INDEX updates_index ON updates (pod_id ASC, update_index DESC)";
    private static final String USERS_TABLE_CREATE =
            "CREATE TABLE users (user_id TEXT PRIMARY KEY, json TEXT)";
    
    private static final String CONTACTS_TABLE_CREATE = 
            "CREATE TABLE contacts (user_id TEXT PRIMARY KEY, json TEXT)";
    
    /**
     * An FTS3 virtual table, which is queried with MATCH over its columns.
     */
    private static final String UPDATES_FULL_TEXT_TABLE_CREATE = 
            "CREATE VIRTUAL TABLE updates_ft USING fts3 (pod_id, update_index, creation_time, name, text)";
    private static final String NEWS_TABLE_CREATE =
            "CREATE TABLE news (news_id TEXT PRIMARY KEY, creation_time INTEGER, json TEXT)";
    
    /**
     * Its descending order matches the newest-first query DbNewsHandler runs on news.
     */
    private static final String NEWS_TABLE_CREATION_TIME_INDEX =
            "CREATE INDEX news_creation_time_index ON news (creation_time DESC)";

    @Inject
    public PodsDbOpenHelper(@FromApplication Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each index is created right after its table, because an index needs its table to exist.
        db.execSQL(PODS_TABLE_CREATE);
        db.execSQL(PODS_TABLE_LAST_UPDATE_TIME_INDEX_CREATE);
        db.execSQL(PROPERTIES_TABLE_CREATE);
        db.execSQL(UPDATES_TABLE_CREATE);
        db.execSQL(UPDATES_TABLE_INDEX_CREATE);
        db.execSQL(USERS_TABLE_CREATE);
        db.execSQL(CONTACTS_TABLE_CREATE);
        db.execSQL(UPDATES_FULL_TEXT_TABLE_CREATE);
        db.execSQL(NEWS_TABLE_CREATE);
        db.execSQL(NEWS_TABLE_CREATION_TIME_INDEX);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        BLog.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        // Versions before 10 lose pods, properties, updates, users and contacts, and onCreate then
        // builds every table. oldVersion stays below 10, so the version 11 step below is skipped.
        if (oldVersion < 10) {
            db.execSQL("DROP INDEX IF EXISTS pods_last_update_time_index");
            db.execSQL("DROP TABLE IF EXISTS pods");
            db.execSQL("DROP TABLE IF EXISTS properties");
            db.execSQL("DROP INDEX IF EXISTS pods_last_update_time_index");  
            db.execSQL("DROP TABLE IF EXISTS updates");
            db.execSQL("DROP TABLE IF EXISTS users");
            db.execSQL("DROP TABLE IF EXISTS contacts");
            onCreate(db);
        } else if (oldVersion == 10) {
            // From version 10, only updates is rebuilt and the full-text table is added, so the
            // other tables keep their rows.
            db.execSQL("DROP TABLE IF EXISTS updates");
            db.execSQL(UPDATES_TABLE_CREATE);
            db.execSQL(UPDATES_FULL_TEXT_TABLE_CREATE);
            // Advancing oldVersion lets the version 11 step run next, so 10 to 12 applies both
            // steps while 11 to 12 applies only the news step.
            oldVersion = 11;
        } 
        if (oldVersion == 11) {
            // Drops and then recreates news and its index, which empties the cached news.
            db.execSQL("DROP TABLE IF EXISTS news");
            db.execSQL("DROP INDEX IF EXISTS news_creation_time_index");
            db.execSQL(NEWS_TABLE_CREATE);
            db.execSQL(NEWS_TABLE_CREATION_TIME_INDEX);
        }
    }
}
