package com.sylaza.beluga.database;

import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Supplier;
import com.google.inject.Inject;

import javax.annotation.concurrent.ThreadSafe;

/**
 * This is essentially a singleton provider for a {@link SQLiteDatabase} instance. Allocate one such
 * provider for your application, and it will supply the same {@link SQLiteDatabase} instance to
 * all consumers of this supplier.
 */
@ThreadSafe
public class PodsDatabaseSupplier implements Supplier<SQLiteDatabase> {
    private final PodsDbOpenHelper openHelper;
    private SQLiteDatabase db;

    @Inject
    public PodsDatabaseSupplier(final PodsDbOpenHelper openHelper) {
        this.openHelper = openHelper;
    }

    @Override
    public synchronized SQLiteDatabase get() {
        if (db == null) {
            db = openHelper.getWritableDatabase();
            // Pods kept from an earlier run are shown first, then brought up to date from the server.
            new DbPropertyUtil(db).setValueForKey(DbProperties.IS_PODS_TABLE_OUT_OF_DATE, true);
        }
        return db;
    }
    
    /**
     * Empties these tables but keeps the schema. Holds the same lock as get().
     */
    public synchronized void clearAllData() {
        SQLiteDatabase db = get();
        db.delete("pods", null, null);
        db.delete("updates", null, null);
        db.delete("properties", null, null);
        db.delete("users", null, null);
        db.delete("contacts", null, null);
        db.delete("updates_ft", null, null);
        db.delete("news", null, null);
    }
}
