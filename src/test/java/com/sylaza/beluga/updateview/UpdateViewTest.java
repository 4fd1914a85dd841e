/*
 * Walks one update through the screens from start to end. A newly signed-up user creates a pod
 * with a photo, a location and text. The pod's updates tab then opens that update, and the test
 * checks its author, title bar, HTML body and map link. It also checks the image's save, share and
 * Facebook actions. Server and image work runs off the main thread, so each step that depends on
 * it waits through idleUntil before going on.
 */
package com.sylaza.beluga.updateview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.sylaza.beluga.R;
import com.sylaza.beluga.compose.FileImageDecoderShadow;
import com.sylaza.beluga.compose.SendTestSupport;
import com.sylaza.beluga.home.PodsTestSupport;
import com.sylaza.beluga.podview.PodViewActivity;
import com.sylaza.beluga.testing.BelugaTestSupport;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileImageDecoderShadow.class)
public class UpdateViewTest {
    @Test
    public void rowOpensTheUpdateWhoseImageIsSavedSharedAndPostedToFacebook() throws Exception {
        // The returned email is kept because the Facebook token set near the end embeds it.
        String email = BelugaTestSupport.signUp("Eve", "Gray");
        String podId = SendTestSupport.createPodWithPhotoAndLocation("Look at this");
        File gallery = SendTestSupport.installMediaStore();
        PodViewActivity pod = PodsTestSupport.openPod(podId);
        Activity tab = pod.getLocalActivityManager().getActivity("updates");
        ListView list = (ListView) tab.findViewById(R.id.update_list);
        // Rows appear only after the pod's updates come back from the service, so the test waits
        // for the first row before clicking it.
        BelugaTestSupport.idleUntil(() -> list.getChildCount() >= 1, 20000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = SendTestSupport.nextStarted(tab);
        // The update's data URI carries the pod id and the clicked position, here 0, the first
        // row.
        assertEquals("content://beluga/updates/" + podId + "/0", open.getDataString());
        // The activity is built from the intent that the tab started, because Robolectric records
        // started intents without launching them.
        UpdateViewActivity update = Robolectric.buildActivity(UpdateViewActivity.class, open).setup().get();

        assertEquals("Eve Gray", ((TextView) update.findViewById(R.id.update_user)).getText().toString());
        // The pod has no title: the title bar shows the name the pod screen shows.
        String name = ((TextView) pod.findViewById(R.id.pod_toolbar).findViewById(R.id.titlebar_title)).getText().toString();
        assertFalse(name.isEmpty());
        assertEquals(name, ((TextView) update.findViewById(R.id.update_toolbar).findViewById(R.id.titlebar_title)).getText().toString());
        WebView body = (WebView) update.findViewById(R.id.update_html);
        // The body is loaded as data with a base URL, so the posted text is searched for in the
        // last such load.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Look at this"));
        update.findViewById(R.id.update_map_container).performClick();
        Uri map = SendTestSupport.nextStarted(update).getData();
        // Tapping the map starts an intent whose q parameter holds latitude and longitude as
        // "lat,lon", matching the location the pod was created with.
        assertEquals("51.5,-0.12", map.getQueryParameter("q"));

        // The image arrives from the server; then it offers Facebook, save and share.
        final View image = update.findViewById(R.id.update_image_container);
        // The image container turns clickable only once the image has arrived, so clickability is
        // the signal to wait for.
        BelugaTestSupport.idleUntil(image::isClickable, 20000);
        image.performClick();
        // Button 1 of the choice dialog saves the image to the media store, which is checked by
        // the toast text and by a non-empty 1.jpg in the gallery folder.
        choose(1);
        assertEquals(update.getString(R.string.share_image_saved_to_media_store_succeeded_toast),
                ShadowToast.getTextOfLatestToast());
        assertTrue(new File(gallery, "1.jpg").length() > 0);
        image.performClick();
        // Button 2 shares the image: the started intent is a chooser wrapping an ACTION_SEND with
        // an image type and a MediaStore stream URI.
        choose(2);
        Intent chooser = SendTestSupport.nextStarted(update);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getType().startsWith("image/"));
        assertEquals(MediaStore.AUTHORITY, ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());

        // An expiry of 0 means no expiry, so authorize hands this token over and the session stays
        // valid for the feed dialog instead of cancelling.
        Facebook.setTestAccessToken("fb:Eve:Gray:" + email, 0);
        // The list of posted feeds is static and outlives a single test, so the count is taken
        // first and the wait below looks for exactly one new post.
        int posted = Facebook.getPostedFeeds().size();
        image.performClick();
        choose(0);
        BelugaTestSupport.idleUntil(() -> Facebook.getPostedFeeds().size() == posted + 1, 20000);
        String link = Facebook.getPostedFeeds().get(posted).getString("link");
        // The posted feed's link must point at this pod; the link itself is the failure message.
        assertTrue(link, link.contains(podId));
    }

    /** Taps a button of the image's choice dialog. */
    private static void choose(int index) {
        // The latest dialog is the one the image tap just opened, and its buttons are picked by
        // their order in the container.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((ViewGroup) dialog.findViewById(R.id.choice_dialog_button_container)).getChildAt(index).performClick();
    }
}
