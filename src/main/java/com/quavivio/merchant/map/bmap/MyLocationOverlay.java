/*
 * Draws a marker at the device's current location, MerchantApp.currentLocation, on every map draw,
 * after converting it from WGS84 to Baidu coordinates. The converted point is cached for
 * getMyLocation. A tap within 10px of the marker's drawn bounds notifies the listener. Hit-testing
 * uses the bounds set by the latest draw, so a marker tap is detected only after a draw with a
 * location.
 */
package com.quavivio.merchant.map.bmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.Projection;
import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.util.LatLonUtil;

public class MyLocationOverlay extends Overlay {
	/**
	 * Stays null until draw runs with a known location.
	 */
	private GeoPoint mGeoPoint;
	private Projection mProjection;
	private Drawable mMarker;
	private Point point;
	private OnTapListenner listenner;


	public GeoPoint getMyLocation() {
		return mGeoPoint;
	}
	
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = new Point();
		projection.toPixels(p, tap);
		// If no listener is set, a hit falls through to the base class like a miss.
		if(hitTest(getMarker(), tap.x, tap.y) && listenner != null){
			listenner.onTap(p);
			return true;
		}else{
			return super.onTap(p, mapView);
		}
	}

	public MyLocationOverlay(Context context, MapView mapView) {
		setMarker(context.getResources().getDrawable(R.drawable.user_online));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (MerchantApp.currentLocation != null) {
			mProjection = mapView.getProjection();
			// Degrees are scaled to microdegrees and truncated, so 31.2304 becomes 31230400,
			// before the conversion to Baidu coordinates.
			mGeoPoint = new GeoPoint(
					(int) (MerchantApp.currentLocation.getLatitude() * 1E6),
					(int) (MerchantApp.currentLocation.getLongitude() * 1E6));
			mGeoPoint = LatLonUtil.fromWgs84ToBaidu(mGeoPoint);
			point = mProjection.toPixels(mGeoPoint, null);
			// Places the marker with its bottom centre on the location.
			int left = point.x - getMarker().getIntrinsicWidth()/2;
			int top = point.y - getMarker().getIntrinsicHeight();
			getMarker().setBounds(left, top, left +getMarker().getIntrinsicWidth(), top+getMarker().getIntrinsicHeight());
			getMarker().draw(canvas);
		}
		super.draw(canvas, mapView, shadow);
	}
	
	/**
	 * Rect.contains treats right and bottom as exclusive. For example, bounds (80,150)-(120,200)
	 * are tested as (70,140)-(130,210), so a tap at (125,205) counts as a hit.
	 */
	private boolean hitTest(Drawable marker, int tapX, int tapY) {
        // The bounds were set in draw(); widen them by 10px on each side
        // for the test, then restore them.
        Rect bounds = marker.getBounds();
        bounds.left -= 10;
        bounds.right += 10;
        bounds.bottom +=10;
        bounds.top -= 10;
        boolean res = bounds.contains(tapX, tapY);
        bounds.left += 10;
        bounds.right -= 10;
        bounds.bottom-=10;
        bounds.top += 10;
        return res;
    }

	public OnTapListenner getOnTapListenner() {
		return listenner;
	}

	public void setOnTapListenner(OnTapListenner listenner) {
		this.listenner = listenner;
	}

	public interface OnTapListenner {
		public void onTap(GeoPoint point);
	}

	public Drawable getMarker() {
		return mMarker;
	}

	public void setMarker(Drawable mMarker) {
		this.mMarker = mMarker;
	}

}
