package com.sylaza.beluga.news;

import static com.sylaza.beluga.home.PodsTestSupport.awaitPods;
import static com.sylaza.beluga.home.PodsTestSupport.createPod;
import static com.sylaza.beluga.home.PodsTestSupport.logIn;
import static com.sylaza.beluga.home.PodsTestSupport.setContacts;
import static com.sylaza.beluga.home.PodsTestSupport.startHome;
import static com.sylaza.beluga.home.PodsTestSupport.tab;
import static com.sylaza.beluga.testing.BelugaTestSupport.alarm;
import static com.sylaza.beluga.testing.BelugaTestSupport.get;
import static com.sylaza.beluga.testing.BelugaTestSupport.idleUntil;
import static com.sylaza.beluga.testing.BelugaTestSupport.signUp;
import static com.sylaza.beluga.testing.BelugaTestSupport.signUpAs;
import static com.sylaza.beluga.testing.BelugaTestSupport.uniqueEmail;
import static org.junit.Assert.assertEquals;

import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.compose.SendTestSupport;
import com.sylaza.beluga.creation.NewCreatePodActivity;
import com.sylaza.beluga.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsFeedActivityTabTest {
    private static final String ALARM = "com.sylaza.beluga.NEWS_ALARM";

    @Test
    public void alarmFetchesNewsTheBadgeCountsItAndTheTabShowsIt() throws Exception {
        String bobEmail = signUp("Bob", "Reader");
        createPod("Club", "welcome");
        // Bob's contacts hold Carl, who signs up next: the server has news of him for Bob.
        String carlEmail = uniqueEmail();
        setContacts(carlEmail);
        // Fay starts a pod with Bob: news of a type the tab doesn't list, left out of the badge.
        signUp("Fay", "Friend");
        createPod("Fay's", "hi", bobEmail);
        signUpAs(carlEmail, "Carl", "Newcomer");
        logIn(bobEmail);

        // After a logged-in request the runner keeps a news alarm; firing it fetches the news.
        idleUntil(() -> alarm(ALARM) != null, 30000);
        alarm(ALARM).operation.send();
        final DataCache cache = get(DataCache.class);
        idleUntil(() -> cache.getNewNewsItemCount() > 0, 30000);
        assertEquals(1, cache.getNewNewsItemCount());

        HomeActivity home = startHome();
        awaitPods(home, 2);
        TextView badge = (TextView) home.getTabHost().getTabWidget().getChildTabViewAt(2)
                .findViewById(R.id.tab_indicator_badge);
        assertEquals("1", badge.getText().toString());

        final ListView news = (ListView) tab(home, "news").findViewById(R.id.news_list);
        idleUntil(() -> news.getAdapter() != null && news.getAdapter().getCount() > 0, 30000);
        assertEquals(1, news.getAdapter().getCount());
        assertEquals("Carl Newcomer joined", ((NewsItem) news.getAdapter().getItem(0)).getText());

        // Tapping it starts a pod with Carl, who stays picked once the contacts have loaded
        // (Bob's stored contacts are from before Carl joined).
        news.performItemClick(null, 0, 0);
        NewCreatePodActivity create = Robolectric.buildActivity(NewCreatePodActivity.class,
                SendTestSupport.nextStarted(tab(home, "news"))).setup().get();
        final AutoCompleteTextView input = (AutoCompleteTextView) create.findViewById(R.id.new_contact_picker_autocomplete_input);
        idleUntil(() -> input.getAdapter() != null, 30000);
        ((EditText) create.findViewById(R.id.new_compose_edit)).setText("Welcome Carl");
        create.findViewById(R.id.new_compose_button_send).performClick();
        idleUntil(create::isFinishing, 30000);
    }
}
