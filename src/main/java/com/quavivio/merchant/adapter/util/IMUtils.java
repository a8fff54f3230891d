/*
 * Helpers for the image cache: the per-app memory limit that sizes the memory cache, and the byte
 * size of a bitmap that the cache counts.
 */
package com.quavivio.merchant.adapter.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

/**
 * 图片缓存用到的工具方法
 */
public class IMUtils {

	/**
	 * Froyo之前的HttpURLConnection复用连接有问题，关闭keep-alive
	 */
	public static void disableConnectionReuseIfNecessary() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * 每个应用可用的内存(MB)
	 */
	public static int getMemoryClass(Context context) {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}

	/**
	 * 图片占用的字节数
	 */
	public static int getBitmapSize(Bitmap bitmap) {
		// For example, a 100 × 100 ARGB_8888 bitmap has 400 bytes per row, which gives 40,000
		// bytes.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}
}
