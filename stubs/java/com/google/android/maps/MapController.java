// Stand-in for the Google Maps add-on library (com.google.android.maps, not served): moves and
// zooms a MapView by changing its center and zoom level.
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Moves the center there at once; the stand-in does not animate.
     */
    public void animateTo(GeoPoint point) {
        mapView.setMapCenter(point);
    }

    /**
     * Zooms in one level keeping the point under pixel (x, y) at the same place on the view.
     */
    public boolean zoomInFixing(int x, int y) {
        GeoPoint fixed = mapView.getProjection().fromPixels(x, y);
        int before = mapView.getZoomLevel();
        if (mapView.setZoomLevel(before + 1) == before) {
            return false;
        }
        // At the new level the same pixel offset from the center spans half the degrees.
        GeoPoint center = mapView.getMapCenter();
        int lat = fixed.getLatitudeE6() + (center.getLatitudeE6() - fixed.getLatitudeE6()) / 2;
        int lon = fixed.getLongitudeE6() + (center.getLongitudeE6() - fixed.getLongitudeE6()) / 2;
        mapView.setMapCenter(new GeoPoint(lat, lon));
        return true;
    }

    /**
     * Picks the largest zoom level at which the given spans (microdegrees) fit in the view.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int level = MapView.MAX_ZOOM_LEVEL;
        while (level > MapView.MIN_ZOOM_LEVEL
                && (mapView.latitudeSpanAt(level) < latSpanE6
                        || mapView.longitudeSpanAt(level) < lonSpanE6)) {
            level--;
        }
        mapView.setZoomLevel(level);
    }
}
