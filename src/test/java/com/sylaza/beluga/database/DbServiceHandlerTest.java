package com.sylaza.beluga.database;

import static com.sylaza.beluga.testing.BelugaTestSupport.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.sylaza.beluga.pods.PodSummaryDeserializer;
import com.sylaza.beluga.server.BelugaServiceHandler;
import com.sylaza.beluga.server.DataFreshnessParam;
import com.sylaza.beluga.server.DataFreshnessResult;
import com.sylaza.beluga.server.FetchPodsParams;
import com.sylaza.beluga.server.FetchPodsResult;
import com.sylaza.beluga.server.ItemWithJsonList;
import com.sylaza.beluga.server.OperationResult;
import com.sylaza.beluga.server.PodSummaryWithJson;
import com.google.common.collect.ImmutableList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The database layer's rules for fetch_pods: serve from the cache, refresh with since, or fetch in full. */
@RunWith(RobolectricTestRunner.class)
public class DbServiceHandlerTest {
    private static final long HOUR_US = 3600L * 1000 * 1000;

    /** Stands for the web layer: records the since it is asked with and answers with one pod. */
    private final class NextLayer implements BelugaServiceHandler {
        Long since;
        long serverUs;
        long clientUs;

        @Override
        public OperationResult handleOperation(String type, Bundle params) throws Exception {
            assertEquals("fetch_pods", type);
            FetchPodsParams asked = params.getParcelable("fetchPodsParams");
            assertEquals(DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA, asked.getDataFreshness());
            since = asked.getSinceParam();
            JSONObject pod = new JSONObject().put("_id", "pod1").put("uc", 0).put("lu", serverUs)
                    .put("ut", serverUs).put("members", new JSONArray());
            PodSummaryWithJson summary = new PodSummaryWithJson(
                    get(PodSummaryDeserializer.class).deserialize(pod), pod.toString());
            return OperationResult.forSuccess(new FetchPodsResult(DataFreshnessResult.FROM_SERVER,
                    ItemWithJsonList.forItemsWithJson(ImmutableList.of(summary)),
                    ItemWithJsonList.forItemsWithJson(ImmutableList.of()), ImmutableList.of(),
                    since != -1, serverUs, clientUs));
        }
    }

    private final NextLayer next = new NextLayer();

    /** Runs fetch_pods; the next layer's answer carries the given times. */
    private FetchPodsResult fetch(DataFreshnessParam freshness, long serverUs, long clientUs) throws Exception {
        next.since = null;
        next.serverUs = serverUs;
        next.clientUs = clientUs;
        Bundle params = new Bundle();
        params.putParcelable("fetchPodsParams", FetchPodsParams.newBuilder().setDataFreshness(freshness).build());
        OperationResult result = get(DbServiceHandler.class).handleOperation("fetch_pods", params, next);
        return (FetchPodsResult) result.getResultDataParcelable();
    }

    @Test
    public void fetchPodsServesFromCacheRefreshesWithSinceAndFetchesOldDataInFull() throws Exception {
        long now = System.currentTimeMillis() * 1000;

        // Nothing cached: even STALE_DATA_OKAY asks the server, in full, and gets its answer.
        assertEquals(DataFreshnessResult.FROM_SERVER, fetch(DataFreshnessParam.STALE_DATA_OKAY, 111, now).getFreshness());
        assertEquals(Long.valueOf(-1), next.since);

        // Fresh data: both cache-friendly freshnesses are served from the database.
        FetchPodsResult cached = fetch(DataFreshnessParam.STALE_DATA_OKAY, 0, 0);
        assertNull(next.since);
        assertEquals(DataFreshnessResult.FROM_CACHE_UP_TO_DATE, cached.getFreshness());
        assertEquals("pod1", cached.getPodSummaries().get(0).getId());
        fetch(DataFreshnessParam.PREFER_CACHE_IF_UP_TO_DATE, 0, 0);
        assertNull(next.since);

        // Asking the server with recent data refreshes since the last server time; the merged list
        // counts as the server's (the home screen asks again until it gets FROM_SERVER).
        FetchPodsResult refreshed = fetch(DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA, 222, now - 2 * HOUR_US);
        assertEquals(Long.valueOf(111), next.since);
        assertEquals(DataFreshnessResult.FROM_SERVER, refreshed.getFreshness());
        assertEquals(1, refreshed.getPodSummaries().size());

        // Two hours old: too old to prefer, young enough for since.
        fetch(DataFreshnessParam.PREFER_CACHE_IF_UP_TO_DATE, 333, now - 13 * HOUR_US);
        assertEquals(Long.valueOf(222), next.since);

        // Thirteen hours old: still served when stale data is fine, otherwise fetched in full.
        fetch(DataFreshnessParam.STALE_DATA_OKAY, 0, 0);
        assertNull(next.since);
        assertEquals(DataFreshnessResult.FROM_SERVER, fetch(DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA, 444, now).getFreshness());
        assertEquals(Long.valueOf(-1), next.since);
    }
}
