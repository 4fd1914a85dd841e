/*
 * Starts the invite screen for a contact cluster with no app account and checks that it lists two
 * entries, phone first and email second. Tapping the phone row starts an activity that wraps an
 * SMS intent in EXTRA_INTENT and finishes the screen. Tapping the email row wraps an ACTION_SEND
 * intent addressed to the contact's email.
 */
package com.sylaza.beluga.podlist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.contacts.ContactCluster;
import com.sylaza.beluga.contacts.ContactsTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendActivityTest {
    @Test
    public void listsPhonesThenEmailsAndOpensSmsOrEmailInvite() {
        ContactsTestSupport.loggedInWithFriendAndStranger();
        // The loop keeps the last cluster without an app contact; if there is none, stranger stays
        // null and the screen gets a null extra.
        ContactCluster stranger = null;
        for (ContactCluster cluster : ContactsTestSupport.mergedClusters()) {
            if (!cluster.hasBelugaContact()) {
                stranger = cluster;
            }
        }
        // As the contacts tab starts it for a contact who doesn't use the app.
        Intent start = new Intent().putExtra("contactCluster", stranger);

        InviteFriendActivity invite = Robolectric.buildActivity(InviteFriendActivity.class, start).setup().get();
        assertTrue(((TextView) invite.findViewById(R.id.item_title)).getText().toString().contains("Carl Stranger"));
        ListView list = (ListView) invite.findViewById(R.id.items_list);
        // Position 0 is the phone entry and position 1 the email entry, and the two clicks below
        // rely on that order.
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        Intent sms = shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("sms:4155550101", sms.getDataString());
        assertTrue(invite.isFinishing());

        // A new instance is built because the first one finished after the SMS choice.
        invite = Robolectric.buildActivity(InviteFriendActivity.class, start).setup().get();
        shadowOf((ListView) invite.findViewById(R.id.items_list)).performItemClick(1);
        Intent email = shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        // The recipients are a one-element array holding just the contact's address.
        assertArrayEquals(new String[] { "carl@stranger.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Al"));
    }
}
