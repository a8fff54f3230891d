/*
 * Shows a network image in an ImageView. loadImage records the wanted URL and shows a memory-cache
 * hit at once; on a miss it shows the loading resource and starts a LoadTask. On a background
 * thread the task checks the disk cache, downloads on a miss and stores a successful result in the
 * cache. onPostExecute then shows the bitmap only if mUrl still equals the task's URL. The cache
 * and the loading resource should be set before loadImage; with no cache, every load goes to the
 * network.
 */
package com.quavivio.merchant.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.quavivio.merchant.adapter.util.IMImageCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 异步加载网络图片的ImageView：先查图片缓存，没有时显示默认图片并在后台线程下载，
 * 下载完成后存入缓存并显示。
 */
public class AsynImageView extends ImageView {
	private static final String TAG = "AsynImageView";

	/**
	 * Optional; when null, both cache lookups are skipped and downloaded bitmaps are not stored.
	 */
	private IMImageCache mImageCache;
	/**
	 * Zero until setLoadingBitmap is called.
	 */
	private int mLoadingResId;
	// 当前要显示的图片地址，列表复用控件时旧地址的下载结果不再显示
	private String mUrl;

	public AsynImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageCache(IMImageCache cache) {
		mImageCache = cache;
	}

	/**
	 * 设置加载过程中显示的默认图片
	 */
	public void setLoadingBitmap(int resId) {
		mLoadingResId = resId;
	}

	public void loadImage(String url) {
		mUrl = url;
		Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(url) : null;
		if (bitmap != null) {
			setImageBitmap(bitmap);
			return;
		}
		setImageResource(mLoadingResId);
		// The task keeps the cache as it is now, so a later setImageCache does not affect a load
		// already running.
		new LoadTask(url, mImageCache).execute();
	}

	private class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		private final String url;
		private final IMImageCache cache;

		LoadTask(String url, IMImageCache cache) {
			this.url = url;
			this.cache = cache;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = cache != null ? cache.getBitmapFromDiskCache(url) : null;
			if (bitmap == null) {
				bitmap = download(url);
				if (bitmap != null && cache != null) {
					cache.addBitmapToCache(url, bitmap);
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Loading A and then B on a reused view sets mUrl to B, so if A finishes last it is
			// dropped. A null result from a failed download leaves the loading image in place.
			if (bitmap != null && url.equals(mUrl)) {
				setImageBitmap(bitmap);
			}
		}
	}

	private static Bitmap download(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// A connect or read that stalls for 30 seconds ends in an IOException, which is logged
			// and gives null. Data that cannot be decoded also gives null from decodeStream.
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			InputStream in = conn.getInputStream();
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			Log.e(TAG, "Error in download - " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
