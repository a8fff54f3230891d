/*
 * Keeps bitmaps as JPEG files in one directory and holds the directory under a byte limit by
 * deleting the least recently used files. get stamps a file's modification time on each read, and
 * trim sorts by that time, so a read counts as a use. openCache creates the directory and trims it
 * once, and every put trims again after writing.
 */
package com.quavivio.merchant.adapter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.quavivio.merchant.util.UiCommon;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 磁盘缓存：每个key对应缓存目录里的一个文件(文件名为key的MD5)。目录总大小超过上限时，
 * 按最后使用时间删除最旧的文件。
 */
public class IMDiskLruCache {
	private static final String TAG = "IMDiskLruCache";

	private final File mCacheDir;
	private final long mMaxByteSize;

	private IMDiskLruCache(File cacheDir, long maxByteSize) {
		mCacheDir = cacheDir;
		mMaxByteSize = maxByteSize;
	}

	/**
	 * 取得缓存路径：有外部存储时在外部缓存目录下，否则在内部缓存目录下
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return new File(dir, uniqueName);
	}

	/**
	 * 打开缓存目录(不存在时创建)，并把目录大小修剪到上限以内
	 */
	public static IMDiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
		cacheDir.mkdirs();
		IMDiskLruCache cache = new IMDiskLruCache(cacheDir, maxByteSize);
		cache.trim();
		return cache;
	}

	public String createFilePath(String key) {
		// Hashing the key gives a fixed 32-character file name, so keys that contain characters
		// such as slashes still map to a single plain file.
		return new File(mCacheDir, UiCommon.INSTANCE.toMd5(key.getBytes())).getPath();
	}

	public boolean containsKey(String key) {
		return new File(createFilePath(key)).exists();
	}

	/**
	 * 取得key对应的缓存文件路径，没有时为null；读取即算一次使用
	 */
	public String get(String key) {
		File file = new File(createFilePath(key));
		if (!file.exists()) {
			return null;
		}
		// Updating the time marks the file as just used, so trim removes it after older files.
		file.setLastModified(System.currentTimeMillis());
		return file.getPath();
	}

	/**
	 * 把图片压缩成JPEG存入缓存
	 */
	public void put(String key, Bitmap bitmap) {
		// Try-with-resources closes the stream even when compress or the write fails. A failure is
		// only logged, and trim still runs.
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(createFilePath(key)), 8 * 1024)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (IOException e) {
			Log.e(TAG, "Error in put - " + e);
		}
		trim();
	}

	public void remove(String key) {
		new File(createFilePath(key)).delete();
	}

	public void clearCache() {
		File[] files = mCacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}

	/**
	 * 超过上限时从最久未用的文件开始删除
	 */
	private void trim() {
		File[] files = mCacheDir.listFiles();
		// listFiles returns null when the directory is missing or cannot be read; in that case
		// there is nothing to trim.
		if (files == null) {
			return;
		}
		long size = 0;
		for (File f : files) {
			size += f.length();
		}
		Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
		// Files are deleted oldest first until the total fits. For example, with a limit of 10 MB
		// and three files of 4 MB (12 MB in all), the oldest is deleted, the total drops to 8 MB
		// and the loop stops.
		for (int i = 0; i < files.length && size > mMaxByteSize; i++) {
			size -= files[i].length();
			files[i].delete();
		}
	}
}
