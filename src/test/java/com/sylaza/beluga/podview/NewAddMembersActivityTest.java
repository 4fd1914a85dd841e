/*
 * Drives adding a member by hand from a pod screen. The options menu item and the members tab's
 * Add button must both start the same add-members activity, whose toolbar title must match the pod
 * screen's title. Typing an unknown address into the contact picker yields an add-this-address
 * row, and its dialog takes a name. Pressing add members must then leave the cached pod with one
 * invite whose user has that address, after which the screen finishes.
 */
package com.sylaza.beluga.podview;

import static com.sylaza.beluga.home.PodsTestSupport.createPod;
import static com.sylaza.beluga.home.PodsTestSupport.nextStarted;
import static com.sylaza.beluga.home.PodsTestSupport.openPod;
import static com.sylaza.beluga.home.PodsTestSupport.tab;
import static com.sylaza.beluga.testing.BelugaTestSupport.get;
import static com.sylaza.beluga.testing.BelugaTestSupport.idleUntil;
import static com.sylaza.beluga.testing.BelugaTestSupport.signUp;
import static com.sylaza.beluga.testing.BelugaTestSupport.uniqueEmail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.sylaza.beluga.R;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.pods.PodMember;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NewAddMembersActivityTest {
    /**
     * Scans from the end and matches the row by simple class name, because the class is
     * package-private elsewhere. It returns -1 until the picker offers the row, which the idle
     * loop polls for.
     */
    private static int lastAddRow(ListAdapter adapter) {
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            // The picker's "add this address" row (a package-private class of the picker).
            if (adapter.getItem(i).getClass().getSimpleName().equals("NewContactPickerAddPhoneOrEmailRow")) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void addMembersByHandInvitesThroughModifyPod() {
        signUp("Ada", "Adder");
        // Untitled, as the app creates pods: the screen shows the name the pod screen shows.
        final String podId = createPod(null, "hello");
        PodViewActivity podView = openPod(podId);
        tab(podView, "members");

        // The menu and the members tab's Add button both open the add-members screen.
        shadowOf((Activity) podView).clickMenuItem(R.id.add_member);
        // nextStarted pops the latest activity start, so each click's intent is taken before the
        // next click.
        Intent fromMenu = nextStarted();
        tab(podView, "members").findViewById(R.id.members_list_add_button).performClick();
        Intent fromButton = nextStarted();
        // Only the target component is compared, not the extras.
        assertEquals(fromMenu.getComponent(), fromButton.getComponent());
        NewAddMembersActivity add = Robolectric.buildActivity(NewAddMembersActivity.class, fromButton).setup().get();
        String name = ((TextView) podView.findViewById(R.id.pod_toolbar).findViewById(R.id.titlebar_title)).getText().toString();
        assertFalse(name.isEmpty());
        assertEquals(name, ((TextView) add.findViewById(R.id.add_members_toolbar).findViewById(R.id.titlebar_title)).getText().toString());

        // Typing an address offers to add it by hand; the dialog takes a name.
        String email = uniqueEmail();
        final AutoCompleteTextView input = (AutoCompleteTextView) add.findViewById(
                R.id.new_contact_picker_autocomplete_input);
        // The text is set only after the adapter exists, so there is an adapter to filter the
        // typed address.
        idleUntil(() -> input.getAdapter() != null, 30000);
        input.setText(email);
        idleUntil(() -> lastAddRow(input.getAdapter()) >= 0, 30000);
        // The item click listener is called directly with the found position and null views,
        // rather than by clicking a dropdown row.
        input.getOnItemClickListener().onItemClick(null, null, lastAddRow(input.getAdapter()), 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.add_email_name)).setText("Hand Added");
        dialog.findViewById(R.id.add_email_add_button).performClick();

        add.findViewById(R.id.add_members_button).performClick();
        final DataCache cache = get(DataCache.class);
        // Polls the cached pod summary until getInvitesWithoutBecames lists exactly one entry.
        idleUntil(() -> cache.getPodSummaryById(podId).getInvitesWithoutBecames().size() == 1, 30000);
        PodMember invite = cache.getPodSummaryById(podId).getInvitesWithoutBecames().get(0);
        // The invite's user, looked up in the cache, must carry the typed address.
        assertEquals(email, cache.getUserById(invite.getUserId()).getEmailAddress());
        idleUntil(add::isFinishing, 30000);
    }
}
