/*
 * Exercises how the in-memory pod cache keeps a pod's summary and its loaded updates in step when
 * new updates arrive, either from the user's own send or from a notification. The test starts from
 * a summary counting two updates and a loaded list holding indexes 1 and 0. It then checks three
 * things. Only the update whose index equals the current count is stitched in. A repeat or a gap
 * leaves the data as it was but marks the pod not up to date until a fresh summary is set. A
 * loaded list whose size disagrees with its summary's count makes the summaries out of date.
 */
package com.sylaza.beluga.cache;

import static com.sylaza.beluga.testing.BelugaTestSupport.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sylaza.beluga.pods.Name;
import com.sylaza.beluga.pods.PodMember;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.PodSummaryBuilder;
import com.sylaza.beluga.pods.PodUpdate;
import com.sylaza.beluga.pods.PodUpdateBuilder;
import com.sylaza.beluga.pods.PodUpdatesCollection;
import com.sylaza.beluga.pods.UserBuilder;
import com.google.common.collect.ImmutableList;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stitching sent and pushed updates into the memory cache. */
@RunWith(RobolectricTestRunner.class)
public class PodsCacheTest {
    /**
     * Builds an update for the given pod whose creation time and text follow from its index, so
     * later indexes are newer: index 2 gives time 1002 and text "u2".
     */
    private static PodUpdate update(String podId, int index) {
        PodUpdateBuilder builder = new PodUpdateBuilder();
        builder.setPodId(podId);
        return builder.setIndex(index).setCreationTimeMicroSeconds(1000L + index).setText("u" + index).build();
    }

    /**
     * A summary of pod "p" claiming the given number of updates, with both the member list and the
     * deleted-member list set to empty lists.
     */
    private static PodSummary summary(int updateCount) {
        PodSummaryBuilder builder = new PodSummaryBuilder().setId("p").setUpdateCount(updateCount)
                .setMembers(Collections.<PodMember>emptyList());
        builder.setDeletedMembers(Collections.<PodMember>emptyList());
        return builder.build();
    }

    @Test
    public void stitchesOnlyTheNextUpdateAndMarksOthersStale() {
        get(UsersCache.class).setMe(new UserBuilder().setId("me").setName(new Name("Me", "Myself")).build());
        PodsCache cache = get(PodsCache.class);
        cache.setPodSummary(summary(2));
        // The loaded updates are listed newest first, and two of them match the summary's count of
        // 2, so the pod reads as up to date.
        cache.setPodUpdates(new PodUpdatesCollection("p", ImmutableList.of(update("p", 1), update("p", 0))));
        assertTrue(cache.isPodUpToDate("p"));

        // The next index is stitched into the summary and the loaded updates.
        cache.handleUpdateOnSend(update("p", 2));
        // With a count of 2, the next expected index is 2, so this send raises the count to 3,
        // becomes the last update and joins the loaded list.
        assertEquals(3, cache.getPodSummaryById("p").getUpdateCount());
        assertEquals(2, cache.getPodSummaryById("p").getLastUpdate().getIndex());
        assertEquals(3, cache.getPodUpdatesByPodId("p").getUpdates().size());
        assertTrue(cache.isPodUpToDate("p"));

        // A repeat or a gap changes nothing but marks the pod stale until it is fetched again.
        cache.handleUpdateFromNotification(update("p", 2));
        assertFalse(cache.isPodUpToDate("p"));
        // Setting a summary whose count of 3 agrees with the three loaded updates makes the pod up
        // to date again.
        cache.setPodSummary(summary(3));
        assertTrue(cache.isPodUpToDate("p"));
        // The next expected index is 3, so index 5 leaves a gap of two missing updates.
        cache.handleUpdateFromNotification(update("p", 5));
        assertFalse(cache.isPodUpToDate("p"));
        assertEquals(3, cache.getPodSummaryById("p").getUpdateCount());
        // Neither the repeat nor the gap touched the loaded updates, whose newest index is still
        // 2.
        assertEquals(2, cache.getPodUpdatesByPodId("p").getMostRecentUpdateIndex());

        // Loaded updates that don't match the summary's count make the list out of date.
        cache.setPodSummaries(ImmutableList.of(summary(3)), false);
        assertTrue(cache.arePodSummariesUpToDate());
        // One loaded update against a count of 3 is a mismatch.
        cache.setPodUpdates(new PodUpdatesCollection("p", ImmutableList.of(update("p", 1))));
        assertFalse(cache.arePodSummariesUpToDate());
    }
}
