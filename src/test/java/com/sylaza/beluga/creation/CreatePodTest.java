/*
 * Follows pod creation from the home menu. The test signs up, clicks the new-pod menu item and
 * builds NewCreatePodActivity from the intent that item started. It then picks a recipient by a
 * unique email, sends a message and waits up to 20000 ms for the activity to finish. Last, it
 * checks the view intent the activity started: its URI carries the pod id, the cached summary
 * holds the text and one invite, and the package manager resolves the intent to PodViewActivity.
 */
package com.sylaza.beluga.creation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.sylaza.beluga.R;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.compose.SendTestSupport;
import com.sylaza.beluga.home.HomeActivity;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.podview.PodViewActivity;
import com.sylaza.beluga.testing.BelugaTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreatePodTest {
    @Test
    public void newPodFromHomeMenuCreatesThePodAndOpensIt() {
        BelugaTestSupport.signUp("Cal", "Doe");
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.new_pod);
        Intent create = SendTestSupport.nextStarted(home);
        NewCreatePodActivity activity = Robolectric.buildActivity(NewCreatePodActivity.class, create)
                .setup().get();

        // A fresh address each run means the invite goes to someone with no account yet.
        SendTestSupport.pickByAddress(activity, BelugaTestSupport.uniqueEmail(), "Pat Roe");
        ((EditText) activity.findViewById(R.id.new_compose_edit)).setText("Dinner at 8?");
        activity.findViewById(R.id.new_compose_button_send).performClick();
        BelugaTestSupport.idleUntil(activity::isFinishing, 20000);

        Intent opened = SendTestSupport.nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        String podId = opened.getData().getPathSegments().get(1);
        assertEquals("content://sylaza.com/pod/" + podId, opened.getDataString());
        PodSummary pod = BelugaTestSupport.get(DataCache.class).getPodSummaryById(podId);
        assertEquals("Dinner at 8?", pod.getLastUpdate().getText());
        // The one invite is the address picked above.
        assertEquals(1, pod.getInvitesWithoutBecames().size());
        assertEquals(PodViewActivity.class.getName(), BelugaTestSupport.app().getPackageManager()
                .resolveActivity(opened, 0).activityInfo.name);
    }
}
