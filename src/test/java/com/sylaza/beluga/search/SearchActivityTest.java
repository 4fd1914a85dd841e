/*
 * Checks that the home screen names SearchActivity as its default searchable and that searching
 * "carl" lists one matching contact and then one matching pod. The rows helper turns each adapter
 * item into a kind:name token, so the assertion covers both content and order. The results must
 * then reappear in a second activity built from a copy of the search intent, and again after that
 * activity is recreated from its saved state.
 */
package com.sylaza.beluga.search;

import static com.sylaza.beluga.home.PodsTestSupport.createPod;
import static com.sylaza.beluga.home.PodsTestSupport.setContacts;
import static com.sylaza.beluga.home.PodsTestSupport.startImplicit;
import static com.sylaza.beluga.testing.BelugaTestSupport.app;
import static com.sylaza.beluga.testing.BelugaTestSupport.idleUntil;
import static com.sylaza.beluga.testing.BelugaTestSupport.signUp;
import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.contacts.PhoneContactsProvider;
import com.sylaza.beluga.contacts.tab.ContactRow;
import com.sylaza.beluga.home.HomeActivity;
import com.sylaza.beluga.podlist.PodRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * Renders items like "contact:Carl Climber pod:Hiking"; any item that is not a PodRow is cast
     * to ContactRow.
     */
    private static String rows(ListAdapter adapter) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            b.append(row instanceof PodRow ? "pod:" + ((PodRow) row).getPodSummary().getTitle()
                    : "contact:" + ((ContactRow) row).getContactCluster().getDisplayName()).append(' ');
        }
        // Drops the trailing space left after the last token.
        return b.toString().trim();
    }

    @Test
    public void searchFindsMatchingContactsThenPods() throws Exception {
        // Installed before sign-up, so Sue's contacts come only from setContacts.
        PhoneContactsProvider.install(); // an empty address book
        String carlEmail = signUp("Carl", "Climber");
        signUp("Sue", "Seeker");
        // Sue's address book holds Carl, who uses the service: he becomes one of her contacts there.
        setContacts(carlEmail);
        // "Hiking" matches the query only through its text "ask Carl about boots"; "Books" has no
        // match.
        createPod("Hiking", "ask Carl about boots");
        createPod("Books", "next novel");

        // The search key on the home screen searches through SearchActivity.
        assertEquals(".search.SearchActivity", app().getPackageManager().getActivityInfo(
                new ComponentName(app(), HomeActivity.class), PackageManager.GET_META_DATA)
                .metaData.getString("android.app.default_searchable"));
        SearchActivity search = startImplicit(SearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "carl"));
        final ListView results = (ListView) search.findViewById(R.id.search_result_list);
        // Search runs in the background, hence the wait of up to 30 seconds for its two rows.
        idleUntil(() -> results.getAdapter().getCount() == 2, 30000);
        assertEquals("contact:Carl Climber pod:Hiking", rows(results.getAdapter()));

        // The phone turns: the screen is made again from its saved state and shows the results again.
        ActivityController<SearchActivity> turned = Robolectric.buildActivity(SearchActivity.class,
                new Intent(search.getIntent())).setup();
        // Waits for the first results before recreating, so the recreate starts from a screen that
        // shows them.
        idleUntil(() -> ((ListView) turned.get().findViewById(R.id.search_result_list)).getAdapter().getCount() == 2, 30000);
        // Destroys the activity and builds a new instance from its saved instance state.
        turned.recreate();
        // Read after recreate, because recreate replaces the activity instance.
        final ListView again = (ListView) turned.get().findViewById(R.id.search_result_list);
        idleUntil(() -> again.getAdapter().getCount() == 2, 30000);
    }
}
