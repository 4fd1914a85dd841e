/*
 * Drives a pod's details tab end to end: a signed-up user creates a pod, opens it, edits the name
 * and date through dialogs, flips the alert switch, and saves. The two private helpers fetch the
 * newest dialog and press its buttons. Pressing a button idles the main looper, so each listener
 * has run before the next step reads state. Order matters: the back-press check relies on the
 * edits still being unsaved, and the final checks read the saved pod from DataCache only after
 * waiting for the save to land.
 */
package com.sylaza.beluga.podview;

import static com.sylaza.beluga.home.PodsTestSupport.createPod;
import static com.sylaza.beluga.home.PodsTestSupport.openPod;
import static com.sylaza.beluga.home.PodsTestSupport.tab;
import static com.sylaza.beluga.testing.BelugaTestSupport.app;
import static com.sylaza.beluga.testing.BelugaTestSupport.get;
import static com.sylaza.beluga.testing.BelugaTestSupport.idleUntil;
import static com.sylaza.beluga.testing.BelugaTestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.prefs.PrefKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class PodViewDetailsActivityTabTest {
    /** Presses a dialog button; AlertDialog hands the click to its listener through the main looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Running the queued tasks here lets the caller read the click's effects at once, even
        // when the pressed dialog is an older one, as with the outer date-time dialog.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The cast assumes the latest dialog is an AlertDialog; any other dialog type makes this throw
     * ClassCastException.
     */
    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void renameRescheduleToggleAlertsBackAsksAndSaveModifiesThePod() {
        signUp("Dee", "Details");
        final String podId = createPod("Plan", "first");
        PodViewActivity podView = openPod(podId);
        Activity details = tab(podView, "details");

        // Rename through PodNamePicker.
        details.findViewById(R.id.pod_view_details_name).performClick();
        ((EditText) latestAlert().findViewById(R.id.pod_name_edit_text_field)).setText("Renamed");
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);

        // Date and time: pick a date (the picker's default), then Set.
        details.findViewById(R.id.pod_view_details_time).performClick();
        // Kept in a local because opening the inner date picker makes that picker the latest
        // dialog, and this outer dialog is confirmed only after the inner one.
        AlertDialog dateTime = latestAlert();
        dateTime.findViewById(R.id.time_date_picker_date).performClick();
        // Confirms the inner picker at its default date before the outer dialog's Set is pressed.
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        press(dateTime, DialogInterface.BUTTON_POSITIVE);
        // Visible save buttons are the sign that the tab holds pending edits.
        assertEquals(android.view.View.VISIBLE, details.findViewById(R.id.details_save_buttons).getVisibility());

        // The alerts toggle is kept as a local preference at once.
        details.findViewById(R.id.pod_view_details_notifications_enabled).performClick();
        // The default is true, so a missing key would fail here; only a stored false passes.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(
                PrefKeys.getPodNotificationEnabledPreference(podId).getKey(), true));

        // Back from another tab with unsaved edits returns to details and asks first.
        tab(podView, "updates").onBackPressed();
        // Back on another tab switches the tab host to details instead of finishing the pod
        // screen.
        assertEquals("details", podView.getTabHost().getCurrentTabTag());
        assertEquals("You have unsaved changes. Do you want to save them?",
                shadowOfAlert(latestAlert()).getMessage().toString());
        assertFalse(podView.isFinishing());
        // Dismissed without an answer so the edits stay pending for the explicit save below.
        latestAlert().dismiss();

        details.findViewById(R.id.details_save_ok).performClick();
        final DataCache cache = get(DataCache.class);
        // The save completes asynchronously; this polls for up to 30000 ms until the cached
        // summary shows the new title.
        idleUntil(() -> "Renamed".equals(cache.getPodSummaryById(podId).getTitle()), 30000);
        PodSummary saved = cache.getPodSummaryById(podId);
        assertNotNull(saved.getWhen());
        // The saved date comes back: the picker opens at it and offers Clear.
        assertTrue(saved.getStartTimeMilliseconds() != 0);
        details.findViewById(R.id.pod_view_details_time).performClick();
        // A non-empty date field shows the picker opened at the stored date rather than blank.
        assertFalse(((TextView) latestAlert().findViewById(R.id.time_date_picker_date)).getText().toString().isEmpty());
        assertEquals(android.view.View.VISIBLE, latestAlert().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    /**
     * Gives access to the shadow's getMessage, which AlertDialog itself does not expose.
     */
    private static ShadowAlertDialog shadowOfAlert(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog);
    }
}
