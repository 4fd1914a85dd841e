/*
 * Checks the home screen's version-upgrade banner and the version rules behind it. The first test
 * wraps the app's HTTP client so that every answer carries four version headers, refreshes pods so
 * those headers reach the app, and then follows the banner through a dismissal and a newly built
 * home screen. The second test drives VersionUpgradeManager directly with a table of thresholds.
 * It also checks that a dismissal, once stored, still hides the banner in a new manager for one
 * day.
 */
package com.sylaza.beluga.app;

import static com.sylaza.beluga.home.PodsTestSupport.refreshPods;
import static com.sylaza.beluga.testing.BelugaTestSupport.get;
import static com.sylaza.beluga.testing.BelugaTestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.app.VersionUpgradeManager.State;
import com.sylaza.beluga.home.HomeActivity;
import com.sylaza.beluga.prefs.BelugaSharedPreferences;
import com.sylaza.beluga.push.PushTestSupport;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionUpgradePromoViewTest {
    /**
     * The banner's visibility is what both screen checks read: VISIBLE while offered, GONE after a
     * dismissal.
     */
    private static View promo(HomeActivity home) {
        return home.findViewById(R.id.home_version_upgrade_promo);
    }

    /**
     * From here on the server's answers announce the versions (current, promo, warning, force) in
     * their headers, as the stand-in server does when started with STANDIN_VERSIONS.
     */
    private static void answersAnnounce(final String... versions) {
        // The names pair with the arguments by index, so versions[i] is sent under names[i].
        // Callers must pass four values in the order current, promo, warning, force; fewer would
        // throw ArrayIndexOutOfBoundsException on the first execute.
        final String[] names = { "X-Version-Current", "X-Version-Promo", "X-Version-Warning", "X-Version-Force" };
        // wrapHttpClient hands over the inner client and takes back an invocation handler. Every
        // method except execute goes straight through to the inner client unchanged.
        PushTestSupport.wrapHttpClient(inner -> (proxy, method, args) -> {
            if (!method.getName().equals("execute")) {
                return method.invoke(inner, args);
            }
            HttpResponse response = inner.execute((HttpUriRequest) args[0]);
            for (int i = 0; i < names.length; i++) {
                response.addHeader(names[i], versions[i]);
            }
            // With one argument the caller wants the response itself. With a ResponseHandler, the
            // handler sees the response with the headers added, and the finally block then
            // consumes the entity so its stream is closed even if the handler throws.
            if (args.length == 1) {
                return response;
            }
            try {
                return ((ResponseHandler<?>) args[1]).handleResponse(response);
            } finally {
                EntityUtils.consume(response.getEntity());
            }
        });
    }

    @Test
    public void theHomeScreenShowsTheBannerUntilDismissed() throws Exception {
        signUp("Uma", "Upgrade");
        // The app is 1.0; the server offers a newer version.
        answersAnnounce("1.2", "1.1", "0.9", "0.5");
        // The pod refresh is a request through the wrapped client, so the version headers reach
        // the app before HomeActivity is built and reads the state.
        refreshPods();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, promo(home).getVisibility());
        assertTrue(((TextView) home.findViewById(R.id.version_text)).getText().toString()
                .startsWith("A new version of Beluga is available."));

        // The close button hides the banner at once. The second, freshly built HomeActivity also
        // keeps it GONE, which shows the dismissal is stored and not only held by the view.
        home.findViewById(R.id.version_close_button).performClick();
        assertEquals(View.GONE, promo(home).getVisibility());
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.GONE, promo(home).getVisibility());
    }

    @Test
    public void versionStatesAndTheDayAfterADismissal() {
        BelugaConfig config = get(BelugaConfig.class);
        BelugaSharedPreferences prefs = get(BelugaSharedPreferences.class);
        VersionUpgradeManager manager = new VersionUpgradeManager(config, prefs);
        // Before any versions have been set, the manager reports no promo.
        assertEquals(State.NO_VERSION_PROMO, manager.getVersionState());
        // The app is 1.0: each threshold is inclusive, the most severe wins, "1.0rc" is before "1.0".
        String[][] cases = { { "0.9", "0.8", "0.7", "NO_VERSION_PROMO" }, { "1.0", "0.8", "0.7", "SHOW_VERSION_PROMO" },
            { "1.1", "1.0.0", "0.7", "SHOW_VERSION_WARNING" }, { "1.1", "1.1", "1.0rc", "SHOW_VERSION_WARNING" },
            { "1.1", "1.1", "1.0", "FORCE_UPGRADE" } };
        // Each row sets (current, promo, warning, force). In the third row the app's 1.0 is at or
        // below the warning "1.0.0", so 1.0 and 1.0.0 compare equal and the warning wins over the
        // promo. In the fourth row the force threshold "1.0rc" is below 1.0, so no forced upgrade
        // results.
        for (String[] c : cases) {
            manager.setVersions("1.1", c[0], c[1], c[2]);
            assertEquals(State.valueOf(c[3]), manager.getVersionState());
        }
        // Parts are compared as numbers: 10 > 9, even though "1.10" sorts before "1.9" as text.
        assertTrue(manager.compareVersions("1.10", "1.9") > 0);

        // The thresholds and the dismissal are kept: a later manager hides the banner for a day.
        long day = 24 * 60 * 60 * 1000L;
        // A dismissal 60 s short of a day old still hides the banner for a new manager. One a full
        // day old (24 × 60 × 60 × 1000 ms) shows it again.
        manager.setVersionPromoDismissedTimestamp(System.currentTimeMillis() - day + 60000);
        assertFalse(new VersionUpgradeManager(config, prefs).shouldShowVersionPromo());
        manager.setVersionPromoDismissedTimestamp(System.currentTimeMillis() - day);
        assertTrue(new VersionUpgradeManager(config, prefs).shouldShowVersionPromo());
    }
}
