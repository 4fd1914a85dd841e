package com.sylaza.beluga.server;

import static com.sylaza.beluga.testing.BelugaTestSupport.app;
import static com.sylaza.beluga.testing.BelugaTestSupport.get;
import static com.sylaza.beluga.testing.BelugaTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sylaza.beluga.debug.BelugaSessionLog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import roboguice.inject.ContextScope;

/**
 * Results are kept for a late caller for 30 to 45 s, then dropped. The queue's clock is
 * Robolectric's, so the test moves it on instead of waiting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.sylaza.beluga.server")
public class BelugaServiceQueueTest {
    private final List<String> results = new CopyOnWriteArrayList<>();

    private boolean register(BelugaServiceQueue queue, String id) {
        return queue.registerCompletionHandlerInternal(id, new ICompletionHandler.Stub() {
            @Override
            public void onOperationCompleted(OperationResult result) {
                results.add(result.getResultDataString());
            }
        });
    }

    private void runToEnd(BelugaServiceQueue queue, String id, String type) {
        queue.addOperation(new Operation(id, type, null));
        assertTrue(register(queue, id));
        idleUntil(() -> results.contains(type), 10000);
    }

    @Test
    public void keepsResultsForLateCallersThenDropsThemAndRunsOn() {
        BelugaServiceQueue queue = new BelugaServiceQueue(app(), get(ContextScope.class),
                get(BelugaSessionLog.class), "test", (type, params) -> OperationResult.forSuccess(type),
                Collections.<BelugaServiceQueueHook>emptyList());
        queue.start();
        runToEnd(queue, "1", "first");
        // A caller that registers after the end still gets the result.
        assertTrue(register(queue, "1"));
        assertEquals(2, Collections.frequency(results, "first"));

        // An id used again leaves one holder for two completed entries; dropping them must not
        // stop the queue.
        runToEnd(queue, "1", "again");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        idleUntil(() -> !register(queue, "1"), 10000);
        runToEnd(queue, "2", "next");
        assertFalse(results.contains(null));
        queue.stop();
    }
}
