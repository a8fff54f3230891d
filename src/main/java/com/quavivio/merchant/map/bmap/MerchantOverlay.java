/*
 * Shows merchants as photo markers. setMerchants first releases the old items. It then converts
 * each merchant's position, creates an item and starts an asynchronous load of the owner's head
 * image. The loaded image is merged with a frame bitmap and a type badge, and the result is stored
 * on the item. A merged frame without a photo serves as the loading image. release cancels loading
 * and recycles every item's merged bitmap. destroy also recycles the shared frame and badge
 * bitmaps, so setMerchants must not run after destroy.
 */
package com.quavivio.merchant.map.bmap;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.bean.Merchant;
import com.quavivio.merchant.util.ImageFetcher;
import com.quavivio.merchant.util.LatLonUtil;

import java.util.ArrayList;
import java.util.List;

public class MerchantOverlay extends ItemizedOverlay<MerchantOverlayItem> {
	private static final String TAG = "PhotoOverlay";
	private Context mContext;
	private List<MerchantOverlayItem> mGeoList = new ArrayList<MerchantOverlayItem>();
	private ArrayList<Merchant> merchants = new ArrayList<Merchant>();
	private MapView mMapView;
	private Bitmap dBmp;
	private Bitmap jBmp;
	private Bitmap hBmp;
	private Bitmap markerBmp;

	
	public MerchantOverlay(Drawable defaultDrawable, MapView mapView, Context context) {
		super(boundCenterBottom(defaultDrawable));
		mContext = context;
		// Frame bitmap shared by every merged marker. Its size sets the merged size in
		// mergeMarkerAndPhoto.
		markerBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.photo_icon);
		mMapView = mapView;
		dBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.welcome_food_icon_30x30);
		jBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.welcome_sight_icon_30x30);
		hBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.welcome_jiudian_icon_30x30);

		populate();
	}
	
	/**
	 * Returns the live internal list, not a copy.
	 */
	public List<MerchantOverlayItem> getGeoList() {
		return mGeoList;
	}
	
	public List<Merchant> getMerchants(){
		return merchants;
	}
	
	/**
	 * A null argument leaves the current markers as they are; any other list replaces all of them.
	 */
	public void setMerchants(List<Merchant> merchants){
		if(merchants!=null){
			release();
			this.merchants.addAll(merchants);
			for(final Merchant m:merchants){
				// Any exception for one merchant, such as a missing user or merchantInfo, skips
				// only that merchant.
				try{
					GeoPoint mGeoPoint = LatLonUtil.fromWgs84ToBaidu(m.lat, m.lng);
					final MerchantOverlayItem item = new MerchantOverlayItem(mMapView, m, mGeoPoint, "", "");
					final String type = String.valueOf(m.user.merchantInfo.m_type);
					ImageFetcher fetcher = new ImageFetcher(mContext){

						@Override
						public Bitmap processBitmap(Bitmap bitmap) {
							Bitmap content = null;
							if (bitmap != null && !bitmap.isRecycled()) {
								content = mergeMarkerAndPhoto(mContext.getResources(), markerBmp, bitmap,type);
								item.setContent(content);
							}
							return content;
						}
					};
					// Every merchant gets its own default bitmap, because the badge depends on its
					// type.
					Bitmap defaultPhoto = mergeMarkerAndPhoto(mContext.getResources(), markerBmp, null,type);
					fetcher.setLoadingImage(defaultPhoto);
					fetcher.setImageCache(MerchantApp.imageCache);
					// The image URL is the owner's uHead with the suffix _120x120.jpg appended.
					String url = m.user.uHead + "_120x120.jpg";
					fetcher.loadImage(url, item);
					mGeoList.add(item);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			populate();
		}
	}
	
	public void release(){
		long start = System.currentTimeMillis();
		if(merchants!=null){
			merchants.clear();
		}
		if(mGeoList!=null){
			for(MerchantOverlayItem m:mGeoList){
				try{
					// The item's image work is cancelled before its content is recycled.
					ImageFetcher.cancelWork(m);
					Bitmap b = m.getContent();
					if(b!=null&&!b.isRecycled()){
						b.recycle();
						m.setContent(null);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			mGeoList.clear();
		}
		// Forces a collection after freeing bitmaps and logs the elapsed milliseconds.
		System.gc();
		Log.d(TAG, "cost:"+(System.currentTimeMillis()-start));
	}
	
	public void destroy(){
		release();
		if(markerBmp!=null&&!markerBmp.isRecycled()){
			markerBmp.recycle();
			markerBmp = null;
		}
		if (dBmp != null && !dBmp.isRecycled()) {
			dBmp.recycle();
			dBmp = null;
			}
		if (jBmp != null && !jBmp.isRecycled()) {
			jBmp.recycle();
			jBmp = null;
			}
		if (hBmp != null && !hBmp.isRecycled()) {
			hBmp.recycle();
			hBmp = null;
			}
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if(merchants==null||mGeoList==null){
			return;
		}
		try{
			for (int i = 0; i < mGeoList.size(); i++){
				// Anchors each item's current drawable at its bottom centre, the same way the
				// default marker is anchored in the constructor.
				boundCenterBottom(mGeoList.get(i).getAttachableDrawable());
			}
			super.draw(canvas, mapView, shadow);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected MerchantOverlayItem createItem(int i){
		return mGeoList.get(i);
	}

	@Override
	public int size(){
		return mGeoList == null?0:mGeoList.size();
	}
	
	/**
	 * The canvas is the frame's size plus 30 wide and 15 tall; the frame is drawn at (15,15). The
	 * photo is scaled to a square of frame width minus 8 and drawn at (19,19), leaving a 4px
	 * border. For example, a 60x70 frame gives a 90x85 canvas, and a 120x120 photo is scaled to
	 * 52x52. A type ending in Msce, Mres or Mhotel adds jBmp, dBmp or hBmp at the top-right
	 * corner; other types get no badge. Any Throwable yields null or a partly drawn bitmap.
	 */
	private synchronized Bitmap mergeMarkerAndPhoto(Resources res, Bitmap marker,
			Bitmap photo,String type) {
		Bitmap mergedBmp = null;
		try{
			int height =  marker.getHeight()+15;
			int width  =  marker.getWidth()+30;
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);//抗锯齿
			mergedBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(mergedBmp);
			cv.drawBitmap(marker, 15, 15, paint);// 在 15,15坐标开始画入
			if (photo != null) {
				int w = photo.getWidth();
				int h = photo.getHeight();
				Matrix m = new Matrix();
				float sx = (float) (marker.getWidth() - 8) / w;
				float sy = (float) (marker.getWidth() - 8) / h;
				m.postScale(sx, sy);// 图片缩放
				photo = Bitmap.createBitmap(photo, 0, 0, w, h, m,
						true);
				cv.drawBitmap(photo, 19, 19, paint);// 在 19,19坐标开始画入,空出边框位置
			}
			if(type.endsWith("Msce")){
				cv.drawBitmap(jBmp, width - jBmp.getWidth(), 0, paint);
			}else if(type.endsWith("Mres")){
				cv.drawBitmap(dBmp, width - dBmp.getWidth(), 0, paint);
			}else if(type.endsWith("Mhotel")){
				cv.drawBitmap(hBmp, width - hBmp.getWidth(), 0, paint);
			}
		}catch (Throwable e) {
			e.printStackTrace();
			if (e instanceof OutOfMemoryError) {
				System.gc();
			}
		}
		return mergedBmp;
	}
	
	
}
