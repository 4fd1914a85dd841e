// Stand-in for the Google Maps add-on library (com.google.android.maps, not served): an overlay
// of markers, one per item, read from the subclass by index through createItem and size. Every
// item is drawn with the overlay's marker.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    public interface OnFocusChangeListener {
        void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
    }

    private final Drawable marker;
    private final List<Item> items = new ArrayList<Item>();
    private Item focus;
    private OnFocusChangeListener onFocusChangeListener;

    public ItemizedOverlay(Drawable defaultMarker) {
        this.marker = defaultMarker;
    }

    /**
     * Sets the marker's bounds so that its bottom center lies on the item's point.
     */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int w = marker.getIntrinsicWidth();
        int h = marker.getIntrinsicHeight();
        marker.setBounds(-w / 2, -h, w - w / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /**
     * Reads all items again from createItem; must follow every change of the subclass's items.
     */
    protected final void populate() {
        items.clear();
        int n = size();
        for (int i = 0; i < n; i++) {
            items.add(createItem(i));
        }
        if (focus != null && !items.contains(focus)) {
            focus = null;
        }
    }

    public final Item getItem(int position) {
        return items.get(position);
    }

    public void setFocus(Item item) {
        if (focus == item) {
            return;
        }
        focus = item;
        if (onFocusChangeListener != null) {
            onFocusChangeListener.onFocusChanged(this, item);
        }
    }

    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        this.onFocusChangeListener = listener;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        Projection projection = mapView.getProjection();
        Point pt = new Point();
        for (Item item : items) {
            projection.toPixels(item.getPoint(), pt);
            canvas.save();
            canvas.translate(pt.x, pt.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        Point pt = new Point();
        // Later items are drawn on top, so they are hit first.
        for (int i = items.size() - 1; i >= 0; i--) {
            projection.toPixels(items.get(i).getPoint(), pt);
            if (marker.getBounds().contains(tap.x - pt.x, tap.y - pt.y)) {
                return onTap(i);
            }
        }
        return false;
    }

    /**
     * Called when the item at index is tapped; focuses it.
     */
    protected boolean onTap(int index) {
        setFocus(items.get(index));
        return true;
    }
}
