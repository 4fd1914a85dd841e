/*
 * Drives the home screen's all-contacts tab. After a login with a friend and a stranger it waits
 * for two rows and checks that the friend's phone entry and server user form one cluster. It then
 * filters by typed text and checks where a click leads. A click on the stranger starts
 * InviteFriendActivity with his cluster, and a click on the friend starts NewCreatePodActivity
 * with a recipient that has a server id. Each started intent is read with getNextStartedActivity,
 * which removes it from the queue so that the next call sees only the next start.
 */
package com.sylaza.beluga.contacts.tab;

import static com.sylaza.beluga.testing.BelugaTestSupport.app;
import static com.sylaza.beluga.testing.BelugaTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.contacts.ContactCluster;
import com.sylaza.beluga.contacts.ContactWithIdentifier;
import com.sylaza.beluga.contacts.ContactsTestSupport;
import com.sylaza.beluga.creation.NewCreatePodActivity;
import com.sylaza.beluga.home.HomeActivity;
import com.sylaza.beluga.home.PodsTestSupport;
import com.sylaza.beluga.podlist.InviteFriendActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AllContactsActivityTabTest {
    @Test
    public void listsMergedClustersFiltersAndOpensPodOrInvite() {
        ContactsTestSupport.loggedInWithFriendAndStranger();
        final HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AllContactsActivityTab tab = (AllContactsActivityTab) PodsTestSupport.tab(home, "allcontacts");
        final ListView list = (ListView) tab.findViewById(R.id.contact_list);
        // Rows load asynchronously; two means one per cluster, not one per contact.
        idleUntil(() -> list.getAdapter().getCount() == 2, 30000);

        // The friend's phone entry and server user make one row; sorted by name.
        ContactRow friend = (ContactRow) list.getAdapter().getItem(0);
        assertEquals("Bea Friend", friend.getDisplayName());
        assertTrue(friend.getContactCluster().hasBelugaContact());
        // The cluster holds both the phone contact and the server contact.
        assertEquals(2, friend.getContactCluster().getContacts().size());

        // Type-ahead filter.
        EditText filter = (EditText) tab.findViewById(R.id.contacts_filter);
        filter.setText("carl");
        // Filtering is asynchronous; "carl" leaves only the stranger's row.
        idleUntil(() -> list.getAdapter().getCount() == 1, 5000);
        shadowOf(list).performItemClick(0);
        Intent invite = shadowOf(app()).getNextStartedActivity();
        assertEquals(InviteFriendActivity.class.getName(), invite.getComponent().getClassName());
        assertEquals("Carl Stranger", ((ContactCluster) invite.getParcelableExtra("contactCluster")).getDisplayName());

        filter.setText("");
        idleUntil(() -> list.getAdapter().getCount() == 2, 5000);
        // With the filter cleared, row 0 is Bea again, since rows sort by name.
        shadowOf(list).performItemClick(0);
        Intent create = shadowOf(app()).getNextStartedActivity();
        assertEquals(NewCreatePodActivity.class.getName(), create.getComponent().getClassName());
        ContactWithIdentifier to = create.getParcelableExtra("to");
        // A pod can be created directly only with a recipient that has a server id.
        assertTrue(to.getContact().hasBelugaId());
    }
}
