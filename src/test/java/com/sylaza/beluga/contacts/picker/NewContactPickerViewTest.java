package com.sylaza.beluga.contacts.picker;

import static com.sylaza.beluga.testing.BelugaTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Selection;
import android.text.Spannable;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.sylaza.beluga.R;
import com.sylaza.beluga.contacts.ContactsTestSupport;
import com.sylaza.beluga.contacts.PickedContactWithIdentifiers;
import com.sylaza.beluga.creation.NewCreatePodActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NewContactPickerViewTest {
    /** Types into the picker and waits for the filtered rows (in memory or through the service). */
    static NewContactPickerViewListAdapter type(NewContactPickerView picker, String text, final int rows) {
        final AutoCompleteTextView input = (AutoCompleteTextView) picker.findViewById(R.id.new_contact_picker_autocomplete_input);
        idleUntil(() -> input.getAdapter() != null, 30000);
        input.setText(text);
        idleUntil(() -> input.getAdapter().getCount() == rows, 10000);
        return (NewContactPickerViewListAdapter) input.getAdapter();
    }

    /** Taps a row of the drop-down. */
    static void tap(NewContactPickerView picker, int position) {
        AutoCompleteTextView input = (AutoCompleteTextView) picker.findViewById(R.id.new_contact_picker_autocomplete_input);
        input.getOnItemClickListener().onItemClick(null, null, position, position);
    }

    private static Set<String> names(List<PickedContactWithIdentifiers> picked) {
        Set<String> names = new HashSet<String>();
        for (PickedContactWithIdentifiers p : picked) {
            names.add(p.getDisplayName());
        }
        return names;
    }

    @Test
    public void createPodPickerFiltersInMemoryAddsRemovesAndHandsOn() {
        ContactsTestSupport.loggedInWithFriendAndStranger();
        NewCreatePodActivity create = Robolectric.buildActivity(NewCreatePodActivity.class, new Intent()).setup().get();
        NewContactPickerView picker = (NewContactPickerView) create.findViewById(R.id.create_contact_picker);

        // Carl has a phone and an email: one row each.
        NewContactPickerViewListAdapter rows = type(picker, "carl", 2);
        assertEquals("Carl Stranger", ((NewContactPickerRow) rows.getItem(0)).getContact().getDisplayName());
        tap(picker, 0);
        type(picker, "bea", 3); // the friend's numbers and address, deduplicated across the cluster
        tap(picker, 0);
        assertEquals(2, picker.getIdentifierCount());

        // Select Carl's item in the basket (as a tap does) and delete it.
        MembersBasketViewExpanded basket = (MembersBasketViewExpanded) picker.findViewById(R.id.new_contact_picker_basket_expanded);
        Spannable text = (Spannable) basket.getText();
        BasketItemSpan carl = text.getSpans(0, text.length(), BasketItemSpan.class)[0];
        Selection.setSelection(text, text.getSpanStart(carl), text.getSpanEnd(carl));
        basket.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(1, picker.getIdentifierCount());
        List<PickedContactWithIdentifiers> picked = picker.getPickedContactWithIdentifiers();
        assertEquals(1, picked.size());
        assertEquals("Bea Friend", picked.get(0).getDisplayName());

        // The picked contacts go into the new pod.
        ((EditText) create.findViewById(R.id.new_compose_edit)).setText("Hello");
        create.findViewById(R.id.new_compose_button_send).performClick();
        idleUntil(() -> create.isFinishing(), 30000);
    }
}
