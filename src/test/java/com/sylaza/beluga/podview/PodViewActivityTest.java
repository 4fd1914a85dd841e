/*
 * Covers the pod view from two kinds of start. The first test fills a pod with 52 updates, clears
 * PodsCache, opens the pod from the home list, and checks that 50 updates load newest first, that
 * scrolling to the bottom adds the remaining 2, and that long-press Copy puts the text on the
 * clipboard. The second runs only onCreate, prepares the options menu before any pod data exists,
 * and prepares it again after loading: delete must appear for the creator and leave must not.
 */
package com.sylaza.beluga.podview;

import static com.sylaza.beluga.home.PodsTestSupport.awaitPods;
import static com.sylaza.beluga.home.PodsTestSupport.createPod;
import static com.sylaza.beluga.home.PodsTestSupport.items;
import static com.sylaza.beluga.home.PodsTestSupport.nextStarted;
import static com.sylaza.beluga.home.PodsTestSupport.podsIn;
import static com.sylaza.beluga.home.PodsTestSupport.send;
import static com.sylaza.beluga.home.PodsTestSupport.startHome;
import static com.sylaza.beluga.home.PodsTestSupport.startImplicit;
import static com.sylaza.beluga.home.PodsTestSupport.tab;
import static com.sylaza.beluga.testing.BelugaTestSupport.app;
import static com.sylaza.beluga.testing.BelugaTestSupport.get;
import static com.sylaza.beluga.testing.BelugaTestSupport.idleUntil;
import static com.sylaza.beluga.testing.BelugaTestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.cache.PodsCache;
import com.sylaza.beluga.pods.PodUpdate;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PodViewActivityTest {
    private static List<PodUpdate> updatesIn(ListView list) {
        // Narrows the list's items to its PodUpdate entries through the support helper.
        return items(list, PodUpdate.class);
    }

    @Test
    public void rowOpensPodUpdatesLoadOlderOnScrollAndLongPressCopies() {
        signUp("Una", "Updates");
        String podId = createPod("Chatter", "u0");
        // u0 from creation plus u1 to u51 makes 52 updates, two more than the first page of 50.
        for (int i = 1; i <= 51; i++) {
            send(podId, "u" + i);
        }

        // As after a restart: memory holds nothing, so the pod view asks fetch_pod for its 50 newest.
        get(PodsCache.class).clearAll();
        ListView pods = awaitPods(startHome(), 1);
        // The click uses the position of the list's second child view, and the next assertion
        // requires the first listed pod to be the one created here.
        pods.performItemClick(null, pods.getPositionForView(pods.getChildAt(1)), 0);
        assertEquals(podsIn(pods).get(0).getId(), podId);
        Intent opened = nextStarted();
        // The row opens the pod's content URI under one host; the last step of this test checks
        // the notification host.
        assertEquals(Uri.parse("content://pods.example/pod/" + podId), opened.getData());
        PodViewActivity podView = startImplicit(PodViewActivity.class, opened);

        final ListView updates = (ListView) tab(podView, "updates").findViewById(R.id.update_list);
        idleUntil(() -> updatesIn(updates).size() == 50, 30000);
        // Index 0 is the newest update, so it holds u51.
        assertEquals("u51", updatesIn(updates).get(0).getText());

        // Scrolling to the end loads the two oldest updates.
        updates.setSelection(updates.getAdapter().getCount() - 1);
        // Idling the main looper for 100 ms lets the scroll callbacks run before polling for the
        // older page.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        idleUntil(() -> updatesIn(updates).size() == 52, 30000);
        // The older page is appended below, so the last position, 51, holds the oldest update, u0.
        assertEquals("u0", updatesIn(updates).get(51).getText());

        // Long-press on an update, then Copy.
        updates.setSelection(0);
        // Returning to the top makes child 0 the view for u51, which the long-press then targets.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        updates.getChildAt(0).performLongClick();
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The first dialog entry is Copy, so its click must place u51 on the clipboard.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("u51", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Notifications open the same screen through the other host.
        startImplicit(PodViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("content://sylaza.com/pod/" + podId)));
    }

    @Test
    public void menuFirstOpenedBeforeThePodLoadsOffersDeleteOnceItHas() {
        signUp("Meg", "Menu");
        String podId = createPod("Mine", "hi");
        get(PodsCache.class).clearAll();
        ActivityController<PodViewActivity> controller = Robolectric.buildActivity(PodViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("content://pods.example/pod/" + podId))).create();
        final PodViewActivity podView = controller.get();
        // The menu key before anything has loaded: neither leave nor delete yet.
        Menu menu = new RoboMenu(podView);
        podView.onCreateOptionsMenu(menu);
        podView.onPrepareOptionsMenu(menu);
        // Before the pod is known, the delete item is hidden.
        assertFalse(menu.findItem(R.id.delete_pod).isVisible());

        controller.start().resume().visible();
        // A tab count above zero is the signal that the pod has loaded.
        idleUntil(() -> podView.getTabHost().getTabWidget().getTabCount() > 0, 30000);
        podView.onPrepareOptionsMenu(menu);
        // The signed-up user created this pod, so delete is offered and leave is not.
        assertTrue(menu.findItem(R.id.delete_pod).isVisible());
        assertFalse(menu.findItem(R.id.leave_pod).isVisible());
    }
}
