// Stand-in for the Google Maps add-on library (com.google.android.maps, not served): converts
// between map points and screen pixels of a MapView.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

    /**
     * Puts the pixel position of the point, relative to the view's top left, into out (a new
     * Point if out is null) and returns it.
     */
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);

    /**
     * Number of pixels that the given distance in meters covers at the equator.
     */
    float metersToEquatorPixels(float meters);
}
