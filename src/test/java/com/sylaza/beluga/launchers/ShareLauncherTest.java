/*
 * Tests ShareLauncherActivity with two ACTION_SEND shares, each routed through a pod chooser
 * dialog. Shared plain text, sent to an existing pod, opens that pod with the text in its compose
 * box. A shared JPEG stream, sent to the new-pod item, opens NewCreatePodActivity with the image
 * attached. Each following activity is built by hand from the intent the previous one started.
 */
package com.sylaza.beluga.launchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.compose.NewComposeView;
import com.sylaza.beluga.compose.SendTestSupport;
import com.sylaza.beluga.creation.NewCreatePodActivity;
import com.sylaza.beluga.podlist.PodListAdapter;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.podview.PodViewActivity;
import com.sylaza.beluga.testing.BelugaTestSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareLauncherTest {
    @Test
    public void sharedTextFillsThePodsComposeAndASharedImageStartsANewPod() throws Exception {
        BelugaTestSupport.signUp("Kim", "Lund");
        String podId = SendTestSupport.createPod("Trip plans");

        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "http://news.example/story");
        // Setup shows the pod chooser as a dialog, which choose() finds as the latest dialog.
        Activity launcher = Robolectric.buildActivity(ShareLauncherActivity.class, text).setup().get();
        choose(podId);
        Intent toPod = SendTestSupport.nextStarted(launcher);
        // Once the launcher has passed the share on, it is already finishing.
        assertTrue(launcher.isFinishing());
        // The pod is opened through a content URI that ends in its id.
        assertEquals("content://sylaza.com/pod/" + podId, toPod.getDataString());
        PodViewActivity pod = Robolectric.buildActivity(PodViewActivity.class, toPod).setup().get();
        final EditText edit = (EditText) pod.getLocalActivityManager().getActivity("updates")
                .findViewById(R.id.new_compose_edit);
        // The shared text reaches the compose box only after startup work completes, so the test
        // polls for it.
        BelugaTestSupport.idleUntil(() -> edit.length() > 0, 20000);
        assertEquals("http://news.example/story", edit.getText().toString());

        final File jpeg = SendTestSupport.writeJpeg(File.createTempFile("shared", ".jpg"));
        Uri stream = Uri.parse("content://media/external/images/media/7");
        // A supplier opens a new stream each time one is asked for, so the image can be read more
        // than once. The lambda cannot throw a checked exception, so a missing file is rethrown
        // unchecked.
        shadowOf(launcher.getContentResolver()).registerInputStreamSupplier(stream, () -> {
            try {
                return new FileInputStream(jpeg);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        Intent image = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, stream);
        launcher = Robolectric.buildActivity(ShareLauncherActivity.class, image).setup().get();
        choose(null);
        Intent toNewPod = SendTestSupport.nextStarted(launcher);
        assertEquals(NewCreatePodActivity.class.getName(), toNewPod.getComponent().getClassName());
        Activity create = Robolectric.buildActivity(NewCreatePodActivity.class, toNewPod).setup().get();
        NewComposeView compose = (NewComposeView) create.findViewById(R.id.create_compose);
        // The compose view's outgoing update carries the shared stream URI unchanged.
        assertEquals(stream, compose.createOutgoingUpdate().getImageUri());
    }

    /** Taps the pod, or the new-pod item for null, in the pod chooser. */
    private static void choose(String podId) {
        // The wait for more than one row lets the chooser load the pod as well as its new-pod item
        // before any row is searched.
        final ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.pod_list);
        BelugaTestSupport.idleUntil(() -> list.getAdapter().getCount() > 1, 20000);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // A null id selects the new-pod sentinel by identity. Any other id selects the
            // PodSummary row with that id.
            if (podId == null ? item == PodListAdapter.NEW_POD_LIST_ITEM_SENTINEL
                    : item instanceof PodSummary && podId.equals(((PodSummary) item).getId())) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        // Reaching the end means no row matched, which fails the test.
        throw new AssertionError("not in the chooser: " + podId);
    }
}
