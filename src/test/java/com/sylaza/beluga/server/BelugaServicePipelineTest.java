/*
 * Verifies that an update stitched into a pod is served without the server. A pod is created
 * through create_pod, a hand-built update JSON is deserialized and stitched in with
 * stitch_in_pod_update, and fetch_pod is then asked with STALE_DATA_OKAY. The first fetch is
 * answered from the memory cache, and after PodsCache.clearAll the database must give the same
 * answer. Each operation goes through succeed by name with its parameters in a Bundle, and all
 * three share one signed-in session, so they must run in this order.
 */
package com.sylaza.beluga.server;

import static com.sylaza.beluga.testing.BelugaTestSupport.get;
import static com.sylaza.beluga.testing.BelugaTestSupport.signUp;
import static com.sylaza.beluga.testing.BelugaTestSupport.succeed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Bundle;

import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.cache.PodsCache;
import com.sylaza.beluga.pods.PodUpdate;
import com.sylaza.beluga.pods.PodUpdateDeserializer;
import com.google.common.collect.ImmutableList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Operations that the cache and database layers of the pod chain answer without the server. */
@RunWith(RobolectricTestRunner.class)
public class BelugaServicePipelineTest {
    /**
     * STALE_DATA_OKAY lets a local answer stand; 20 is more than the two updates the pod holds.
     */
    private static FetchPodResult fetchStale(String podId) {
        Bundle fetch = new Bundle();
        fetch.putParcelable("fetchPodParams", new FetchPodParamsBuilder().setPodId(podId)
                .setDataFreshness(DataFreshnessParam.STALE_DATA_OKAY).setNumToFetch(20).build());
        return (FetchPodResult) succeed("fetch_pod", fetch).getResultDataParcelable();
    }

    @Test
    public void stitchedUpdateIsServedByCacheThenDatabase() throws Exception {
        signUp("Sam", "Stitch");
        Bundle create = new Bundle();
        create.putParcelable("createPodParams", new CreatePodParamsBuilder().setTitle("Stitching")
                .setOutgoingUpdate(new OutgoingUpdateBuilder().setText("first").build()).build());
        CreatePodResult created = (CreatePodResult) succeed("create_pod", create).getResultDataParcelable();
        String podId = created.getPodSummaryWithJson().getPodSummary().getId();

        // An update as a push brings it; the server itself never had it.
        JSONObject json = new JSONObject().put("ct", System.currentTimeMillis() * 1000L).put("i", 1)
                .put("uid", get(DataCache.class).getMeUser().getId()).put("text", "pushed");
        // ct is the current time in milliseconds × 1000, and i is 1, so the pushed update follows
        // the first one at index 0.
        PodUpdate update = get(PodUpdateDeserializer.class).deserialize(podId, json);
        Bundle stitch = new Bundle();
        // The raw JSON string travels alongside the parsed update.
        stitch.putParcelable("podUpdate", new PodUpdateWithJson(update, json.toString()));
        succeed("stitch_in_pod_update", stitch);

        FetchPodResult fromMemory = fetchStale(podId);
        // Any freshness except FROM_SERVER passes.
        assertNotEquals(DataFreshnessResult.FROM_SERVER, fromMemory.getFreshness());
        assertEquals(2, fromMemory.getPodSummary().getUpdateCount());
        assertTexts(fromMemory.getUpdates(), "pushed", "first");

        // With the memory cache emptied, the database layer answers with the same stitched pod.
        get(PodsCache.class).clearAll();
        // With memory emptied, a non-server answer can only come from the database.
        FetchPodResult fromDb = fetchStale(podId);
        assertNotEquals(DataFreshnessResult.FROM_SERVER, fromDb.getFreshness());
        assertEquals(2, fromDb.getPodSummary().getUpdateCount());
        assertTexts(fromDb.getUpdates(), "pushed", "first");
    }

    /**
     * Updates are expected newest first with indices counting down; for two texts, "pushed" has
     * index 1 and "first" has index 0.
     */
    private static void assertTexts(ImmutableList<PodUpdate> updates, String... texts) {
        assertEquals(texts.length, updates.size());
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], updates.get(i).getText());
            assertEquals(texts.length - 1 - i, updates.get(i).getIndex());
        }
    }
}
