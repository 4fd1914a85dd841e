/*
 * Drives the pod screen end to end under Robolectric. It signs up, creates a pod with one update,
 * and opens the pod's updates tab. It composes an update with a simulated GPS fix, an emoji typed
 * over a selected word, and a camera photo written through a media store provider. It then follows
 * the pending send from SENDING to SENT until the server's copy replaces it in the list. Finally
 * it removes the user from the pod through modify_pod, so the next send fails, and uses the failed
 * row's two links to retry and then cancel.
 */
package com.sylaza.beluga.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.cache.PendingSendUpdate;
import com.sylaza.beluga.cache.SendUpdateManager;
import com.sylaza.beluga.emoji.EmojiSpan;
import com.sylaza.beluga.home.PodsTestSupport;
import com.sylaza.beluga.podview.PodViewActivity;
import com.sylaza.beluga.pods.PodUpdate;
import com.sylaza.beluga.server.ModifyPodParamsBuilder;
import com.sylaza.beluga.testing.BelugaTestSupport;
import com.google.common.collect.ImmutableSet;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SendUpdateTest {
    @Test
    public void sendsTextEmojiPhotoAndLocationThenAFailedSendOffersRetryAndCancel() throws Exception {
        BelugaTestSupport.signUp("Ann", "Lee");
        // The pod starts with its one update at index 0, so the update sent later is expected at
        // index 1.
        String podId = SendTestSupport.createPod("first");
        LocationManager locationManager = (LocationManager) BelugaTestSupport.app()
                .getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider must be enabled for the compose view to register for location updates
        // on it.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        PodViewActivity pod = PodsTestSupport.openPod(podId);
        // The pod screen hosts its tabs as child activities. The "updates" tab holds both the
        // update list and the compose view.
        final Activity tab = pod.getLocalActivityManager().getActivity("updates");
        final ListView list = (ListView) tab.findViewById(R.id.update_list);
        BelugaTestSupport.idleUntil(() -> list.getAdapter().getCount() >= 1, 20000);

        // Compose from the menu; expanding asks for the device location.
        shadowOf((Activity) pod).clickMenuItem(R.id.compose);
        NewComposeView compose = (NewComposeView) tab.findViewById(R.id.update_list_compose);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.42);
        fix.setLongitude(-122.08);
        fix.setAccuracy(20f);
        fix.setTime(System.currentTimeMillis());
        // The fix is simulated only once a listener is registered, since the shadow delivers it
        // only to registered listeners.
        BelugaTestSupport.idleUntil(() -> !shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty(), 10000);
        shadowOf(locationManager).simulateLocation(fix);
        // Advances the main looper's clock by 500 ms on each check, up to 20 s, until the outgoing
        // update carries the location.
        SendTestSupport.idleWithClockUntil(() -> compose.createOutgoingUpdate().hasLocation());

        // Text and an emoji from the popup, in place of a word selected backwards.
        EditText edit = (EditText) compose.findViewById(R.id.new_compose_edit);
        edit.setText("Hi you");
        // The anchor sits at the end and the cursor at 3, selecting "you" backwards. The chosen
        // emoji replaces that word, leaving "Hi " followed by the emoji.
        edit.setSelection(6, 3);
        compose.findViewById(R.id.new_compose_emoji_button).performClick();
        GridView grid = (GridView) shadowOf(BelugaTestSupport.app()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.emoji_grid);
        // Position 0 picks the grid's first emoji.
        grid.performItemClick(null, 0, 0);
        assertEquals("Hi \ue415", edit.getText().toString());
        // The inserted character carries exactly one emoji span.
        assertEquals(1, edit.getText().getSpans(0, edit.length(), EmojiSpan.class).length);

        // A photo from the camera.
        SendTestSupport.installMediaStore();
        compose.findViewById(R.id.new_compose_button_camera).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.photo_camera).performClick();
        Intent camera = shadowOf(tab).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a JPEG at the path named by EXTRA_OUTPUT, as a camera would. The result comes
        // back with null data, so the photo can only be found through that path.
        SendTestSupport.writeJpeg(new File(output.getPath()));
        shadowOf(tab).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(compose.createOutgoingUpdate().hasImagePath());

        compose.findViewById(R.id.new_compose_button_send).performClick();
        SendUpdateManager manager = BelugaTestSupport.get(SendUpdateManager.class);
        PendingSendUpdate pending = manager.getPendingAsyncSend(podId);
        // Right after the click, the send is pending and its row heads the list, ahead of the
        // server's updates.
        assertEquals(PendingSendUpdate.State.SENDING, pending.getState());
        assertTrue(list.getAdapter().getItem(0) instanceof PendingSendUpdate);
        BelugaTestSupport.idleUntil(() -> pending.getState() == PendingSendUpdate.State.SENT, 20000);
        // Once sent, the pending row is replaced by the server's copy, found as the update with
        // index 1.
        SendTestSupport.idleWithClockUntil(() -> list.getAdapter().getItem(0) instanceof PodUpdate
                && ((PodUpdate) list.getAdapter().getItem(0)).getIndex() == 1);
        PodUpdate sent = (PodUpdate) list.getAdapter().getItem(0);
        assertEquals("Hi \ue415", sent.getText());
        assertTrue(sent.getHasImage());
        assertEquals(37.42, sent.getLatitude(), 1e-6);
        // A send that succeeds is dropped from the manager's pending entries.
        assertNull(manager.getPendingAsyncSend(podId));

        // Left the pod elsewhere: the server refuses the next send, which stops with retry and cancel.
        Bundle leave = new Bundle();
        // Removes the current user from the pod on the server side. Later sends to this pod are
        // refused.
        leave.putParcelable("modifyPodParams", new ModifyPodParamsBuilder().setPodId(podId)
                .setUserIdsToRemove(ImmutableSet.of(BelugaTestSupport.get(DataCache.class).getMeUser().getId()))
                .build());
        BelugaTestSupport.succeed("modify_pod", leave);
        shadowOf((Activity) pod).clickMenuItem(R.id.compose);
        edit.setText("Still there?");
        compose.findViewById(R.id.new_compose_button_send).performClick();
        PendingSendUpdate failing = manager.getPendingAsyncSend(podId);
        BelugaTestSupport.idleUntil(() -> failing.getState() == PendingSendUpdate.State.FAILED, 20000);
        // The failed pending send is the list's first child. Its second status line holds two
        // clickable spans: the first retries and the second cancels.
        TextView status = (TextView) list.getChildAt(0).findViewById(R.id.update_send_status2);
        ClickableSpan[] links = ((Spanned) status.getText()).getSpans(0, status.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // Retrying puts the same pending send back into SENDING, and the row's first status line
        // shows "Sending…".
        links[0].onClick(status);
        assertEquals(PendingSendUpdate.State.SENDING, failing.getState());
        assertEquals("Sending\u2026", ((TextView) list.getChildAt(0).findViewById(R.id.update_send_status1)).getText().toString());
        // The server still refuses, so the retried send fails again before it is cancelled.
        BelugaTestSupport.idleUntil(() -> failing.getState() == PendingSendUpdate.State.FAILED, 20000);
        links[1].onClick(status);
        // Cancelling removes the pending entry and leaves the compose view visible.
        assertEquals(PendingSendUpdate.State.CANCELLED, failing.getState());
        assertNull(manager.getPendingAsyncSend(podId));
        assertEquals(View.VISIBLE, compose.getVisibility());
    }
}
