// Stand-in for the Google Maps add-on library (com.google.android.maps, not served): a plain
// ViewGroup that keeps a center and zoom level (Web Mercator, 256-pixel world at level 0), keeps
// its overlays and draws them in list order. It fetches no map tiles.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
    static final int MIN_ZOOM_LEVEL = 1;
    static final int MAX_ZOOM_LEVEL = 21;
    private static final double EARTH_CIRCUMFERENCE_METERS = 40075016.686;
    private static final double MAX_LATITUDE = 85.05112878;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller;
    private final Projection projection;
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = MIN_ZOOM_LEVEL;

    /**
     * The apiKey argument is not used in this stub, unlike the add-on's MapView, which needs a
     * valid key to load map tiles.
     */
    public MapView(Context context, String apiKey) {
        super(context);
        this.controller = new MapController(this);
        this.projection = new MercatorProjection();
        setWillNotDraw(false);
    }

    public MapController getController() {
        return controller;
    }

    /**
     * The live list of overlays; callers add, remove and reorder them directly.
     */
    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    /**
     * The stand-in draws no zoom controls, so there is nothing to turn on.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    void setMapCenter(GeoPoint point) {
        center = point;
        invalidate();
    }

    int setZoomLevel(int level) {
        zoomLevel = Math.max(MIN_ZOOM_LEVEL, Math.min(MAX_ZOOM_LEVEL, level));
        invalidate();
        return zoomLevel;
    }

    int longitudeSpanAt(int level) {
        return (int) Math.round(getWidth() / worldSize(level) * 360e6);
    }

    int latitudeSpanAt(int level) {
        double world = worldSize(level);
        double centerY = latitudeToY(center.getLatitudeE6() / 1e6, world);
        double top = yToLatitude(centerY - getHeight() / 2.0, world);
        double bottom = yToLatitude(centerY + getHeight() / 2.0, world);
        return (int) Math.round((top - bottom) * 1e6);
    }

    private static double worldSize(int level) {
        return 256.0 * Math.pow(2, level);
    }

    private static double longitudeToX(double lon, double world) {
        return (lon / 360.0 + 0.5) * world;
    }

    private static double latitudeToY(double lat, double world) {
        double clamped = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat));
        double rad = Math.toRadians(clamped);
        return (0.5 - Math.log(Math.tan(Math.PI / 4 + rad / 2)) / (2 * Math.PI)) * world;
    }

    private static double xToLongitude(double x, double world) {
        return (x / world - 0.5) * 360.0;
    }

    private static double yToLatitude(double y, double world) {
        double n = Math.PI * (1 - 2 * y / world);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    /**
     * Every visible child is placed at the top left with its measured size, unlike the add-on,
     * which positions children by their MapView.LayoutParams point and alignment.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Overlays first (shadow pass, then the real pass), child views on top.
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        List<Overlay> copy = new ArrayList<Overlay>(overlays);
        // The topmost overlay (last in the list) sees the event first.
        for (int i = copy.size() - 1; i >= 0; i--) {
            if (copy.get(i).onTouchEvent(e, this)) {
                return true;
            }
        }
        if (e.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint p = projection.fromPixels((int) e.getX(), (int) e.getY());
            for (int i = copy.size() - 1; i >= 0; i--) {
                if (copy.get(i).onTap(p, this)) {
                    return true;
                }
            }
        }
        return super.onTouchEvent(e) || isClickable();
    }

    private class MercatorProjection implements Projection {
        public Point toPixels(GeoPoint in, Point out) {
            double world = worldSize(zoomLevel);
            double x = longitudeToX(in.getLongitudeE6() / 1e6, world)
                    - longitudeToX(center.getLongitudeE6() / 1e6, world) + getWidth() / 2.0;
            double y = latitudeToY(in.getLatitudeE6() / 1e6, world)
                    - latitudeToY(center.getLatitudeE6() / 1e6, world) + getHeight() / 2.0;
            Point result = out != null ? out : new Point();
            result.set((int) Math.round(x), (int) Math.round(y));
            return result;
        }

        public GeoPoint fromPixels(int x, int y) {
            double world = worldSize(zoomLevel);
            double wx = longitudeToX(center.getLongitudeE6() / 1e6, world) + x - getWidth() / 2.0;
            double wy = latitudeToY(center.getLatitudeE6() / 1e6, world) + y - getHeight() / 2.0;
            return new GeoPoint((int) Math.round(yToLatitude(wy, world) * 1e6),
                    (int) Math.round(xToLongitude(wx, world) * 1e6));
        }

        public float metersToEquatorPixels(float meters) {
            return (float) (meters * worldSize(zoomLevel) / EARTH_CIRCUMFERENCE_METERS);
        }
    }
}
