/*
 * Exercises the settings screens and the per-pod alert setting against the test server. The click
 * helper reproduces a list-row tap on a PreferenceScreen, and open verifies that an intent targets
 * the expected activity before building it. One test walks root and account settings, including a
 * rename that fails while PushTestSupport.offline is set. The other two write a pod's alert
 * preference directly and count /api/setUserSettings requests to follow the synchronizer's delayed
 * send, its retries, and a later change that carries an undelivered one. recordRequests and the
 * static offline flag are shared, so tests that set offline clear it again.
 */
package com.sylaza.beluga.prefs;

import static com.sylaza.beluga.push.PushTestSupport.createPodWith;
import static com.sylaza.beluga.push.PushTestSupport.recordRequests;
import static com.sylaza.beluga.testing.BelugaTestSupport.app;
import static com.sylaza.beluga.testing.BelugaTestSupport.get;
import static com.sylaza.beluga.testing.BelugaTestSupport.idleUntil;
import static com.sylaza.beluga.testing.BelugaTestSupport.signUp;
import static com.sylaza.beluga.testing.BelugaTestSupport.succeed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.home.HomeActivity;
import com.sylaza.beluga.home.PodsTestSupport;
import com.sylaza.beluga.push.PushTestSupport;
import com.sylaza.beluga.images.UserIconPickerActivity;
import com.sylaza.beluga.server.DataFreshnessParam;
import com.sylaza.beluga.server.FetchPodParamsBuilder;
import com.sylaza.beluga.server.FetchPodResult;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.client.methods.HttpUriRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /** Taps a preference as its list row would. */
    private static void click(PreferenceActivity activity, String key) {
        // The row is matched by identity against the root adapter's items, then its position is
        // passed both as position and id with a null view. Idling runs whatever the click posted.
        // A key with no row fails with an AssertionError.
        PreferenceScreen root = activity.getPreferenceScreen();
        Preference preference = root.findPreference(key);
        for (int i = 0; i < root.getRootAdapter().getCount(); i++) {
            if (root.getRootAdapter().getItem(i) == preference) {
                root.onItemClick((ListView) activity.findViewById(android.R.id.list), null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row for " + key);
    }

    private static <T extends android.app.Activity> T open(Intent started, Class<T> type) {
        // Fails with a readable message when the intent names a different activity, before any
        // screen is built.
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    @Test
    public void rootAndAccountSettings() throws Exception {
        // The first account serves only as the other pod member passed to createPodWith.
        String friend = signUp("Fran", "Friend");
        signUp("Sam", "Settings");
        String podId = createPodWith(friend, "hello");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf((Activity) home).clickMenuItem(R.id.preferences);
        BelugaRootPreferenceActivity root = open(shadowOf((Activity) home).getNextStartedActivity(),
                BelugaRootPreferenceActivity.class);

        assertEquals("1.0", root.findPreference("/beluga/diagnostics/version").getSummary());
        // Only a few listed users may choose the push service.
        assertNull(root.findPreference("/beluga/diagnostics/push_service"));
        // Only the summary's fixed prefix is checked, since the count after it varies.
        assertTrue(root.findPreference("/beluga/diagnostics/wakeLocks").getSummary().toString().startsWith("Wake Locks: "));
        click(root, "/beluga/diagnostics/wakeLocks");
        assertNotNull(ShadowDialog.getLatestDialog());
        click(root, "/beluga/help");
        assertEquals("http://pods.example/help", shadowOf(root).getNextStartedActivity().getDataString());
        // The default of true means an unwritten key fails; one click must store false.
        click(root, "/preferences/notifications/vibrate_enabled");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app())
                .getBoolean("/preferences/notifications/vibrate_enabled", true));

        // Account: the name goes to the server (modify_user); the picture opens the icon picker.
        click(root, "/me_user/fake_account_pref");
        BelugaAccountSettingsPreferenceActivity account = open(shadowOf(root).getNextStartedActivity(),
                BelugaAccountSettingsPreferenceActivity.class);
        click(account, "/me_user/name_pref");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.user_name_first)).setText("Samuel");
        ((EditText) dialog.findViewById(R.id.user_name_last)).setText("Sets");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final DataCache dataCache = get(DataCache.class);
        // Waits up to 20000 ms for the summary to show both new names, meaning the server reply
        // was applied.
        idleUntil(() -> "Samuel Sets".equals(account.findPreference("/me_user/name_pref").getSummary()), 20000);
        assertEquals("Samuel", dataCache.getMeUser().getName().getFirstName());
        // Without a network the rename fails, with one error dialog.
        recordRequests();
        PushTestSupport.offline = true;
        click(account, "/me_user/name_pref");
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.user_name_first)).setText("Sammy");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Counts every shown AlertDialog whose message starts with "Failed".
        Callable<Long> errors = () -> ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith("Failed")).count();
        idleUntil(() -> errors.call() > 0, 20000);
        // After waiting for the first error dialog, the count must still be exactly one.
        assertEquals(1L, (long) errors.call());
        // Cleared so the icon and pod steps below reach the server again.
        PushTestSupport.offline = false;

        Preference icon = account.findPreference("/me_user/icon_pref");
        // The button lives inside the preference's row layout, so the row view is built to reach
        // it.
        icon.getView(null, (ListView) account.findViewById(android.R.id.list))
                .findViewById(R.id.user_icon_button).performClick();
        open(shadowOf(account).getNextStartedActivity(), UserIconPickerActivity.class);
        // The next screen that sets its content view opens (no view injection left waiting).
        assertNotNull(PodsTestSupport.openPod(podId));
    }

    /** As the pod's details screen stores the choice. */
    private static void setAlertsEnabled(String podId, boolean enabled) {
        // Writes the same key that the details tab writes, with commit, so it is stored before the
        // call returns.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(PrefKeys.getPodNotificationEnabledPreference(podId).getKey(), enabled).commit();
    }

    /**
     * Counts on a copy of the recorded list, matching only the settings-send path.
     */
    private static int sends(List<HttpUriRequest> requests) {
        return (int) new ArrayList<>(requests).stream()
                .filter(r -> r.getURI().getPath().equals("/api/setUserSettings")).count();
    }

    /**
     * Fetches five updates with a server check, then reads this user's member entry and its
     * alertsDisabled flag.
     */
    private static boolean alertsDisabledOnServer(String podId) {
        Bundle fetch = new Bundle();
        fetch.putParcelable("fetchPodParams", new FetchPodParamsBuilder().setPodId(podId)
                .setDataFreshness(DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA).setNumToFetch(5).build());
        String me = get(DataCache.class).getMeUser().getId();
        return ((FetchPodResult) succeed("fetch_pod", fetch).getResultDataParcelable())
                .getPodSummary().getMemberById(me).getAlertsDisabled();
    }

    @Test
    public void perPodAlertChangesReachTheServer() throws Exception {
        String friend = signUp("Fran", "Friend");
        signUp("Pat", "Pod");
        String podId = createPodWith(friend, "hello");

        // The synchronizer sends the choice 4 s later.
        final List<HttpUriRequest> requests = recordRequests();
        setAlertsEnabled(podId, false);
        // Advances the main looper clock four seconds so the delayed send falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // Exactly one settings request follows a single change.
        idleUntil(() -> sends(requests) == 1, 20000);
        // The next pod lists keep the choice (the stored pod takes the server's new copy).
        for (int i = 0; i < 5; i++) {
            Thread.sleep(200);
            PodsTestSupport.refreshPods();
            assertFalse(PreferenceManager.getDefaultSharedPreferences(app())
                    .getBoolean(PrefKeys.getPodNotificationEnabledPreference(podId).getKey(), true));
        }
        assertTrue(alertsDisabledOnServer(podId));
    }

    @Test
    public void alertChangesKeptWhenTheRetriesRunOutGoWithTheNextChange() throws Exception {
        String friend = signUp("Fran", "Friend");
        signUp("Al", "Ert");
        String podA = createPodWith(friend, "a");
        String podB = createPodWith(friend, "b");
        final List<HttpUriRequest> requests = recordRequests();

        // Offline: the send and its five retries fail, then the synchronizer stops.
        PushTestSupport.offline = true;
        setAlertsEnabled(podA, false);
        // Advances the clock one second per poll until six requests are counted: the first send
        // plus five retries.
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return sends(requests) == 6;
        }, 30000);
        Thread.sleep(500);
        // Ten further minutes bring no seventh request, showing the retries have stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(6, sends(requests));

        // Online again, the next change sends both.
        PushTestSupport.offline = false;
        // A change to pod B while online; pod A's undelivered choice must reach the server with
        // it.
        setAlertsEnabled(podB, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        idleUntil(() -> alertsDisabledOnServer(podA) && alertsDisabledOnServer(podB), 20000);
    }
}
