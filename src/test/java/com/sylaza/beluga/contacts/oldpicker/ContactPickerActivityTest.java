/*
 * Checks that the older contact picker lists an earlier pick, passed in its intent extra, first
 * and already checked, lets a tap check one more row, and returns both picks on OK. The test logs
 * in with a friend and a stranger, builds the activity with the friend's pick, and waits until the
 * list adapter has rows. It then taps Carl Stranger's row, clicks OK and reads the result code and
 * result intent through the activity's shadow.
 */
package com.sylaza.beluga.contacts.oldpicker;

import static com.sylaza.beluga.testing.BelugaTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.contacts.Contact;
import com.sylaza.beluga.contacts.ContactCluster;
import com.sylaza.beluga.contacts.ContactWithIdentifier;
import com.sylaza.beluga.contacts.ContactsTestSupport;
import com.sylaza.beluga.contacts.PickedContactWithIdentifiers;
import com.google.common.collect.ImmutableList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ContactPickerActivityTest {
    /**
     * The same key carries the picks in the starting intent and in the result intent.
     */
    private static final String EXTRA = "com.sylaza.beluga.contacts.PickedContactWithIdentifiers";

    @Test
    public void startedWithPickedContactsReturnsTheCheckedOnes() {
        ContactsTestSupport.loggedInWithFriendAndStranger();
        // The first merged cluster is the friend, and its server contact is the one picked.
        ContactCluster friend = ContactsTestSupport.mergedClusters().get(0);
        Contact bea = friend.getBelugaContact();
        ArrayList<PickedContactWithIdentifiers> before = new ArrayList<PickedContactWithIdentifiers>();
        // The earlier pick holds one identifier, the server identifier, alongside all of the
        // cluster's identifiers.
        before.add(new PickedContactWithIdentifiers(bea.getFirstName(), bea.getLastName(), friend.getDisplayName(),
                ImmutableList.of(new ContactWithIdentifier(bea, bea.getBelugaIdentifier())), friend.getIdentifiers()));

        ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class,
                new Intent().putParcelableArrayListExtra(EXTRA, before)).setup().get();
        final ListView list = (ListView) picker.findViewById(R.id.contact_list);
        // Rows load asynchronously, so the test polls for up to 30000 ms until the adapter has
        // any.
        idleUntil(() -> list.getAdapter().getCount() > 0, 30000);

        // The earlier pick comes first, checked; check one of Carl's rows too.
        List<ContactPickerRow> rows = ((ContactPickerListAdapter) list.getAdapter()).getRows();
        assertEquals(bea.getBelugaId(), ((ContactPickerContactRow) rows.get(1)).getContactWithIdentifier().getContact().getBelugaId());
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) instanceof ContactPickerContactRow && ((ContactPickerContactRow) rows.get(i))
                    .getContactWithIdentifier().getContact().getDisplayName().equals("Carl Stranger")) {
                // A tap hands the row's view to the listener: lay the list out so that it has one.
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                // Without a measure and layout the list has no child views, and getChildAt would
                // give the listener nothing.
                list.layout(0, 0, 480, 800);
                // Child views are indexed from the first visible row, so the adapter position is
                // shifted by getFirstVisiblePosition.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                break;
            }
        }
        picker.findViewById(R.id.contact_list_ok).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Set<String> names = new HashSet<String>();
        for (PickedContactWithIdentifiers p : shadowOf(picker).getResultIntent()
                .<PickedContactWithIdentifiers>getParcelableArrayListExtra(EXTRA)) {
            // Each key is "name/identifier count", for example "Bea Friend/1", so an extra
            // identifier on either pick changes the set.
            names.add(p.getDisplayName() + "/" + p.getPickedIdentifiers().size());
        }
        // Comparing sets ignores the order of the returned picks.
        assertEquals(new HashSet<String>(java.util.Arrays.asList("Bea Friend/1", "Carl Stranger/1")), names);
    }
}
