// Stand-in for the Google Maps add-on library (com.google.android.maps, not served): one marked
// point of an ItemizedOverlay.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
    protected final GeoPoint mPoint;
    protected final String mTitle;
    protected final String mSnippet;
    private Drawable marker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.mPoint = point;
        this.mTitle = title;
        this.mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    /**
     * Null means the overlay's default marker.
     */
    public Drawable getMarker(int stateBitset) {
        return marker;
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
    }
}
