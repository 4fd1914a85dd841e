package com.sylaza.beluga.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import java.util.Map;
import java.util.Set;

/**
 * Helper class for reading data from the database.
 */
public class DbCache {
    private final SQLiteDatabase database;

    @Inject
    public DbCache(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Gets the pods that are not up-to-date in the local database.
     *
     * A pod is not up-to-date if we haven't downloaded any updates or
     * we didn't download all the updates.
     *
     * Returns the set of not up-to-date pod ids.
     */
    public Set<String> getOutOfDatePods() {
        // Pods with update_count 0 are left out, so they are never reported out of date.
        String[] podCols = {"pod_id", "update_count"};

        Map<String,Integer> updateCountsByPodId = Maps.newHashMap();
        // Read the update count of every pod that has updates.
        Cursor cursorPods = database.query("pods", podCols, "update_count != 0", null, null, null, null);
        try {
            while (cursorPods.moveToNext()) {
                String podId = cursorPods.getString(0);
                int updateCount = cursorPods.getInt(1);
                updateCountsByPodId.put(podId, updateCount);
            }
        } finally {
            cursorPods.close();
        }

        Set<String> outOfDatePods = Sets.newHashSet();
        // GROUP BY pod_id yields one row per pod, holding its highest stored index.
        String[] updateCols = {"pod_id", "MAX(update_index)"};

        // Read just the max update index for all pods.
        Cursor cursor = database.query("updates", updateCols, null, null, "pod_id", null, null);
        try {
            while (cursor.moveToNext()) {
                String podId = cursor.getString(0);
                // Pods not in the map, including those with update_count 0, are ignored.
                int maxUpdateIndex = cursor.getInt(1);

                // Find the pod in the map.
                if (updateCountsByPodId.containsKey(podId)) {

                    // Removing the entry leaves only pods with no stored updates in the map.
                    // Example: update_count 5 needs a max index of 4, so a max of 2 marks the pod
                    // stale. Gaps below the max are not detected.
                    int updateCount = updateCountsByPodId.remove(podId);
                    if (updateCount > maxUpdateIndex + 1) {
                        // There are more updates in the pod than the max update index we have downloaded.
                        outOfDatePods.add(podId);
                    }
                }
            }
        } finally {
            cursor.close();
        }

        // Pods still remaining in the map have no downloaded updates.
        outOfDatePods.addAll(updateCountsByPodId.keySet());

        return outOfDatePods;
    }
}
