/*
 * Subclass of MyLocationOverlay whose drawMyLocation override draws a translucent accuracy circle
 * and then the marker on top, both centred on the fix's screen position.
 */
package com.sylaza.beluga.podview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.sylaza.beluga.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Projection;

/**
 * Draws the own location with the app's own marker (drawable mylocation) and an accuracy circle,
 * instead of the library's drawing, which fails on some devices.
 */
class FixedMyLocationOverlay extends MyLocationOverlay {

	private final Drawable marker;

	private final Paint accuracyPaint;

	/**
	 * Reused for each draw so no Point is allocated per frame.
	 */
	private final Point point = new Point();

	public FixedMyLocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
		marker = context.getResources().getDrawable(R.drawable.mylocation);
		accuracyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// ARGB: alpha 0x30 is 48 of 255, about 19% opaque, over pure blue.
		accuracyPaint.setColor(0x300000ff);
		accuracyPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		// Without a fix nothing is drawn, neither circle nor marker.
		if (lastFix == null || myLocation == null) {
			return;
		}
		Projection projection = mapView.getProjection();
		projection.toPixels(myLocation, point);

		if (lastFix.hasAccuracy()) {
			// Converts the accuracy in meters to pixels at the equator's scale for the current
			// zoom; drawn before the marker so the marker stays on top.
			float radius = projection.metersToEquatorPixels(lastFix.getAccuracy());
			canvas.drawCircle(point.x, point.y, radius, accuracyPaint);
		}

		// The marker is centred on the location.
		int halfWidth = marker.getIntrinsicWidth() / 2;
		// Integer division: an odd width such as 25 gives halfWidth 12, so the bounds are 24
		// pixels wide, one less than the intrinsic width.
		int halfHeight = marker.getIntrinsicHeight() / 2;
		marker.setBounds(point.x - halfWidth, point.y - halfHeight, point.x + halfWidth, point.y + halfHeight);
		marker.draw(canvas);
	}
}
