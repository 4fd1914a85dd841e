package com.sylaza.beluga.contacts.picker;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Movement method of the basket views: a tap on a BasketItemSpan selects the whole item (the
 * view's onSelectionChanged then marks it), and any other tap clears the selection. Scrolling is
 * left to ScrollingMovementMethod.
 */
class BasketMovementMethod extends ScrollingMovementMethod {

    private static BasketMovementMethod instance;

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new BasketMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            BasketItemSpan span = getSpanAt(widget, buffer, event);
            if (span != null) {
                if (action == MotionEvent.ACTION_UP) {
                    Selection.setSelection(buffer, buffer.getSpanStart(span), buffer.getSpanEnd(span));
                    span.onClick(widget);
                }
                return true;
            } else if (action == MotionEvent.ACTION_UP) {
                Selection.removeSelection(buffer);
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }

    @Override
    public boolean canSelectArbitrarily() {
        return true;
    }

    @Override
    public void initialize(TextView widget, Spannable text) {
        Selection.removeSelection(text);
    }

    private BasketItemSpan getSpanAt(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        if (layout == null) {
            return null;
        }
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();

        int line = layout.getLineForVertical(y);
        // a tap right of the line's last character belongs to no item
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int off = layout.getOffsetForHorizontal(line, x);

        BasketItemSpan[] spans = buffer.getSpans(off, off, BasketItemSpan.class);
        if (spans.length == 0) {
            return null;
        }
        // at the border between two items both match; take the one that starts at or before off
        // and ends after it when there is one
        for (BasketItemSpan span : spans) {
            if (buffer.getSpanStart(span) <= off && off < buffer.getSpanEnd(span)) {
                return span;
            }
        }
        return spans[0];
    }
}
