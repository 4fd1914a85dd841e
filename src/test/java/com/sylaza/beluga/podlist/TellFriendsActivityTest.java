/*
 * Walks from the home screen's pod list to the tell-friends screen and checks its three sharing
 * routes. The email and SMS buttons each start an activity that wraps a send intent in
 * EXTRA_INTENT. The Facebook button, once a test access token is set, posts one feed entry whose
 * link ends in the user's id and whose name holds the user's full name.
 */
package com.sylaza.beluga.podlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.home.HomeActivity;
import com.sylaza.beluga.home.PodsTestSupport;
import com.sylaza.beluga.testing.BelugaTestSupport;
import com.facebook.android.Facebook;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TellFriendsActivityTest {
    @After
    public void noFacebookToken() {
        // The Facebook test token is static state, so it is cleared after each test to keep later
        // tests from starting signed in.
        Facebook.setTestAccessToken(null, 0);
    }

    @Test
    public void fromHomeScreenTellsFriendsByEmailSmsAndFacebookWall() {
        String email = BelugaTestSupport.signUp("Al", "Owner");
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        PodListActivityTab pods = (PodListActivityTab) PodsTestSupport.tab(home, "pods");
        ListView list = (ListView) pods.findViewById(R.id.pod_list);
        // The sentinel row is matched by identity; if several matched, the last would win, and -1
        // remains if the adapter lists none.
        int tellFriends = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == PodListAdapter.TELL_FRIENDS_ITEM_SENTINEL) {
                tellFriends = i;
            }
        }
        shadowOf(list).performItemClick(tellFriends);
        // The cast selects the Activity overload of shadowOf so the home activity's started
        // intents can be read.
        Intent started = shadowOf((Activity) home).getNextStartedActivity();
        assertEquals(TellFriendsActivity.class.getName(), started.getComponent().getClassName());
        TellFriendsActivity tell = Robolectric.buildActivity(TellFriendsActivity.class, started).setup().get();

        tell.findViewById(R.id.tell_friends_email_button).performClick();
        Intent mail = shadowOf(tell).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Al"));

        tell.findViewById(R.id.tell_friends_sms_button).performClick();
        Intent sms = shadowOf(tell).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The SMS intent has no recipient in its URI, only a non-empty body.
        assertEquals("sms:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").length() > 0);

        // The wall invite signs in to Facebook first, then posts the link to the user's page.
        Facebook.setTestAccessToken("fb:Al:Owner:" + email, 0);
        // Feeds are counted before the click, so the assertion checks for exactly one new post no
        // matter what earlier tests left in the static list.
        int posted = Facebook.getPostedFeeds().size();
        tell.findViewById(R.id.tell_friends_facebook_button).performClick();
        List<Bundle> feeds = Facebook.getPostedFeeds();
        assertEquals(posted + 1, feeds.size());
        String meId = BelugaTestSupport.get(DataCache.class).getMeUser().getId();
        // The posted link must end with the current user's id, taken from the cache's me user.
        assertEquals("http://www.social-app.example/f/" + meId, feeds.get(posted).getString("link"));
        assertTrue(feeds.get(posted).getString("name").contains("Al Owner"));
    }
}
