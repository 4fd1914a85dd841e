package com.sylaza.beluga.contacts.picker;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.List;

/**
 * A shrunk view of the members basket (a TextView) that's used to give an overview of the basket contents when the "expanded" basket view
 * is not visible (e.g. when choosing contacts from the contact list).
 */
class MembersBasketViewShrunk extends TextView {

    private List<String> displayNames;
    /**
     * Set when names arrive before layout, and consumed once by the next onSizeChanged.
     */
    private boolean needsUpdate;

    //constructors

    public MembersBasketViewShrunk(Context context) {
        super(context);
        init();
    }

    public MembersBasketViewShrunk(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MembersBasketViewShrunk(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        setMovementMethod(BasketMovementMethod.getInstance());
        setSingleLine(true);
    }

    //overides

    /**
     * Perform a text update if the view size changed.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (needsUpdate) {
            needsUpdate = false;
            updateText();
        }
    }

    //get and set

    /**
     * Feed in the basket contents so they can be rendered inside the shrunk basket view, on a single text-view line.
     */
    public void setDisplayNames(List<String> displayNames) {
        this.displayNames = displayNames;
        // Set before measuring, because updateText() measures with the view's current paint.
        setTextSize(displayNames.isEmpty() ? 18.0F : 16.0F);
        // A width of 0 means the view has not been laid out yet.
        if (getWidth() == 0) {
            //the view size is not laid out so we can't measure it properly-- back off until onSizeChanged
            needsUpdate = true;
        } else {
            updateText();
        }
    }

    //internal

    private void updateText() {
        TextPaint textPaint = new TextPaint(getPaint());
        String truncationText = "+100";
        // Room for the suffix is reserved even when every name fits. With width 300 and "+100"
        // measuring 40, names get 260.
        float truncationSize = textPaint.measureText(truncationText); //reserve enough space for the truncation text, to be sure it fits
        String comma = ", ";
        float commaSize = textPaint.measureText(comma);

        int availableWidth = getWidth();
        float available = availableWidth - truncationSize;

        SpannableStringBuilder newText = new SpannableStringBuilder();

        //fill up the text view starting at the beginning of the list
        int numFilledIn = 0;
        for (String name : displayNames) {
            //account for measured used space
            float nameSize = textPaint.measureText(name);
            // A comma is counted only before the second and later names.
            float margin = (numFilledIn == 0) ? 0 : commaSize;
            float totalNeeded = margin + nameSize;

            //if it fits, append it
            if (available >= totalNeeded) {
                available -= totalNeeded;
                if (numFilledIn != 0) {
                    //appending 2nd or later name - add a comma
                    newText.append(comma);
                }
                newText.append(name);
                ++numFilledIn;
            }
            //else break out of the loop
            else {
                // Stops at the first name that does not fit, even if a shorter later one would, so
                // the names stay in list order.
                break;
            }
        }

        //if we still haven't appended everything... compute the "+ N" text and append it
        int remain = displayNames.size() - numFilledIn;
        // With 5 names of which 2 fit, the text reads "A, B +3". When all fit, no suffix is added.
        if (remain > 0) {
            newText.append(" +");
            newText.append(Integer.toString(remain));
        }

        setText(newText);
    }

}
