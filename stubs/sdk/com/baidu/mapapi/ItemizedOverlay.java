// Stands in for the Baidu map SDK class com.baidu.mapapi.ItemizedOverlay: draws a list of markers and hit-tests taps on them.
package com.baidu.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    /** Pixels around a marker that still count as a tap on it. */
    private static final int TOUCH_SLOP = 10;

    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();
    private Item focus;

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Sets d's bounds so that its bottom centre is on the item's point. */
    protected static Drawable boundCenterBottom(Drawable d) {
        int w = d.getIntrinsicWidth();
        d.setBounds(-w / 2, -d.getIntrinsicHeight(), w - w / 2, 0);
        return d;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /** Reads the items again through size() and createItem(). */
    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    /** The focused item is drawn on top. */
    protected void setFocus(Item item) {
        focus = item;
    }

    public final Item getItem(int position) {
        return items.get(position);
    }

    /** A tap on item index; true when handled. */
    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        for (Item item : items) {
            if (item != focus) {
                drawItem(canvas, mapView, item);
            }
        }
        if (items.contains(focus)) {
            drawItem(canvas, mapView, focus);
        }
    }

    /** Passes a tap on an item's marker (the topmost one) to onTap(index). */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Point tap = mapView.getProjection().toPixels(p, null);
        for (int i = items.size() - 1; i >= 0; i--) {
            Point at = mapView.getProjection().toPixels(items.get(i).getPoint(), null);
            Rect hit = new Rect(marker(items.get(i)).getBounds());
            hit.offset(at.x, at.y);
            hit.inset(-TOUCH_SLOP, -TOUCH_SLOP);
            if (hit.contains(tap.x, tap.y)) {
                return onTap(i);
            }
        }
        return false;
    }

    private void drawItem(Canvas canvas, MapView mapView, Item item) {
        Point at = mapView.getProjection().toPixels(item.getPoint(), null);
        canvas.save();
        canvas.translate(at.x, at.y);
        marker(item).draw(canvas);
        canvas.restore();
    }

    private Drawable marker(Item item) {
        return item.mMarker != null ? item.mMarker : defaultMarker;
    }
}
