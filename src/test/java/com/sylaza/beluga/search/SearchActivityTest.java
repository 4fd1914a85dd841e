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
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.contacts.tab.ContactRow;
import com.sylaza.beluga.home.HomeActivity;
import com.sylaza.beluga.podlist.PodRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private static String rows(ListAdapter adapter) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            b.append(row instanceof PodRow ? "pod:" + ((PodRow) row).getPodSummary().getTitle()
                    : "contact:" + ((ContactRow) row).getContactCluster().getDisplayName()).append(' ');
        }
        return b.toString().trim();
    }

    /** A phone with an empty address book: every query of the contacts provider finds nothing. */
    public static class NoPhoneContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return new MatrixCursor(projection == null ? new String[] {"_id"} : projection);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void searchFindsMatchingContactsThenPods() throws Exception {
        Robolectric.setupContentProvider(NoPhoneContacts.class, ContactsContract.AUTHORITY);
        String carlEmail = signUp("Carl", "Climber");
        signUp("Sue", "Seeker");
        // Sue's address book holds Carl, who uses the service: he becomes one of her contacts there.
        setContacts(carlEmail);
        createPod("Hiking", "ask Carl about boots");
        createPod("Books", "next novel");

        // The search key on the home screen searches through SearchActivity.
        assertEquals(".search.SearchActivity", app().getPackageManager().getActivityInfo(
                new ComponentName(app(), HomeActivity.class), PackageManager.GET_META_DATA)
                .metaData.getString("android.app.default_searchable"));
        SearchActivity search = startImplicit(SearchActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "carl"));
        final ListView results = (ListView) search.findViewById(R.id.search_result_list);
        idleUntil(() -> results.getAdapter().getCount() == 2, 30000);
        assertEquals("contact:Carl Climber pod:Hiking", rows(results.getAdapter()));
    }
}
