// Stand-in for the Google Maps add-on library (com.google.android.maps, not served): one marked
// point of an ItemizedOverlay, drawn with the overlay's marker. The title and snippet are not
// shown, so they are not kept.
package com.google.android.maps;

public class OverlayItem {
    private final GeoPoint point;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.point = point;
    }

    public GeoPoint getPoint() {
        return point;
    }
}
