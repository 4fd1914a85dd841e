/*
 * Turns six fixed sizes into pixel values once, through SizeUtil.convertDipsToPixels with the
 * given context, so basket item spans can read them as plain int fields while measuring and
 * drawing.
 */
package com.sylaza.beluga.contacts.picker;

import android.content.Context;

import com.sylaza.beluga.common.SizeUtil;

class BasketItemConstants {

    /**
     * Space between the background's left edge and the start of the text; draw adds it to the
     * text's x position.
     */
    final int paddingPixelsLeft;
    final int paddingPixelsRight;
    final int paddingPixelsTop;
    final int paddingPixelsBottom;
    /**
     * Horizontal margin outside the background; getSize counts it twice, once for each side of the
     * item.
     */
    final int marginPixelsX;
    /**
     * Vertical margin outside the background; it is added to the line height and then inset from
     * the top and bottom when drawing.
     */
    final int marginPixelsY;

    private static final int PADDING_PIXELS_LEFT_DP = 7;
    private static final int PADDING_PIXELS_RIGHT_DP = 8;
    private static final int PADDING_PIXELS_TOP_DP = 1; //shifts text down
    private static final int PADDING_PIXELS_BOTTOM_DP = 2; //shifts text up
    private static final int MARGIN_PIXELS_X_DP = 4;
    private static final int MARGIN_PIXELS_Y_DP = 4;

    /**
     * Every value is computed here and is final, so a different context needs a new instance.
     */
    public BasketItemConstants(Context context) {
        paddingPixelsLeft = SizeUtil.convertDipsToPixels(context, PADDING_PIXELS_LEFT_DP);
        paddingPixelsRight = SizeUtil.convertDipsToPixels(context, PADDING_PIXELS_RIGHT_DP);
        paddingPixelsTop = SizeUtil.convertDipsToPixels(context, PADDING_PIXELS_TOP_DP);
        paddingPixelsBottom = SizeUtil.convertDipsToPixels(context, PADDING_PIXELS_BOTTOM_DP);
        marginPixelsX = SizeUtil.convertDipsToPixels(context, MARGIN_PIXELS_X_DP);
        marginPixelsY = SizeUtil.convertDipsToPixels(context, MARGIN_PIXELS_Y_DP);
    }

}
