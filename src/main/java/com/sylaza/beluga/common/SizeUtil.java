package com.sylaza.beluga.common;

import android.content.Context;

/**
 * Converts between display units.
 */
public class SizeUtil {

    /**
     * Converts density-independent pixels to pixels on this device's screen, rounded.
     */
    public static int convertDipsToPixels(Context context, int dips) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dips * density + 0.5f);
    }
}
