package com.quavivio.merchant.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.adapter.util.IMUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A simple subclass of {@link ImageWorker} that fetches images from the
 * cache or from a URL.
 */
public class ImageFetcher extends ImageWorker {

	private static final String TAG = "ImageFetcher";

	/**
	 * @param context
	 */
	public ImageFetcher(Context context) {
		super(context);
	}

	/**
	 * Returns the fetched bitmap unchanged.
	 * 
	 * @param data
	 *            The fetched bitmap
	 * @return The same bitmap
	 */
	@Override
	public Bitmap processBitmap(Bitmap data) {
		return data;
	}

	/**
	 * Load a bitmap from the cache or download it from a URL.
	 * 
	 * @param o
	 *            The URL to fetch
	 * @return The bitmap, or null on failure
	 */
	@Override
	public Bitmap fetchBitmap(Object o) {
		Bitmap bitmap = null;

		// String.valueOf turns a null o into the text "null", not an empty string.
		String urlString = String.valueOf(o);
		if (CommonUtil.isEmptyString(urlString)) {
			return null;
		}

		IMUtils.disableConnectionReuseIfNecessary();

		// Memory is checked before disk. A recycled bitmap counts as a miss and is downloaded
		// again.
		if (getImageCache() != null) {
			bitmap = getImageCache().getBitmapFromMemCache(String.valueOf(o));
			if (bitmap == null) {
				bitmap = getImageCache().getBitmapFromDiskCache(
						String.valueOf(o));
			}
			if (bitmap != null && !bitmap.isRecycled()) {
				return bitmap;
			}
		}

		HttpURLConnection urlConnection = null;
		BufferedOutputStream out = null;

		try {
			final URL url = new URL(urlString);
			Log.d(TAG, "url:" + urlString);
			urlConnection = (HttpURLConnection) url.openConnection();
			// Both timeouts are 30 * 1000 = 30000 ms.
			urlConnection.setConnectTimeout(30 * 1000);
			urlConnection.setReadTimeout(30 * 1000);
			urlConnection.setRequestProperty("User-Agent", UiCommon.INSTANCE.getUserAgent());
			if (MerchantApp.loginUser != null) {
				urlConnection.setRequestProperty("User-Id",
						MerchantApp.loginUser.id);
			}
			InputStream in = new BufferedInputStream(
					urlConnection.getInputStream(), 8192);

			// This is null when the body is not a decodable image. That null is then cached and
			// returned.
			bitmap = BitmapFactory.decodeStream(in);
			if (getImageCache() != null) {
				getImageCache().addBitmapToCache(urlString, bitmap);
			}

			return bitmap;
		} catch (final OutOfMemoryError e) {
			// After running out of memory, the caches are emptied so later loads have room. This
			// call still returns null.
			System.gc();
			if (getImageCache() != null) {
				getImageCache().clearCaches();
			}
			bitmap = null;
			Log.e(TAG, "OutOfMemoryError in downloadBitmap - " + e);
		} catch (final IOException e) {
			bitmap = null;
			Log.e(TAG, "Error in downloadBitmap - " + e);
		} catch (final Exception e) {
			bitmap = null;
			Log.e(TAG, "Error in downloadBitmap - " + e);
		} finally {
			// Runs on every path, including the early catches, so the connection is always
			// released.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			if (out != null) {
				try {
					out.close();
				} catch (final IOException e) {
					Log.e(TAG, "Error in downloadBitmap - " + e);
				}
			}
		}
		return null;
	}

}
