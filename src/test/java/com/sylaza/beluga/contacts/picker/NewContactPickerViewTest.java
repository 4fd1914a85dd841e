/*
 * Exercises the new contact picker through its autocomplete input. It covers filtering in memory
 * on the create-pod screen, filtering through the service on the add-members screen once the phone
 * list is truncated, and adding a typed number or address through a dialog. The helpers type, tap
 * and addByHand drive the input directly and poll with idleUntil, because the adapter and its
 * filtered rows arrive asynchronously. Each test logs in with a friend and a stranger and builds
 * its activity with Robolectric. It ends by checking what the picker holds, or by waiting for the
 * activity to finish after sending.
 */
package com.sylaza.beluga.contacts.picker;

import static com.sylaza.beluga.testing.BelugaTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.sylaza.beluga.R;
import com.sylaza.beluga.contacts.Contact;
import com.sylaza.beluga.contacts.ContactCluster;
import com.sylaza.beluga.contacts.ContactWithIdentifier;
import com.sylaza.beluga.contacts.ContactsTestSupport;
import com.sylaza.beluga.contacts.PhoneContactsProvider;
import com.sylaza.beluga.contacts.PickedContactWithIdentifiers;
import com.sylaza.beluga.creation.NewCreatePodActivity;
import com.sylaza.beluga.podview.NewAddMembersActivity;
import com.sylaza.beluga.server.CreatePodParamsBuilder;
import com.sylaza.beluga.server.CreatePodResult;
import com.sylaza.beluga.server.OutgoingUpdateBuilder;
import com.sylaza.beluga.testing.BelugaTestSupport;
import com.google.common.collect.ImmutableList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NewContactPickerViewTest {
    /** Types into the picker and waits for the filtered rows (in memory or through the service). */
    static NewContactPickerViewListAdapter type(NewContactPickerView picker, String text, final int rows) {
        final AutoCompleteTextView input = (AutoCompleteTextView) picker.findViewById(R.id.new_contact_picker_autocomplete_input);
        // The adapter is only set once contacts have loaded, so typing before it exists would
        // filter nothing.
        idleUntil(() -> input.getAdapter() != null, 30000);
        input.setText(text);
        // Waits for exactly rows results, which also makes type(picker, text, 0) wait for an empty
        // list.
        idleUntil(() -> input.getAdapter().getCount() == rows, 10000);
        return (NewContactPickerViewListAdapter) input.getAdapter();
    }

    /** Taps a row of the drop-down. */
    static void tap(NewContactPickerView picker, int position) {
        AutoCompleteTextView input = (AutoCompleteTextView) picker.findViewById(R.id.new_contact_picker_autocomplete_input);
        // The listener gets null for the parent and the view, with the position doubling as the
        // id, so it must work from the position alone.
        input.getOnItemClickListener().onItemClick(null, null, position, position);
    }

    private static Set<String> names(List<PickedContactWithIdentifiers> picked) {
        Set<String> names = new HashSet<String>();
        for (PickedContactWithIdentifiers p : picked) {
            // Display names go into a set, so two picks with the same name count once.
            names.add(p.getDisplayName());
        }
        return names;
    }

    @Test
    public void createPodPickerFiltersInMemoryAddsRemovesAndHandsOn() {
        // The address has mixed case, so the lowercase search below only finds it if matching
        // ignores case.
        ContactsTestSupport.loggedInWithFriendAndStranger().add("Dora", "Caps", "Dora.Caps@Mail.example");
        NewCreatePodActivity create = Robolectric.buildActivity(NewCreatePodActivity.class, new Intent()).setup().get();
        NewContactPickerView picker = (NewContactPickerView) create.findViewById(R.id.create_contact_picker);
        // An address is found whatever its case.
        type(picker, "dora.caps", 1);

        // Carl has a phone and an email: one row each.
        NewContactPickerViewListAdapter rows = type(picker, "carl", 2);
        // Row 0 is expected to be Carl's; tapping it puts him in the basket first.
        assertEquals("Carl Stranger", ((NewContactPickerRow) rows.getItem(0)).getContact().getDisplayName());
        tap(picker, 0);
        type(picker, "bea", 3); // the friend's numbers and address, deduplicated across the cluster
        tap(picker, 0);
        // One identifier each for Carl and Bea.
        assertEquals(2, picker.getIdentifierCount());

        // Select Carl's item in the basket (as a tap does) and delete it.
        MembersBasketViewExpanded basket = (MembersBasketViewExpanded) picker.findViewById(R.id.new_contact_picker_basket_expanded);
        Spannable text = (Spannable) basket.getText();
        // Span 0 is taken to be Carl's, the first item added.
        BasketItemSpan carl = text.getSpans(0, text.length(), BasketItemSpan.class)[0];
        // Selecting exactly the span's range and sending DEL removes that whole basket item, the
        // way a tap followed by delete does.
        Selection.setSelection(text, text.getSpanStart(carl), text.getSpanEnd(carl));
        basket.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(1, picker.getIdentifierCount());
        List<PickedContactWithIdentifiers> picked = picker.getPickedContactWithIdentifiers();
        assertEquals(1, picked.size());
        assertEquals("Bea Friend", picked.get(0).getDisplayName());

        // The picked contacts go into the new pod.
        ((EditText) create.findViewById(R.id.new_compose_edit)).setText("Hello");
        create.findViewById(R.id.new_compose_button_send).performClick();
        // The activity finishes once the send goes through; the test allows up to 30000 ms.
        idleUntil(() -> create.isFinishing(), 30000);
    }

    @Test
    public void addMembersPickerFiltersThroughTheServiceWhenTruncated() {
        // The provider is kept so that fillers can be added after the pod exists.
        PhoneContactsProvider phone = ContactsTestSupport.loggedInWithFriendAndStranger();
        ContactCluster friend = ContactsTestSupport.mergedClusters().get(0);
        Contact bea = friend.getBelugaContact();
        PickedContactWithIdentifiers invitee = new PickedContactWithIdentifiers(bea.getFirstName(), bea.getLastName(),
                friend.getDisplayName(), ImmutableList.of(new ContactWithIdentifier(bea, bea.getBelugaIdentifier())),
                friend.getIdentifiers());
        Bundle params = new Bundle();
        params.putParcelable("createPodParams", new CreatePodParamsBuilder().setInvitees(ImmutableList.of(invitee))
                .setOutgoingUpdate(new OutgoingUpdateBuilder().setText("Hello").build()).build());
        // The pod is created directly through the create_pod operation, with Bea as invitee, only
        // to get its id for the add-members intent.
        String podId = ((CreatePodResult) BelugaTestSupport.succeed("create_pod", params).getResultDataParcelable())
                .getPodSummaryWithJson().getPodSummary().getId();
        // More phone contacts than the picker takes: the phone list comes back empty and truncated.
        phone.addFillers(1000);

        // The pod id is the second path segment of the view URI the activity opens with.
        final NewAddMembersActivity add = Robolectric.buildActivity(NewAddMembersActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("content://pods.example/pod/" + podId))).setup().get();
        NewContactPickerView picker = (NewContactPickerView) add.findViewById(R.id.add_members_contact_picker);
        // A database-backed filter on the adapter shows that the search went through the service
        // and not through the in-memory phone list.
        assertTrue(type(picker, "carl", 2).getFilter() instanceof NewContactPickerDbListFilter);
        tap(picker, 0);
        assertEquals("Carl Stranger", picker.getPickedContactWithIdentifiers().get(0).getDisplayName());
        add.findViewById(R.id.add_members_button).performClick();
        idleUntil(() -> add.isFinishing(), 30000);
    }

    /** Types text that looks like a phone number or an email, taps the last row and returns the dialog. */
    private static NewContactPickerAddContactDialog addByHand(NewContactPickerView picker, String text) {
        final AutoCompleteTextView input = (AutoCompleteTextView) picker.findViewById(R.id.new_contact_picker_autocomplete_input);
        idleUntil(() -> input.getAdapter() != null, 30000);
        input.setText(text);
        // Waits until the last row is the offer to add the typed text, which is the row tapped
        // next.
        idleUntil(() -> input.getAdapter().getCount() > 0
                && input.getAdapter().getItem(input.getAdapter().getCount() - 1) instanceof NewContactPickerAddPhoneOrEmailRow, 10000);
        tap(picker, input.getAdapter().getCount() - 1);
        // The tap opens the add dialog, which is read back as the latest dialog shown.
        return (NewContactPickerAddContactDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void typedPhoneOrEmailIsAddedByHandAndOtherTextRefused() {
        ContactsTestSupport.loggedInWithFriendAndStranger();
        NewCreatePodActivity create = Robolectric.buildActivity(NewCreatePodActivity.class, new Intent()).setup().get();
        NewContactPickerView picker = (NewContactPickerView) create.findViewById(R.id.create_contact_picker);
        // Text matching nobody gives an empty list.
        assertEquals(0, type(picker, "zzq", 0).getCount());

        // The typed number shows up in the add row even though no contact matches it.
        NewContactPickerAddContactDialog dialog = addByHand(picker, "(212) 555-7777");
        ((EditText) dialog.findViewById(R.id.add_email_name)).setText("Dee Hand");
        dialog.findViewById(R.id.add_email_add_button).performClick();
        assertFalse(dialog.isShowing());
        PickedContactWithIdentifiers dee = picker.getPickedContactWithIdentifiers().get(0);
        // The first name comes from the first word of the typed name "Dee Hand".
        assertEquals("Dee", dee.getFirstName());
        // The canonical form keeps only the digits: "(212) 555-7777" becomes "2125557777".
        assertEquals("2125557777", dee.getPickedIdentifiers().get(0).getIdentifier().getCanonicalizedString());

        // An address that isn't one is refused and the dialog stays open for a correction.
        dialog = addByHand(picker, "eve@mail");
        ((EditText) dialog.findViewById(R.id.add_email_name)).setText("Eve Mail");
        dialog.findViewById(R.id.add_email_add_button).performClick();
        assertTrue(dialog.isShowing());
        // The refused address added nothing, so only Dee's number is counted.
        assertEquals(1, picker.getIdentifierCount());
        ((EditText) dialog.findViewById(R.id.add_email_address)).setText("eve@mail.example");
        dialog.findViewById(R.id.add_email_add_button).performClick();
        // Once the address is corrected, the same dialog adds Eve's identifier.
        assertEquals(2, picker.getIdentifierCount());

        // Emptied text lists the contacts again, without the row that offered the typed text.
        final AutoCompleteTextView input = (AutoCompleteTextView) picker.findViewById(R.id.new_contact_picker_autocomplete_input);
        input.setText("");
        idleUntil(() -> input.getAdapter().getCount() > 0, 10000);
        // The list reloads after the text is cleared, and its last row must not be the add row
        // left over from the earlier text.
        assertFalse(input.getAdapter().getItem(input.getAdapter().getCount() - 1) instanceof NewContactPickerAddPhoneOrEmailRow);
    }
}
