// Stand-in for the Google Maps add-on library (com.google.android.maps, not served): an overlay
// that follows the device's location through LocationManager and draws it as a dot with an
// accuracy circle.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class MyLocationOverlay extends Overlay implements LocationListener {
    private final Context context;
    private final MapView mapView;
    private boolean myLocationEnabled;
    private Location lastFix;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.context = context;
        this.mapView = mapView;
    }

    /**
     * Starts listening to the GPS and network providers; returns whether any of them is on.
     */
    public synchronized boolean enableMyLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean any = false;
        if (lm != null) {
            for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                try {
                    if (lm.isProviderEnabled(provider)) {
                        lm.requestLocationUpdates(provider, 1000L, 0f, this);
                        any = true;
                    }
                } catch (SecurityException e) {
                    // No location permission: this provider stays off.
                } catch (IllegalArgumentException e) {
                    // The device has no such provider.
                }
            }
        }
        myLocationEnabled = any;
        return any;
    }

    public synchronized void disableMyLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            lm.removeUpdates(this);
        }
        myLocationEnabled = false;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public GeoPoint getMyLocation() {
        Location fix = lastFix;
        if (fix == null) {
            return null;
        }
        return new GeoPoint((int) Math.round(fix.getLatitude() * 1e6), (int) Math.round(fix.getLongitude() * 1e6));
    }

    public void onLocationChanged(Location location) {
        lastFix = location;
        mapView.postInvalidate();
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onProviderDisabled(String provider) {
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Location fix = lastFix;
        if (shadow || !myLocationEnabled || fix == null) {
            return;
        }
        drawMyLocation(canvas, mapView, fix, getMyLocation(), fix.getTime());
    }

    /**
     * Draws the location as a blue dot inside a translucent circle of the fix's accuracy.
     */
    protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
        Projection projection = mapView.getProjection();
        Point pt = projection.toPixels(myLocation, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (lastFix.hasAccuracy()) {
            paint.setColor(0x300000ff);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(pt.x, pt.y, projection.metersToEquatorPixels(lastFix.getAccuracy()), paint);
        }
        paint.setColor(0xff0000ff);
        canvas.drawCircle(pt.x, pt.y, 6, paint);
    }
}
