/*
 * Holds the basket in two parallel forms: a list of contacts and an Editable where each contact is
 * its display name covered by a BasketItemSpan and followed by a zero-width space. Every add,
 * remove or clear changes both forms. It then refreshes the expanded view by setting the Editable
 * as its text, and the shrunk view with the list of names. It then calls
 * newContactPickerView.onBasketChanged and reports an event to the session log. The expanded view
 * calls removeItem with its current selection and forwards selection changes through
 * onSelectedChanged.
 */
package com.sylaza.beluga.contacts.picker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.sylaza.beluga.R;
import com.sylaza.beluga.contacts.ContactWithIdentifier;
import com.sylaza.beluga.debug.BelugaSessionLog;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * The adapter that binds the model data to the MembersBasketViewExpanded and MembersBasketViewShrunk views.
 */
class MembersBasketViewAdapter {

    private final Context context;
    private final NewContactPickerView newContactPickerView;
    private final MembersBasketViewExpanded expandedView;
    private final MembersBasketViewShrunk shrunkView;
    private final BelugaSessionLog belugaSessionLog;
    /**
     * Basket contents in insertion order; nothing here rejects a contact that is already present.
     */
    private final List<ContactWithIdentifier> items = Lists.newArrayList();
    private final BasketItemConstants basketItemConstants;
    private final Drawable basketItemBackground;
    private final Drawable basketItemSelectedBackground;

    /**
     * Text positions passed into removeItem are positions in this builder, so it must stay in step
     * with the text the expanded view shows.
     */
    private final Editable sb;

    MembersBasketViewAdapter(Context context, NewContactPickerView newContactPickerView,
            MembersBasketViewExpanded view, MembersBasketViewShrunk membersBasketViewShrunk,
            BelugaSessionLog belugaSessionLog) {
        this.context = context;
        this.newContactPickerView = newContactPickerView;
        this.expandedView = view;
        this.shrunkView = membersBasketViewShrunk;
        this.belugaSessionLog = belugaSessionLog;
        this.basketItemConstants = new BasketItemConstants(context);
        // One background pair is loaded here and shared by every span.
        this.basketItemBackground = context.getResources().getDrawable(R.drawable.new_contact_picker_item_background);
        this.basketItemSelectedBackground = context.getResources().getDrawable(
                R.drawable.new_contact_picker_item_selected_background);
        this.sb = new SpannableStringBuilder();
    }

    /**
     * Removes all contacts from the basket.
     */
    void clearItems() {
        items.clear();
        // clear removes the text and clearSpans drops any spans still attached, so no stale
        // BasketItemSpan remains.
        sb.clear();
        sb.clearSpans();
        updateExpandedView();
        updateShrunkView();
        newContactPickerView.onBasketChanged();
    }

    //add methods

    void addAllItems(Collection<ContactWithIdentifier> contactsWithIdentifiers) {
        // Items are appended without refreshing, then the views and listener are updated once for
        // the whole batch.
        for (ContactWithIdentifier contactWithIdentifier : contactsWithIdentifiers) {
            addItemInternal(contactWithIdentifier);
        }
        updateExpandedView();
        updateShrunkView();
        newContactPickerView.onBasketChanged();
        // We report 1 event for all contacts added.
        belugaSessionLog.reportEvent(
                "CONTACT_PICKER_ADDED",
                ImmutableMap.of("c", Integer.toString(contactsWithIdentifiers.size())));
    }

    void addItem(ContactWithIdentifier contactWithIdentifier) {
        addItemInternal(contactWithIdentifier);
        updateExpandedView();
        updateShrunkView();
        newContactPickerView.onBasketChanged();
        belugaSessionLog.reportEvent("CONTACT_PICKER_ADDED", ImmutableMap.of("c", "1"));
    }

    private void addItemInternal(ContactWithIdentifier contactWithIdentifier) {
        //make a span of the name and append it to our underlying string builder
        String basketItemString = contactWithIdentifier.getContact().getDisplayName();
        // Recorded before appending so the span starts exactly at this name.
        final int start = sb.length();
        BasketItemSpan basketItemSpan = new BasketItemSpan(contactWithIdentifier,
                basketItemConstants, basketItemBackground, basketItemSelectedBackground);
        sb.append(basketItemString);
        sb.append('\u200B'); //zero-width space, a word-breaking opportunity
        // E.g. on an empty builder, adding "Ann" makes the length 4, so end is 3 and the span
        // covers 0 to 3.
        final int end = sb.length() - 1; //span excludes the zero-width space
        // With exclusive ends, text inserted right at either edge does not join the span.
        sb.setSpan(basketItemSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        items.add(contactWithIdentifier);
    }

    //remove methods

    void removeItem(int selectionStart, int selectionEnd) {
        BasketItemSpan[] spans = sb.getSpans(selectionStart, selectionEnd, BasketItemSpan.class);
        if (spans.length != 0) {
            // Widen the range to cover every span found, so their names leave the text too.
            for (BasketItemSpan span : spans) {
                // E.g. a selection 2..3 inside a span at 0..3 widens to 0..3, so the whole name is
                // deleted.
                selectionStart = Math.min(selectionStart, sb.getSpanStart(span));
                selectionEnd = Math.max(selectionEnd, sb.getSpanEnd(span));
            }

            // Chosen before deleting, while the range is still in the old positions. The span
            // object keeps its place after the deletion, so its new bounds are read later.
            BasketItemSpan spanToMoveSelectionTo = getSpanToMoveSelectionTo(selectionStart, selectionEnd);

            //remove them
            for (BasketItemSpan span : spans) {
                // List.remove(Object) drops one matching entry for each span found.
                this.items.remove(span.getContactWithIdentifier());
            }
            sb.delete(selectionStart, selectionEnd);

            //refresh the UI
            updateExpandedView();
            updateShrunkView();

            //move selection to that span
            if (spanToMoveSelectionTo != null) {
                final int spanStart = sb.getSpanStart(spanToMoveSelectionTo);
                final int spanEnd = sb.getSpanEnd(spanToMoveSelectionTo);
                // Done after updateExpandedView, which removes the selection and replaces the
                // text, so this selection is the one that remains.
                Selection.setSelection((Spannable) expandedView.getText(), spanStart, spanEnd);
            }

            //notify log and listener
            belugaSessionLog.reportEvent("CONTACT_PICKER_REMOVED");
            newContactPickerView.onBasketChanged();

        }
    }

    private BasketItemSpan getSpanToMoveSelectionTo(int selectionStart, int selectionEnd) {
        // Looks before the removed range first and takes the last span returned there; if there is
        // none, it takes the first span after the range; if neither exists, nothing is selected.
        BasketItemSpan[] spans = sb.getSpans(0, selectionStart - 1, BasketItemSpan.class);
        if (spans.length != 0) {
            return spans[spans.length - 1];
        }
        spans = sb.getSpans(selectionEnd, sb.length(), BasketItemSpan.class);
        if (spans.length != 0) {
            return spans[0];
        }
        return null;
    }

    /**
     * @return list containing one ContactWithIdentifier object for each item in the basket.
     */
    public ImmutableList<ContactWithIdentifier> getSelectedContactsWithIdentifiers() {
        // A copy, so callers cannot change the basket through it.
        return ImmutableList.copyOf(items);
    }

    //callbacks

    void onSelectedChanged(boolean selectionNotEmpty) {
        newContactPickerView.onSelectedChanged(selectionNotEmpty);
    }

    //updating views

    void updateExpandedView() {
        Spannable spannable = (Spannable) expandedView.getText();
        // Drops the selection on the text currently shown before that text is replaced.
        Selection.removeSelection(spannable);
        expandedView.setText(sb);
    }

    void updateShrunkView() {
        // Names are passed in basket order; the shrunk view fills its single line from the front
        // of this list.
        List<String> names = Lists.newArrayListWithExpectedSize(items.size());
        for (ContactWithIdentifier c : items) {
            names.add(c.getContact().getDisplayName());
        }
        shrunkView.setDisplayNames(names);
    }

    //internal stuff
    int getItemCount() {
        return items.size();
    }
}
