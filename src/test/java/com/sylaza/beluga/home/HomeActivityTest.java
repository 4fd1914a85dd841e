/*
 * Tests HomeActivity's pods tab against the server, driven through PodsTestSupport's operations.
 * It checks list order and update counts across a restart and two kinds of refresh, the unread
 * marker on a pod someone else started, and the count and title of a pod whose email invitee later
 * signed up. order() renders the list as title plus update count per pod, such as "Newer1 Older1",
 * so one string comparison checks both order and counts.
 */
package com.sylaza.beluga.home;

import static com.sylaza.beluga.home.PodsTestSupport.createPod;
import static com.sylaza.beluga.home.PodsTestSupport.logIn;
import static com.sylaza.beluga.home.PodsTestSupport.refreshPods;
import static com.sylaza.beluga.home.PodsTestSupport.podsIn;
import static com.sylaza.beluga.home.PodsTestSupport.send;
import static com.sylaza.beluga.home.PodsTestSupport.startHome;
import static com.sylaza.beluga.home.PodsTestSupport.awaitPods;
import static com.sylaza.beluga.testing.BelugaTestSupport.get;
import static com.sylaza.beluga.testing.BelugaTestSupport.idleUntil;
import static com.sylaza.beluga.testing.BelugaTestSupport.signUp;
import static com.sylaza.beluga.testing.BelugaTestSupport.signUpAs;
import static com.sylaza.beluga.testing.BelugaTestSupport.succeed;
import static com.sylaza.beluga.testing.BelugaTestSupport.uniqueEmail;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.cache.PodsCache;
import com.sylaza.beluga.database.PodsDatabaseSupplier;
import com.sylaza.beluga.database.PodsDbOpenHelper;
import com.sylaza.beluga.pods.PodDisplayLogic;
import com.sylaza.beluga.pods.PodSummary;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * podsIn keeps only PodSummary rows, so the start-pod button row is skipped. Each pod appends
     * its title, its update count and a space, and trim drops the last space.
     */
    private static String order(ListView list) {
        StringBuilder b = new StringBuilder();
        for (PodSummary pod : podsIn(list)) {
            b.append(pod.getTitle()).append(pod.getUpdateCount()).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void podsTabListsNewestFirstShowsTheDatabaseOnTheNextStartAndRefreshes() {
        signUp("Pat", "Pods");
        String older = createPod("Older", "one");
        String newer = createPod("Newer", "two");
        // Newer was created last, so it comes first, and each pod holds only the update it was
        // created with.
        assertEquals("Newer1 Older1", order(awaitPods(startHome(), 2)));

        // The server now holds a second update in Older; the database still has Older's old summary.
        send(older, "fresh");
        // The next start: a new process opens the database and begins with an empty memory cache.
        new PodsDatabaseSupplier(get(PodsDbOpenHelper.class)).get();
        get(PodsCache.class).clearAll();
        HomeActivity home = startHome();
        // Two pods may show while Older still has its stale count from the database. The wait
        // below therefore polls until the server's answer gives "Older2 Newer1", with Older moved
        // ahead by its new update.
        final ListView list = awaitPods(home, 2);
        // The database's pods come first, then the server's without a refresh.
        idleUntil(() -> order(list).equals("Older2 Newer1"), 30000);

        // Refresh from the menu asks the server.
        send(newer, "fresher");
        // The refresh menu item is clicked through the activity's shadow. Newer's second update
        // should then move it to the top, giving "Newer2 Older2".
        shadowOf((Activity) home).clickMenuItem(R.id.refresh);
        idleUntil(() -> order(list).equals("Newer2 Older2"), 30000);

        // Refresh from the title bar's button.
        send(older, "freshest");
        ViewGroup buttons = (ViewGroup) home.findViewById(R.id.titlebar_button_container);
        // The first child of the title bar's button container is taken as the refresh button.
        // "Older3 Newer2" shows that Older's third update moved it back to the top.
        buttons.getChildAt(0).performClick();
        idleUntil(() -> order(list).equals("Older3 Newer2"), 30000);
    }

    @Test
    public void aPodAFriendStartedWithMeShowsAsUnread() {
        // signUp returns the new user's email, used below both to invite Al and to log Al back in.
        String al = signUp("Al", "Asked");
        signUp("Cy", "Starter");
        // Cy, now the logged-in user, creates the pod and invites Al by email.
        createPod("From Cy", "hi al", al);
        succeed("logout", null);
        // Logging Al back in makes the pod list show Al's pods rather than Cy's.
        logIn(al);
        ListView list = awaitPods(startHome(), 1);
        // Row 0 is the start-pod button.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("From Cy", ((TextView) row.findViewById(R.id.pod_title)).getText().toString());
        // The unread image must be visible on the pod Cy started, since Al has not opened it.
        assertEquals(View.VISIBLE, row.findViewById(R.id.pod_unread_image).getVisibility());
    }

    @Test
    public void aFriendInvitedByEmailWhoJoinsLeavesAPodOfTwo() {
        String al = signUp("Al", "Asker");
        String cyEmail = uniqueEmail();
        // A null title leaves the title out, so the title bar names the other member instead,
        // which the last assertion checks as "Cy Joiner".
        String podId = createPod(null, "hello Cy", cyEmail);
        // Cy signs up with the exact invited address, so the invite now refers to a real user.
        signUpAs(cyEmail, "Cy", "Joiner");
        logIn(al);
        // The refresh replaces the summary create_pod returned with the server's current one,
        // which carries both the invite and Cy's own entry.
        refreshPods();
        // The server keeps the invite (it names the user it became) beside Cy's own entry.
        PodSummary pod = get(DataCache.class).getPodSummaryById(podId);
        // The count is two, Al and Cy, even though the server lists Cy both as the invite and as a
        // member, so the invite must not be counted again.
        assertEquals(2, get(PodDisplayLogic.class).getNumPeopleInPod(pod));
        assertEquals("Cy Joiner", get(PodDisplayLogic.class).getPodNameForPodTitlebar(pod));
    }
}
