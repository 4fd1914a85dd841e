/*
 * Stores and reads single text values by key in the properties table. Longs are saved as decimal
 * text and booleans as "1" or "0". They are parsed back with a default supplied by the caller for
 * values that are absent or unparsable.
 */
package com.sylaza.beluga.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.inject.Inject;

/**
 * Used to unify the semantics of retrieving and setting properties in the databases.
 */
public class DbPropertyUtil {
    private final SQLiteDatabase database;

    @Inject
    public DbPropertyUtil(SQLiteDatabase database) {
        this.database = database;
    }
    
    /**
     * Returns the value for key, or null when no row has that key; key is the table's primary key,
     * so at most one row can match.
     */
    public String getValueForKey(String key) {
        final String[] podCols = new String[] { 
            "value",
        };
        final String selection = "key=?";
        final String[] selectionArgs = new String[] { key };
        Cursor cursor =
                database.query("properties", podCols, selection, selectionArgs,
                        null, // groupBy
                        null, // having
                        null); // order by
        try {
            if (!cursor.moveToNext()) return null;
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * A stored "1500" gives 1500, while no row or a value of "abc" gives returnValueIfNull.
     */
    public long getValueForKeyAsLong(String key, long returnValueIfNull) {
        String value = getValueForKey(key);
        long asLong = returnValueIfNull;
        if (value != null) {
            try {
                asLong = Long.parseLong(value);
            } catch (NumberFormatException e) {
                // ignore, just return the default value
            }
        }
        return asLong;
    }
    
    /**
     * Any nonzero integer reads as true, so "2" gives true and "0" gives false, but text such as
     * "true" does not parse and gives the default.
     */
    public boolean getValueForKeyAsBoolean(String key, boolean returnValueIfNull) {
        String value = getValueForKey(key);
        boolean asBoolean = returnValueIfNull;

        if (value != null) {
            try {
                asBoolean = (Long.parseLong(value) != 0);
            } catch (NumberFormatException e) {
                // ignore, just return the default value
            }
        }
        return asBoolean;
    }
    
    public void setValueForKey(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // Replace swaps out any existing row with this key, so setting a key twice keeps only the
        // latest value, and a database error is thrown as SQLException.
        database.replaceOrThrow("properties", null, values);
    }

    public void setValueForKey(String key, long value) {
        setValueForKey(key, Long.toString(value));
    }

    public void setValueForKey(String key, boolean value) {
        setValueForKey(key, value ? "1" : "0");
    }
    
    
}
