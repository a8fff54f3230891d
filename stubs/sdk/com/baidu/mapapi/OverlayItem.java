// Stands in for the Baidu map SDK class com.baidu.mapapi.OverlayItem: one marker of an ItemizedOverlay.
package com.baidu.mapapi;

import android.graphics.drawable.Drawable;

public class OverlayItem {
    protected GeoPoint mPoint;
    /** Its bounds are relative to the point; null means the overlay's default marker. */
    protected Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public void setMarker(Drawable marker) {
        mMarker = marker;
    }
}
