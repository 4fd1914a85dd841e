/*
 * Builds tab indicators with the injected Context, setting the text from a string resource and the
 * image from a drawable resource. Landscape tabs also get a full-width, wrap-height layout with no
 * margins before being switched into landscape mode.
 */
package com.sylaza.beluga.tabs;

import android.content.Context;
import android.widget.LinearLayout;

import com.google.inject.Inject;

public class TabIndicatorViewFactory {

    private final Context context;

    @Inject
    public TabIndicatorViewFactory(Context context) {
        this.context = context;
    }

    public TabIndicatorView createIndicator(int textResourceId, int imageResourceId, boolean landscape) {
        TabIndicatorView tabIndicator = new TabIndicatorView(context);
        tabIndicator.setText(context.getResources()
                .getString(textResourceId));
        tabIndicator.setImage(imageResourceId);
        // Portrait indicators get no layout params here, leaving them to the parent they are added
        // to.
        if (landscape) {
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
            containerParams.setMargins(0, 0, 0, 0);
            tabIndicator.setLayoutParams(containerParams);
            tabIndicator.setLandscapeMode(true);
        }
        return tabIndicator;
    }
}
