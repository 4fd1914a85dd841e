package com.sylaza.beluga.contacts.picker;

import android.content.Context;
import android.graphics.Rect;
import android.text.Selection;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.contacts.ContactWithIdentifier;

/**
 * An expanded view of the members basket (a TextView). Render the basket items in separate, touchable spans. The view can scroll,
 * unlike the shrunk version.
 */
class MembersBasketViewExpanded extends TextView {

    /**
     * Called without a null check when the selection changes, from the context menu and on the
     * delete key, so it must be set before any of those run.
     */
    private MembersBasketViewAdapter adapter;

    //constructors

    public MembersBasketViewExpanded(Context context) {
        super(context);
        init();
    }

    public MembersBasketViewExpanded(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MembersBasketViewExpanded(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Focusable in touch mode so a tap can place a selection on an item.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setMovementMethod(BasketMovementMethod.getInstance());
        setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return onBasketKey(keyCode, event);
            }
        });
    }

    //get and set

    void setAdapter(MembersBasketViewAdapter adapter) {
        this.adapter = adapter;
    }

    //overrides

    /**
     * Update the selection/clear the selection flag on the items.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        Spannable sp = (Spannable) getText();

        // Every change clears all items first, so at most one item is marked selected.
        resetAllItemsToUnselected(sp);

        boolean selectionNotEmpty = false;
        // A bare cursor selects nothing. If the range covers several items, only the first
        // returned is marked.
        if (selEnd > selStart) {
            BasketItemSpan[] spans = sp.getSpans(selStart, selEnd, BasketItemSpan.class);

            if (spans.length > 0) {
                setSelection(sp, spans[0]);
                selectionNotEmpty = true;
            }
        }

        // Redraw, because the selected state changes the text colour and background in
        // BasketItemSpan.draw().
        invalidate();

        // Reports whether an item is now selected; an empty selection or no item in range reports
        // false.
        adapter.onSelectedChanged(selectionNotEmpty);
    }

    /**
     * Clear the selection when the view loses focus.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // On losing focus, both the item flags and the text selection are cleared, so nothing
        // stays highlighted.
        if (!focused) {
            Spannable sp = (Spannable) getText();
            resetAllItemsToUnselected(sp);
            Selection.removeSelection(sp);
        }
    }

    /**
     * Show a context menu that gives you the option to remove the selected item.
     */
    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        //search for a selected span
        BasketItemSpan selectedSpan = getSelectedSpan();
        if (selectedSpan != null) {
            ContactWithIdentifier contactWithIdentifier = selectedSpan.getContactWithIdentifier();
            menu.setHeaderTitle(contactWithIdentifier.getContact().getDisplayName());

            String name = contactWithIdentifier.getIdentifier().getDisplayString(getResources());
            // Order NONE (0) puts this disabled info row above the remove item, which has order 1.
            MenuItem infoItem = menu.add(Menu.NONE, 1000, Menu.NONE, name);
            infoItem.setEnabled(false); //greyed out, sits at the top of the menu below the name

            MenuItem removeItem = menu.add(Menu.NONE, 1001, 1, R.string.add_person_context_menu_remove);
            removeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Removes whatever is selected when the item is clicked, not when the menu
                    // opened.
                    adapter.removeItem(getSelectionStart(), getSelectionEnd());
                    return true;
                }
            });
        }
    }

    private BasketItemSpan getSelectedSpan() {
        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();
        Spannable sp = (Spannable) getText();
        BasketItemSpan[] spans = sp.getSpans(selStart, selEnd, BasketItemSpan.class);
        return (spans.length > 0) ? spans[0] : null;
    }

    /**
     * Select the chosen item span; also ensure all the other items are deselected.
     */
    private void setSelection(Spannable sp, BasketItemSpan selectedItem) {
        resetAllItemsToUnselected(sp);
        selectedItem.setSelected(true);
    }

    private void resetAllItemsToUnselected(Spannable sp) {
        BasketItemSpan[] spans = sp.getSpans(0, sp.length(), BasketItemSpan.class);
        for (BasketItemSpan span : spans) {
            span.setSelected(false);
        }
    }

    /**
     * Handles keyboard key presses.
     */
    private boolean onBasketKey(int keyCode, KeyEvent event) {
        // Only a delete key-down with a non-empty selection is consumed. Returning false otherwise
        // leaves the key to default handling.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_DEL)) {
            int selStart = getSelectionStart();
            int selEnd = getSelectionEnd();
            if (selEnd > selStart) {
                adapter.removeItem(selStart, selEnd);
                return true;
            }
        }
        return false;
    }

}
