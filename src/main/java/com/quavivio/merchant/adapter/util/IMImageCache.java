/*
 * Looks up bitmaps first in memory and then on disk. A disk hit is decoded and put back into
 * memory. Additions go to both levels. All disk access is locked on the disk cache object, so
 * these methods can be called from several threads.
 */
package com.quavivio.merchant.adapter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

/**
 * 图片的两级缓存：内存(LruCache，应用可用内存的1/8)和磁盘(IMDiskLruCache)
 */
public class IMImageCache {
	// 磁盘缓存默认大小
	private static final int DISK_CACHE_SIZE = 10 * 1024 * 1024; // 10MB

	private final LruCache<String, Bitmap> mMemoryCache;
	private final IMDiskLruCache mDiskCache;

	public IMImageCache(Context context) {
		// Both the limit and sizeOf are in bytes. A memory class of 64 MB gives 64 × 1024 × 1024 /
		// 8 = 8,388,608 bytes.
		mMemoryCache = new LruCache<String, Bitmap>(1024 * 1024 * IMUtils.getMemoryClass(context) / 8) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return IMUtils.getBitmapSize(bitmap);
			}
		};
		mDiskCache = IMDiskLruCache.openCache(context, IMDiskLruCache.getDiskCacheDir(context,
				IMImageDownloader.IMAGE_CACHE_DIR), DISK_CACHE_SIZE);
	}

	/**
	 * 同时存入内存和磁盘；磁盘里已有的不再重写。null图片不缓存
	 */
	public void addBitmapToCache(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		mMemoryCache.put(key, bitmap);
		// Locking makes the check and the write a single step, so two threads adding the same key
		// cannot both write its file.
		synchronized (mDiskCache) {
			// An existing disk file is kept unchanged; only the memory entry is replaced.
			if (!mDiskCache.containsKey(key)) {
				mDiskCache.put(key, bitmap);
			}
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	/**
	 * 从磁盘解码，解码成功的同时放回内存缓存
	 */
	public Bitmap getBitmapFromDiskCache(String key) {
		String path;
		synchronized (mDiskCache) {
			path = mDiskCache.get(key);
		}
		if (path == null) {
			return null;
		}
		// The decode runs outside the lock; only the path lookup and its time stamp are locked.
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap != null) {
			// A file that cannot be decoded returns null and is not put into memory.
			mMemoryCache.put(key, bitmap);
		}
		return bitmap;
	}

	/**
	 * 清空内存和磁盘缓存
	 */
	public void clearCaches() {
		mMemoryCache.evictAll();
		synchronized (mDiskCache) {
			mDiskCache.clearCache();
		}
	}

	public void removeBitmapFromMemCacheAndDiskCache(String key) {
		mMemoryCache.remove(key);
		synchronized (mDiskCache) {
			mDiskCache.remove(key);
		}
	}
}
