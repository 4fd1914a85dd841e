/*
 * Draws one basket contact as a box: a background drawable with the name drawn on top. getSize
 * reserves room for the text plus padding and margins and enlarges the font metrics so the line is
 * tall enough. draw paints the background inset by the margins, then the text. The isSelected flag
 * is set from outside through setSelected and only picks the background and text colour at draw
 * time, so a change shows only after the view redraws. Instances keep their contact so the adapter
 * and view can map a span back to the basket entry it stands for.
 */
package com.sylaza.beluga.contacts.picker;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

import com.sylaza.beluga.contacts.ContactWithIdentifier;

/**
 * A span that forms an item inside the MembersBasketViewExpanded.
 */
class BasketItemSpan extends ReplacementSpan {

    //constructor
    private final ContactWithIdentifier contactWithIdentifier;
    private final BasketItemConstants basketItemConstants;
    /**
     * The adapter passes the same drawable instances to every span, so each draw call must set
     * their bounds before drawing.
     */
    private final Drawable unselectedBackgroundDrawable;
    private final Drawable selectedBackgroundDrawable;

    //state / operating
    private final int selectedTextColor;
    /**
     * Starts false; only draw reads it.
     */
    private boolean isSelected;

    public BasketItemSpan(ContactWithIdentifier contactWithIdentifier, BasketItemConstants basketItemConstants,
            Drawable unselectedBackgroundDrawable, Drawable selectedBackgroundDrawable) {
        this.contactWithIdentifier = contactWithIdentifier;
        this.basketItemConstants = basketItemConstants;
        this.unselectedBackgroundDrawable = unselectedBackgroundDrawable;
        this.selectedBackgroundDrawable = selectedBackgroundDrawable;
        // Opaque white, applied only while the item is selected.
        this.selectedTextColor = Color.argb(255, 255, 255, 255);
    }

    //modifier
    public boolean getSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    //get

    public ContactWithIdentifier getContactWithIdentifier() {
        return contactWithIdentifier;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {

        // The cast expects the layout to pass a TextPaint; any other Paint would throw
        // ClassCastException.
        TextPaint tp = (TextPaint) paint;

        // fm is null when only the width is wanted, so only the width is computed then.
        if (fm != null) {
            tp.getFontMetricsInt(fm);
            // The top moves up by top padding plus vertical margin and the bottom moves down by
            // bottom padding plus margin. Ascent and descent are set to match, so the line grows
            // to fit the background.
            fm.top -= (basketItemConstants.paddingPixelsTop + basketItemConstants.marginPixelsY);
            fm.bottom += (basketItemConstants.paddingPixelsBottom + basketItemConstants.marginPixelsY);
            fm.ascent = fm.top;
            fm.descent = fm.bottom;
        }

        // Width is text width plus a margin on each side plus both paddings; e.g. text 50 px with
        // margin 4, padding 7 and 8 gives 50 + 8 + 7 + 8 = 73.
        return (int) tp.measureText(text, start, end) + 2 * basketItemConstants.marginPixelsX + basketItemConstants.paddingPixelsLeft
                + basketItemConstants.paddingPixelsRight;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {

        TextPaint tp = (TextPaint) paint;

        //draw the background first
        Drawable selectedBackgroundDrawable;
        // The paint is shared with the rest of the text, so its colour is saved here and restored
        // after the text is drawn.
        final int savedTextColor = tp.getColor();

        if (isSelected) {
            tp.setColor(this.selectedTextColor);
            selectedBackgroundDrawable = this.selectedBackgroundDrawable;
        } else {
            selectedBackgroundDrawable = this.unselectedBackgroundDrawable;
        }

        final int intX = (int) x;
        // Background width leaves out the margins, so the box sits inside the width that getSize
        // reported.
        final int size = (int) tp.measureText(text, start, end) + basketItemConstants.paddingPixelsLeft + basketItemConstants.paddingPixelsRight;
        final int left = intX + basketItemConstants.marginPixelsX;
        final int right = left + size;
        int _top = top + basketItemConstants.marginPixelsY;
        int _bottom = bottom - basketItemConstants.marginPixelsY;

        // Bounds are set just before drawing because the drawable is shared by every span.
        selectedBackgroundDrawable.setBounds(left, _top, right, _bottom);
        selectedBackgroundDrawable.draw(canvas);

        //then draw the text on top
        canvas.drawText(text, start, end, left + basketItemConstants.paddingPixelsLeft, y, tp);

        //revert the text color
        tp.setColor(savedTextColor);

    }

    /**
     * Clicking only gives the text view focus.
     */
    void onClick(TextView tv) {
        tv.requestFocus();
    }

}
