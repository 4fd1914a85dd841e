/*
 * Checks PodUpdatesCollection.mergeUpdateWithJsonLists on lists ordered newest first by index, and
 * checks that the constructor refuses index gaps. The cases cover overlap, a contiguous older run,
 * empty inputs on either side, and a gap, where the whole older list is dropped.
 */
package com.sylaza.beluga.pods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sylaza.beluga.server.PodUpdateWithJson;
import com.google.common.collect.ImmutableList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Merging newer and older runs of updates, as the database layer fills a pod in. */
@RunWith(RobolectricTestRunner.class)
public class PodUpdatesCollectionTest {
    /**
     * Each index becomes an update whose JSON text holds only that index.
     */
    private static ImmutableList<PodUpdateWithJson> updates(int... indexes) {
        ImmutableList.Builder<PodUpdateWithJson> list = ImmutableList.builder();
        for (int index : indexes) {
            list.add(new PodUpdateWithJson(new PodUpdateBuilder().setIndex(index).build(), "{\"i\":" + index + "}"));
        }
        return list.build();
    }

    private static String indexes(ImmutableList<PodUpdateWithJson> merged) {
        StringBuilder text = new StringBuilder();
        for (PodUpdateWithJson update : merged) {
            text.append(update.getPodUpdate().getIndex()).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void mergeSkipsOverlapsAndStopsAtAGap() {
        // For 9 8 merged with 8 7 5, the duplicate 8 is skipped, 7 is appended, and 5 is dropped
        // because 6 is missing.
        assertEquals("9 8 7", indexes(PodUpdatesCollection.mergeUpdateWithJsonLists(updates(9, 8), updates(8, 7, 5))));
        assertEquals("6 5 4 3", indexes(PodUpdatesCollection.mergeUpdateWithJsonLists(updates(6, 5), updates(4, 3))));
        assertEquals("4 3", indexes(PodUpdatesCollection.mergeUpdateWithJsonLists(updates(), updates(4, 3))));
        assertEquals("4", indexes(PodUpdatesCollection.mergeUpdateWithJsonLists(updates(4), updates())));
        // The older list starts at 6, leaving 7 missing after 8, so none of it is kept.
        assertEquals("9 8", indexes(PodUpdatesCollection.mergeUpdateWithJsonLists(updates(9, 8), updates(6, 5))));

        PodUpdate seven = new PodUpdateBuilder().setIndex(7).build();
        PodUpdate five = new PodUpdateBuilder().setIndex(5).build();
        assertEquals(5, new PodUpdatesCollection("p", ImmutableList.of(five)).getOldestUpdateIndex());
        try {
            // Indexes 7 then 5 skip 6, so construction throws IllegalArgumentException.
            new PodUpdatesCollection("p", ImmutableList.of(seven, five));
            fail("a gap must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
