package com.sylaza.beluga.server;

import static com.sylaza.beluga.home.PodsTestSupport.createPod;
import static com.sylaza.beluga.testing.BelugaTestSupport.get;
import static com.sylaza.beluga.testing.BelugaTestSupport.idleUntil;
import static com.sylaza.beluga.testing.BelugaTestSupport.signUp;
import static com.sylaza.beluga.testing.BelugaTestSupport.signUpAs;
import static com.sylaza.beluga.testing.BelugaTestSupport.uniqueEmail;
import static org.junit.Assert.assertNull;

import com.sylaza.beluga.app.BelugaActivityBroadcaster;
import com.sylaza.beluga.cache.DataCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRefreshRunnerTest {
    @Test
    public void stalePodsAreFetchedWhenTheQueueIsIdleAfterLogin() {
        final DataCache cache = get(DataCache.class);
        signUp("Ann", "Asker");
        // After login the runner brings the pod list up to date on its own.
        idleUntil(cache::arePodSummariesUpToDate, 30000);

        String bobEmail = uniqueEmail();
        final String podId = createPod("Party", "come along", bobEmail);
        signUpAs(bobEmail, "Bob", "Joiner");
        final String bob = cache.getMeUser().getId();
        // Memory still holds the pod as it was before Bob joined.
        assertNull(cache.getPodSummaryById(podId).getMemberById(bob));

        // A push tells of the new pod: the cache marks it stale and the runner refreshes.
        get(BelugaActivityBroadcaster.class).broadcastNewPod(podId);
        idleUntil(() -> cache.arePodSummariesUpToDate()
                && cache.getPodSummaryById(podId).getMemberById(bob) != null, 30000);
    }
}
