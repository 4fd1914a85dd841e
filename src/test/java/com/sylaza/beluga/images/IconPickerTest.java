/*
 * Drives both icon pickers end to end in one Robolectric run: the user's icon from a gallery
 * picture, the same upload failing while offline, and the pod's icon chosen from a paged image
 * search. Each picker is built from the Intent its source screen recorded. Results that a device
 * would deliver through startActivityForResult are fed back by hand with the shadow's
 * receiveResult. Success is read from the image hashes in DataCache. The offline flag is static
 * shared state, so it is switched back on as soon as the failure has been seen.
 */
package com.sylaza.beluga.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.compose.SendTestSupport;
import com.sylaza.beluga.home.PodsTestSupport;
import com.sylaza.beluga.podview.PodViewActivity;
import com.sylaza.beluga.push.PushTestSupport;
import com.sylaza.beluga.server.OutgoingUpdateBuilder;
import com.sylaza.beluga.testing.BelugaTestSupport;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IconPickerTest {
    @Test
    public void userIconFromTheGalleryAndPodIconFromImageSearch() throws Exception {
        BelugaTestSupport.signUp("Ivy", "Jones");
        // The pod starts with a photo update about a sunset, which the search step later counts as
        // its ninth match.
        String podId = SendTestSupport.createPodWithPhotoAndLocation("Sunset at the pier");
        PodViewActivity pod = PodsTestSupport.openPod(podId);
        // The pod view hosts its tabs as child activities, and the "updates" tab holds the compose
        // bar with the user tile.
        Activity updates = pod.getLocalActivityManager().getActivity("updates");
        final DataCache dataCache = BelugaTestSupport.get(DataCache.class);

        // My icon: the tile in compose, then a picture from the gallery.
        updates.findViewById(R.id.new_compose_user_tile).performClick();
        // The tile click only records an intent, so the picker is built from it here. Its setup
        // shows the dialog of photo sources read on the next line.
        Activity userPicker = Robolectric.buildActivity(UserIconPickerActivity.class,
                SendTestSupport.nextStarted(updates)).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_upload).performClick();
        // Choosing photo upload starts a GET_CONTENT request for a result, which the test answers
        // itself below.
        Intent gallery = shadowOf(userPicker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/42");
        File jpeg = SendTestSupport.writeJpeg(File.createTempFile("gallery", ".jpg"));
        // The content resolver's shadow serves the JPEG for the made-up media URI, so the picker
        // can read the picture it is handed.
        shadowOf(userPicker.getContentResolver()).registerInputStream(picture, new FileInputStream(jpeg));
        shadowOf(userPicker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        // The picker finishes only after the upload succeeds. After that, the cache's own user
        // carries an image hash.
        BelugaTestSupport.idleUntil(userPicker::isFinishing, 20000);
        assertNotNull(dataCache.getMeUser().getImageHash());

        // Offline the upload fails: the error stays up, and its OK closes the screen.
        PushTestSupport.recordRequests();
        PushTestSupport.offline = true;
        // A second picker, built from the first one's intent, repeats the same steps while the
        // server is unreachable.
        final Activity failing = Robolectric.buildActivity(UserIconPickerActivity.class, userPicker.getIntent()).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_upload).performClick();
        gallery = shadowOf(failing).getNextStartedActivityForResult().intent;
        // The earlier stream has already been read, so a fresh stream over the same file is
        // registered for this picker.
        shadowOf(failing.getContentResolver()).registerInputStream(picture, new FileInputStream(jpeg));
        shadowOf(failing).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        BelugaTestSupport.idleUntil(() -> "Set photo failed".equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 20000);
        // Clearing the static flag right away lets the later steps reach the server again.
        PushTestSupport.offline = false;
        // On failure the picker stays open while its error dialog is up, and only the dialog's
        // positive button finishes it.
        assertFalse(failing.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BelugaTestSupport.idleUntil(failing::isFinishing, 20000);

        // The pod's icon: the tile on the details tab, then an image found by searching.
        pod.getTabHost().setCurrentTabByTag("details");
        // Switching to the details tab is what creates its activity in the LocalActivityManager,
        // so it can be fetched only after the switch.
        Activity details = pod.getLocalActivityManager().getActivity("details");
        details.findViewById(R.id.pod_view_details_item_pod_tile).performClick();
        Intent podPickerIntent = SendTestSupport.nextStarted(details);
        // The pod picker is told which pod to change through the podId extra.
        assertEquals(podId, podPickerIntent.getStringExtra("podId"));
        Activity podPicker = Robolectric.buildActivity(PodIconPickerActivity.class, podPickerIntent).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_search).performClick();
        Intent searchIntent = shadowOf(podPicker).getNextStartedActivityForResult().intent;
        Activity search = Robolectric.buildActivity(ImageSearchActivity.class, searchIntent).setup().get();
        // Nine photos match: a page of 8, Next shows the ninth, Previous goes back to the first page.
        for (int k = 0; k < 8; k++) {
            // Each send posts a photo update captioned "Sunset k". The eight of them, plus the
            // pod's first photo, make the nine matches.
            Bundle send = new Bundle();
            send.putParcelable("outgoingUpdate", new OutgoingUpdateBuilder().setPodId(podId).setText("Sunset " + k)
                    .setImageUri(Uri.fromFile(SendTestSupport.writeJpeg(File.createTempFile("photo", ".jpg")))).build());
            BelugaTestSupport.succeed("send", send);
        }
        ((EditText) search.findViewById(R.id.image_search_query)).setText("sunset");
        search.findViewById(R.id.image_search_button).performClick();
        final GridView grid = (GridView) search.findViewById(R.id.image_search_grid);
        final TextView range = (TextView) search.findViewById(R.id.image_search_page_range);
        // The first page holds eight results. The range label is saved so it can be compared after
        // coming back.
        BelugaTestSupport.idleUntil(() -> grid.getAdapter().getCount() == 8, 20000);
        String firstPage = range.getText().toString();
        search.findViewById(R.id.image_search_page_range_next).performClick();
        // Next shows the one remaining result, since 9 minus 8 leaves 1.
        BelugaTestSupport.idleUntil(() -> grid.getAdapter().getCount() == 1, 20000);
        search.findViewById(R.id.image_search_page_range_prev).performClick();
        // Any count above one means the first page is back, and the matching range label confirms
        // it is the same page.
        BelugaTestSupport.idleUntil(() -> grid.getAdapter().getCount() > 1, 20000);
        assertEquals(firstPage, range.getText().toString());
        // Tapping the first result finishes the search with RESULT_OK. Its result intent is then
        // handed to the pod picker as that picker's activity result.
        grid.performItemClick(null, 0, 0);
        BelugaTestSupport.idleUntil(search::isFinishing, 20000);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        shadowOf(podPicker).receiveResult(searchIntent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        BelugaTestSupport.idleUntil(podPicker::isFinishing, 20000);
        // A non-null pod image hash in the cache shows the chosen image became the pod's icon.
        assertTrue(dataCache.getPodSummaryById(podId).getImageHash() != null);
    }
}
