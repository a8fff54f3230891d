/*
 * Draws one fixed marker at a single point each time the map draws, with its bottom centre on the
 * point. For example, a 40x50 marker at pixel (100,200) gets bounds (80,150)-(120,200). The point
 * and the drawable are set once, in the constructor.
 */
package com.quavivio.merchant.map.bmap;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.Projection;

public class MerchantLocationOverlay extends Overlay{
	private GeoPoint geoPoint;
	private Drawable merchantMarker;

	public MerchantLocationOverlay(GeoPoint geoPoint,Drawable merchantMarker) {
		this.geoPoint = geoPoint;
		this.merchantMarker = merchantMarker;
	}
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection mProjection = mapView.getProjection();
		// Passing null asks the projection to allocate a new Point. The pixel position is
		// recomputed on every draw, so the marker follows panning and zooming.
		Point mPoint =	mProjection.toPixels(geoPoint, null);
		int left = mPoint.x - merchantMarker.getIntrinsicWidth()/2;
		int top = mPoint.y - merchantMarker.getIntrinsicHeight();
		merchantMarker.setBounds(left, top, left +merchantMarker.getIntrinsicWidth(), top+merchantMarker.getIntrinsicHeight());
		merchantMarker.draw(canvas);
		super.draw(canvas, mapView, shadow);
	}
}
