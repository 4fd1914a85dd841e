/*
 * Checks that logging out from the home menu clears the saved credentials, the cookie, the cached
 * user and the database tables, and returns to a start screen that stays open. It also checks that
 * logout still completes on the device when requests cannot reach the network. Screens are
 * followed with AuthScreens.next, which checks the class of each started activity before building
 * it.
 */
package com.sylaza.beluga.auth;

import static com.sylaza.beluga.auth.AuthScreens.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.sylaza.beluga.R;
import com.sylaza.beluga.database.PodsDatabaseSupplier;
import com.sylaza.beluga.home.HomeActivity;
import com.sylaza.beluga.home.PodsTestSupport;
import com.sylaza.beluga.push.PushTestSupport;
import com.sylaza.beluga.testing.BelugaTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    /**
     * Counts a table's rows in the app's pods database. The first test uses it both to wait for
     * data to appear and to prove that data is gone after logout.
     */
    private static long rows(String table) {
        SQLiteDatabase db = BelugaTestSupport.get(PodsDatabaseSupplier.class).get();
        return DatabaseUtils.queryNumEntries(db, table);
    }

    @Test
    public void logoutFromHomeMenuClearsUserData() {
        BelugaTestSupport.signUp("Lo", "Gout");
        PodsTestSupport.createPod("Lo's pod", "searchable hello");
        StartScreenActivity start = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        // With a saved cookie, the start screen hands over to silent login and that in turn to
        // home, as SilentLoginActivityTest checks.
        HomeActivity home = next(next(start, SilentLoginActivity.class), HomeActivity.class);
        // The home screen's pod fetch leaves the user's data in the database.
        BelugaTestSupport.idleUntil(() -> rows("users") + rows("pods") + rows("properties") > 0, 30000);
        // clickMenuItem reports whether the activity handled the item, so a missing or unhandled
        // logout entry fails here.
        assertTrue(shadowOf((Activity) home).clickMenuItem(R.id.logout));
        BelugaTestSupport.idleUntil(home::isFinishing, 30000);
        // A start screen that does not finish at once shows that nothing is left to log in with.
        // With a saved cookie it would hand over immediately instead.
        StartScreenActivity again = next(home, StartScreenActivity.class);
        assertFalse(again.isFinishing());
        AuthPrefsUtil prefs = BelugaTestSupport.get(AuthPrefsUtil.class);
        assertFalse(prefs.hasBelugaCredentials());
        assertNull(prefs.getUserCookie());
        assertNull(prefs.getMeUser());
        assertFalse(BelugaTestSupport.get(AuthenticationManager.class).hasLoginCookie());
        // Every listed table must be empty, including updates_ft and news, which were not part of
        // the wait above.
        assertEquals(0, rows("users") + rows("pods") + rows("properties") + rows("updates_ft") + rows("news"));
    }

    @Test
    public void logoutWithNoNetworkStillLogsOutOnTheDevice() {
        BelugaTestSupport.signUp("Lo", "Offline");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The network is switched off only after home is built, so just the logout's own requests
        // fail. The flag is reset before the checks so that later steps see a working network
        // again.
        PushTestSupport.recordRequests();
        PushTestSupport.offline = true;
        assertTrue(shadowOf((Activity) home).clickMenuItem(R.id.logout));
        BelugaTestSupport.idleUntil(home::isFinishing, 30000);
        PushTestSupport.offline = false;
        assertFalse(next(home, StartScreenActivity.class).isFinishing());
        // Neither the cookie nor the saved credentials remain, even though the logout request
        // never reached the server.
        assertFalse(BelugaTestSupport.get(AuthenticationManager.class).hasLoginCookieOrSavedCredentials());
    }
}
