/*
 * Map item that holds a Merchant, the merged content bitmap and the hooks that ImageWorker uses.
 * The worker swaps the marker through setAttachableDrawable and calls refresh, which invalidates
 * the map view so it redraws.
 */
package com.quavivio.merchant.map.bmap;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.quavivio.merchant.bean.Merchant;
import com.quavivio.merchant.util.ImageWorker;

public class MerchantOverlayItem extends OverlayItem implements ImageWorker.ImageWorkerAttachable{
	private Merchant merchant;
	private MapView mMapView;
	private Bitmap content;

	@Override
	public void refresh() {
		mMapView.invalidate();
	}

	public MerchantOverlayItem(MapView mapView, Merchant m, GeoPoint geoPoint, String title,
			String snippet) {
		super(geoPoint, title, snippet);
		mMapView = mapView;
		setMerchant(m);
	}

	/**
	 * Copies the coordinates into the existing point, so the item moves without being recreated.
	 */
	public void updateGeoPoint(GeoPoint geoPoint) {
		mPoint.setLatitudeE6(geoPoint.getLatitudeE6());
		mPoint.setLongitudeE6(geoPoint.getLongitudeE6());
	}

	public Merchant getMerchant() {
		return merchant;
	}

	public void setMerchant(Merchant merchant) {
		this.merchant = merchant;
	}

	@Override
	public Drawable getAttachableDrawable() {
		return mMarker;
	}

	@Override
	public void setAttachableDrawable(Drawable drawable) {
		setMarker(drawable);
	}

	/**
	 * Kept so the owning overlay can recycle this bitmap when items are released.
	 */
	public Bitmap getContent() {
		return content;
	}

	public void setContent(Bitmap content) {
		this.content = content;
	}
	
}
