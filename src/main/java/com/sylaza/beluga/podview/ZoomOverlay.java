/*
 * Zooms the map in by one step on a double tap, keeping the tapped point fixed on screen. One
 * GestureDetector receives touches both from a touch listener on the MapView and from the
 * overlay's onTouchEvent.
 */
package com.sylaza.beluga.podview;

import android.content.Context;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * {@link Overlay} that enables double-tap zooms.
 *
 */
public class ZoomOverlay extends Overlay {
  private final GestureDetector gestureDetector;
  private final MapView mapView;

  ZoomOverlay(Context context, MapView mapView) {
    SimpleOnGestureListener listener = new SimpleOnGestureListener() {
      @Override public boolean onDoubleTap(MotionEvent e) {
        return onMapDoubleTap(e);
      }
    };
    // gestureDetector is read only when a touch arrives, after the constructor has assigned it
    // below.
    OnTouchListener onTouchListener = new OnTouchListener() {
      @Override public boolean onTouch(View view, MotionEvent e) {
        return gestureDetector.onTouchEvent(e);
      }
    };

    this.mapView = mapView;
    gestureDetector = new GestureDetector(context, listener);
    gestureDetector.setOnDoubleTapListener(listener);
    // Replaces any touch listener already on the map view; an event is consumed only when the
    // detector reports it handled.
    mapView.setOnTouchListener(onTouchListener);
  }

  @Override
  public boolean onTouchEvent(MotionEvent e, MapView mapView) {
    return gestureDetector.onTouchEvent(e);
  }

  private boolean onMapDoubleTap(MotionEvent e) {
    mapView.getController().zoomInFixing((int) e.getX(), (int) e.getY());
    // Returning true marks the double tap as consumed.
    return true;
  }
}
