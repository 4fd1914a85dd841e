// Stand-in for the Google Maps add-on library (com.google.android.maps, not served): a layer that
// a MapView draws over the map and offers touch events to.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

    public Overlay() {
    }

    /**
     * Called twice per frame by the MapView: first with shadow true, then with shadow false.
     */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * Returns true when the event was handled, which stops it going to the overlays below.
     */
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }

    /**
     * Returns true when the tap was handled.
     */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
