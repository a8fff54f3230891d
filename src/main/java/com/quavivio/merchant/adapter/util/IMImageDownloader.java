package com.quavivio.merchant.adapter.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.util.UiCommon;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载和load图片
 * 
 */
public class IMImageDownloader {
	private static final String TAG = "IMImageDownloader";

	// cache路径
	public static final String IMAGE_CACHE_DIR = "thumbs";
	// 网络资源缓存路径
	private static final String HTTP_CACHE_DIR = "http";
	// 网络资源默认缓存大小
	private static final int HTTP_CACHE_SIZE = 10 * 1024 * 1024; // 10MB

	/**
	 * Static fields are reassigned by every constructor, so all instances share the last app
	 * context and cache.
	 */
	private static IMImageCache imImageCache;
	private static Context mContext;

	// 默认显示的加载资源
	private Bitmap loadBitmap;
	// 默认显示的加载资源，圆角
	private Bitmap roundedLoadBitmap;
	
	private int mImageWidth = 0;
	private int mImageHeight = 0;
	private Bitmap resizeBitmap;
	
	public IMImageDownloader(int imageWidth) {
		mContext = MerchantApp.mApp;
		imImageCache = MerchantApp.imageCache;
		loadBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.detail_pic_loading, UiCommon.INSTANCE.getBitmapOptions());
		// The rounded placeholder uses a fixed 90 dp radius, not the pixels passed to the
		// rounded-corner load.
		roundedLoadBitmap = UiCommon.INSTANCE.getRoundedCornerBitmap(loadBitmap, (int)UiCommon.INSTANCE.convertDip2Pixel(90));
		if(imageWidth > 0){
			mImageWidth = imageWidth;
			// Placeholder height is three quarters of the width, with integer division. For
			// example, 400 gives 300 and 401 gives 300. With imageWidth <= 0, resizeBitmap stays
			// null.
			mImageHeight = mImageWidth * 3 / 4;
			resizeBitmap = Bitmap.createScaledBitmap(loadBitmap, mImageWidth, mImageHeight, true);
		}
	}

	public IMImageDownloader(int imageWidth, Bitmap loading) {
		mContext = MerchantApp.mApp;
		imImageCache = MerchantApp.imageCache;
		loadBitmap = loading;
		roundedLoadBitmap = UiCommon.INSTANCE.getRoundedCornerBitmap(loadBitmap, (int)UiCommon.INSTANCE.convertDip2Pixel(90));
		if(imageWidth > 0){
			mImageWidth = imageWidth;
			mImageHeight = mImageWidth * 3 / 4;
			resizeBitmap = Bitmap.createScaledBitmap(loadBitmap, mImageWidth, mImageHeight, true);
		}
	}

	/**
	 * 下载并load图片
	 * @param url 图片地址
	 * @param imageView 图片控件
	 */
	public void loadImage(String url, ImageView imageView) {
		loadImage(url, imageView, false, false, false, 0, false);
	}
	
	/**
	 * 下载并load按size比例load图片
	 * @param url 图片地址
	 * @param imageView 图片控件
	 */
	public void loadImage(String url, ImageView imageView, int reqWidth, int reqHeight) {
		// These overwrite instance fields shared by every later call on this downloader. Each task
		// takes them when it is created, so a later call does not change an earlier task's size.
		mImageWidth = reqWidth;
		mImageHeight = reqHeight;
		loadImage(url, imageView, false, false, false, 0, true);
	}

	/**
	 * 下载并load灰立图片
	 * @param url 图片地址
	 * @param imageView 图片控件
	 * @param isGrey 是否灰立
	 */
	public void loadGreyImage(String url, ImageView imageView, boolean isGrey) {
		loadImage(url, imageView, isGrey, false, false, 0, false);
	}

	/**
	 * 下载并load按size比例load图片
	 * @param url 图片地址
	 * @param imageView 图片控件
	 * @param isResize 是否按图片宽度进行比例缩放
	 */
	public void loadResizeImage(String url, ImageView imageView, boolean isResize) {
		loadImage(url, imageView, false, isResize, false, 0, false);
	}

	/**
	 * 下载并load带圆角的图片
	 * @param url 图片地址
	 * @param imageView 图片控件
	 * @param isRoundedCorner 是否带圆角
	 * @param pixels 圆角弧度
	 */
	public void loadRoundedCornerImage(String url, ImageView imageView,boolean isRoundedCorner, int pixels) {
		loadImage(url, imageView, false, false, isRoundedCorner, pixels, false);
	}
	
	/**
	 * 下载和load图片
	 * @param url 图片地址
	 * @param imageView 图片控件
	 * @param isGrey 是否灰立
	 * @param isResize 是否按图片宽度进行比例缩放
	 * @param isRoundedCorner 是否带圆角
	 * @param pixels 圆角弧度
	 */
	private void loadImage(String url, ImageView imageView, boolean isGrey, boolean isResize,boolean isRoundedCorner, int pixels, boolean isScale) {

		Bitmap bitmap = null;
		if (imImageCache != null) {
			bitmap = imImageCache.getBitmapFromMemCache(url);// 从LruCache中读取缓存
		}
		// The memory cache holds undecorated bitmaps, so grey and rounded corners are applied
		// again on each hit.
		if (bitmap != null) {// LruCache中有缓存，不用开线程去磁盘或者网络下载
			if (isGrey) {
				bitmap = UiCommon.INSTANCE.getGreyBitmap(bitmap);
			}
			if (isRoundedCorner) {
				bitmap = UiCommon.INSTANCE.getRoundedCornerBitmap(bitmap,
						pixels);
			}
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialDownload(url, imageView)) {
			// 判断task是否可用
			bitmap = loadBitmap;// 初始化为默认加载图片
			if (isRoundedCorner) {
				bitmap = roundedLoadBitmap;// 初始化为默认圆角图片
			}
			// Placeholder precedence is resize, then rounded, then the default. When both resize
			// and rounded are set, the resize placeholder is used.
			if (isResize) {
				bitmap = resizeBitmap;// 初始化为默认比例缩放的图片
			}

			BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, isGrey,
					isResize, isRoundedCorner, pixels, isScale);// 配置好附加信息的task
			DownloadedDrawable downloadedDrawable = new DownloadedDrawable(
					mContext.getResources(), bitmap, task);// 配置好给ImageView初始化使用的默认图片
			// The drawable must be set before execute, because the task checks that the view still
			// carries it before doing any work.
			imageView.setImageDrawable(downloadedDrawable);// 给ImageView初始化上默认的图片
			
			task.execute(url);// 开启异步线程去网络或者磁盘下载图片
		}
	}

	/**
	 * 判断task是否可用
	 * @param url 网络地址
	 * @param imageView 显示图片的ImageView控件
	 * @return 是否继续开启异步Task
	 */
	private static boolean cancelPotentialDownload(String url,
			ImageView imageView) {
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);// 取得此解象控件对应的task

		// Only one task per view. A different URL cancels the old task. The same URL returns
		// false, so no second download starts. The task's url is set only once doInBackground
		// runs, so a task still waiting to start has a null url and is cancelled and replaced.
		if (bitmapDownloaderTask != null) {// 解象控件有task
			String bitmapUrl = bitmapDownloaderTask.url;
			// 判断网络地址是否相同(根据业务需求，可以定制比较的条件)，便于同一个网络地址的图片只下载一次
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {// 测试网络地址不同
				bitmapDownloaderTask.cancel(true);// 取消掉下载图片
			} else {// 测试网络地址相同
				// The same URL is already being downloaded.
				// 网络地址已经在下载中
				return false;// 不再开启异步task
			}
		}
		return true;// 允许开启异步task
	}

	/**
	 * 取得解象控件上对应的task
	 * @param imageView 图片控件
	 * @return task
	 */
	private static BitmapDownloaderTask getBitmapDownloaderTask(
			ImageView imageView) {
		if (imageView != null) {// 解象控件不为空
			Drawable drawable = imageView.getDrawable();// 取得ImageView关联的可绘制对象

			if (drawable instanceof DownloadedDrawable) {// 可绘制对象属于DownloadedDrawable类别
				DownloadedDrawable asyncDrawable = (DownloadedDrawable) drawable;
				return asyncDrawable.getBitmapDownloaderTask();// 将可绘制对象中的BitmapDownloaderTask返回
			}
		}
		return null;
	}

	/**
	 * 下载图片文件并解码，按需要进行比例缩放
	 */
	private Bitmap processBitmap(String url, boolean isResize, int reqWidth, int reqHeight, boolean isScale) {
		File f = downloadBitmap(url);
		if (f != null) {
			try {
				// isResize takes precedence over isScale. Only isResize uses reqWidth alone.
				// Neither flag decodes the file at full size.
				return isResize ? UiCommon.INSTANCE.decodeResizeBitmapFromFile(f.toString(), reqWidth) : isScale ? UiCommon.INSTANCE.decodeBitmapFromFile(f.toString(), reqWidth, reqHeight) : BitmapFactory.decodeFile(f.toString());
			} catch (Exception e) {
				Log.e(TAG, "Error in processBitmap - " + e);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "OutOfMemoryError in processBitmap - " + e);
				// On OutOfMemoryError both caches are emptied and null is returned, so the view
				// keeps its placeholder.
				imImageCache.clearCaches();
				System.gc();
			}
		}
		return null;
	}

	/**
	 * 根据网络地址download图片
	 * @param urlString 网络地址
	 * @return 缓存文件，下载失败时为null
	 */
	public static File downloadBitmap(String urlString) {
		File cacheDir = IMDiskLruCache.getDiskCacheDir(mContext, HTTP_CACHE_DIR);// 取得网络资源缓存路径
		IMDiskLruCache cache = IMDiskLruCache.openCache(mContext, cacheDir, HTTP_CACHE_SIZE);// 打开缓存
		
		final File cacheFile = new File(cache.createFilePath(urlString));
		
		// A file already in the http disk cache is returned without any network access.
		if (!cache.containsKey(urlString)) {// 磁盘缓存里没有所需的图片
			IMUtils.disableConnectionReuseIfNecessary();
			HttpURLConnection urlConnection = null;
			BufferedOutputStream out = null;

			try {// 下载图片并保存到制定缓存路径
				final URL url = new URL(urlString);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(30 * 1000);
				urlConnection.setReadTimeout(30 * 1000);
				urlConnection.setRequestProperty("User-Agent", UiCommon.INSTANCE.getUserAgent());
				// Sends "0" when no user is logged in.
				urlConnection.setRequestProperty("User-Id", MerchantApp.loginUser == null ? "0" : MerchantApp.loginUser.id);
				final InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8 * 1024);
				out = new BufferedOutputStream(new FileOutputStream(cacheFile), 8 * 1024);

				int b;
				while ((b = in.read()) != -1) {
					out.write(b);
				}
				out.flush();
			} catch (final IOException e) {
				Log.e(TAG, "Error in downloadBitmap - " + e);
				// Removes a partly written file so a later call does not treat it as cached.
				cacheFile.delete();
				return null;
			} finally {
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
		}
		return cacheFile;
	}
	
	public static synchronized void clearCache(String url, Bitmap bitmap) {
		if (imImageCache != null) {
			imImageCache.removeBitmapFromMemCacheAndDiskCache(url);
			File cacheDir = IMDiskLruCache.getDiskCacheDir(mContext, HTTP_CACHE_DIR);// 取得网络资源缓存路径
			IMDiskLruCache cache = IMDiskLruCache.openCache(mContext, cacheDir, HTTP_CACHE_SIZE);// 打开缓存
			// The raw http file is dropped as well, so the next download fetches it again. The
			// given bitmap is then put back under the url, so memory lookups return it.
			cache.remove(url);
			imImageCache.addBitmapToCache(url, bitmap);
		}
	}
	
	public Bitmap getResizeBitmap() {
		return resizeBitmap;
	}

	/**
	 * load本地图片
	 * @param path 图片路径
	 * @param imageView 图片控件
	 */
	public void loadNativeBitmap(String path, ImageView imageView) {
		Bitmap bitmap = null;
		if (imImageCache != null) {
			bitmap = imImageCache.getBitmapFromMemCache(path + "/" + mImageWidth);// 从LruCache中读取缓存
		}
		if (bitmap != null) {// LruCache中有缓存，不用开线程去磁盘读取
			imageView.setImageBitmap(bitmap);
		} else if (cancelPotentialNative(path, imageView)) {
			// 判断task是否可用
			bitmap = resizeBitmap;// 初始化为默认比例缩放的图片

			BitmapLoadNativeTask task = new BitmapLoadNativeTask(imageView);// 配置好附加信息的task
			LoadNativeDrawable loadNativeDrawable = new LoadNativeDrawable(
					mContext.getResources(), bitmap, task);// 配置好给ImageView初始化使用的默认图片
			imageView.setImageDrawable(loadNativeDrawable);// 给ImageView初始化上默认的图片
			
			task.execute(path);// 开启异步线程去磁盘读取图片
		}
	}

	/**
	 * 判断task是否可用
	 * @param path 本地路径
	 * @param imageView 显示图片的ImageView控件
	 * @return 是否继续开启异步Task
	 */
	private static boolean cancelPotentialNative(String path,
			ImageView imageView) {
		BitmapLoadNativeTask bitmapLoadTask = getBitmapLoadNativeTask(imageView);// 取得此解象控件对应的task

		if (bitmapLoadTask != null) {// 解象控件有task
			String bitmapPath = bitmapLoadTask.path;
			// 判断本地路径是否相同，便于同一个路径的图片只读取一次
			if ((bitmapPath == null) || (!bitmapPath.equals(path))) {// 路径不同
				bitmapLoadTask.cancel(true);// 取消掉读取图片
			} else {// 路径相同
				// The same path is already being loaded.
				return false;// 不再开启异步task
			}
		}
		return true;// 允许开启异步task
	}

	/**
	 * 取得解象控件上对应的task
	 * @param imageView 图片控件
	 * @return task
	 */
	private static BitmapLoadNativeTask getBitmapLoadNativeTask(
			ImageView imageView) {
		if (imageView != null) {// 解象控件不为空
			Drawable drawable = imageView.getDrawable();// 取得ImageView关联的可绘制对象

			if (drawable instanceof LoadNativeDrawable) {// 可绘制对象属于LoadNativeDrawable类别
				LoadNativeDrawable asyncDrawable = (LoadNativeDrawable) drawable;
				return asyncDrawable.getBitmapLoadNativeTask();// 将可绘制对象中的BitmapLoadNativeTask返回
			}
		}
		return null;
	}

	private class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		private String url;
		private final WeakReference<ImageView> imageViewReference;
		private boolean isGrey;
		private boolean isResize;
		private boolean isRoundedCorner;
		private int pixels;
		private boolean isScale;
		private final int reqWidth = mImageWidth;
		private final int reqHeight = mImageHeight;

		public BitmapDownloaderTask(ImageView imageView, boolean isGrey,
				boolean isResize, boolean isRoundedCorner, int pixels, boolean isScale) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			this.isGrey = isGrey;
			this.isResize = isResize;
			this.isRoundedCorner = isRoundedCorner;
			this.pixels = pixels;
			this.isScale = isScale;
		}

		/**
		 * Actual download method.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			Bitmap bitmap = null;
			if (imImageCache != null) {
				// Skip the disk read when the task was cancelled or the view was rebound
				// meanwhile.
				if (!isCancelled() && getAttachedImageView() != null) {
					try {
						bitmap = imImageCache.getBitmapFromDiskCache(url);// 从磁盘获取缓存
					} catch (Exception e) {
						Log.e(TAG, "Error in getBitmapFromDiskCache - " + e);
					} catch (OutOfMemoryError e) {
						Log.e(TAG, "OutOfMemoryError in getBitmapFromDiskCache - " + e);
						imImageCache.clearCaches();
						System.gc();
					}
				}
			}
			// The network is used only on a disk cache miss, and again only while the view still
			// wants this task.
			if (bitmap == null && !isCancelled()
					&& getAttachedImageView() != null) {
				bitmap = processBitmap(url, isResize, reqWidth, reqHeight, isScale);// 重新下载图片
			}
			// Add final bitmap to caches
			if (null != bitmap && !bitmap.isRecycled()) {
				if (imImageCache != null) {
					// The plain bitmap is cached under the url alone. Grey and rounded versions
					// are made afterwards, so one cache entry serves every style. Resize and scale
					// variants of one url share the same key.
					imImageCache.addBitmapToCache(url, bitmap);// 添加到内存
					// 是否灰色处理
					if (isGrey) {
						bitmap = UiCommon.INSTANCE.getGreyBitmap(bitmap);
					}
					// 是否圆角处理
					if (isRoundedCorner) {
						bitmap = UiCommon.INSTANCE.getRoundedCornerBitmap(
								bitmap, pixels);
					}
				}

			}
			return bitmap;
		}

		/**
		 * Once the image is processed, associates it to the imageView
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task never sets its bitmap, even if decoding finished.
			if (isCancelled()) {
				bitmap = null;
			}

			ImageView imageView = getAttachedImageView();
			if (bitmap != null && imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
		}

		/**
		 * Returns the ImageView associated with this task as long as the
		 * ImageView's task still points to this task as well. Returns null
		 * otherwise.
		 */
		private ImageView getAttachedImageView() {
			// Returns the view only while its drawable still points at this task. A recycled view
			// that was rebound to another URL drops this result, whatever order the downloads
			// finish in.
			final ImageView imageView = imageViewReference.get();
			final BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

			if (this == bitmapDownloaderTask) {
				return imageView;
			}

			return null;
		}
	}

	/**
	 * A fake Drawable that will be attached to the imageView while the download
	 * is in progress.
	 * 
	 * <p>
	 * Contains a reference to the actual download task, so that a download task
	 * can be stopped if a new binding is required, and makes sure that only the
	 * last started download process can bind its result, independently of the
	 * download finish order.
	 * </p>
	 */
	private static class DownloadedDrawable extends BitmapDrawable {
		/**
		 * Weak reference, as the task holds the view weakly too. The view owns this drawable, and
		 * neither link keeps the other object alive.
		 */
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

		public DownloadedDrawable(Resources res, Bitmap bitmap,
				BitmapDownloaderTask bitmapDownloaderTask) {
			super(res, bitmap);
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(
					bitmapDownloaderTask);
		}

		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}

	private class BitmapLoadNativeTask extends AsyncTask<String, Void, Bitmap> {
		private String path;
		private final WeakReference<ImageView> imageViewReference;

		public BitmapLoadNativeTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		/**
		 * Actual load method.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			path = params[0];
			Bitmap bitmap = null;
			if (imImageCache != null) {
				if (!isCancelled() && getAttachedImageView() != null) {
					try {
						bitmap = UiCommon.INSTANCE.decodeResizeBitmapFromFile(path, mImageWidth);// 从磁盘获取图片
					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						imImageCache.clearCaches();
						System.gc();
					}
				}
			}
			// Add final bitmap to caches
			if (null != bitmap && !bitmap.isRecycled()) {
				if (imImageCache != null) {
					imImageCache.addBitmapToCache(path + "/" + mImageWidth, bitmap);// 添加到内存
				}

			}
			return bitmap;
		}

		/**
		 * Once the image is processed, associates it to the imageView
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled()) {
				bitmap = null;
			}

			ImageView imageView = getAttachedImageView();
			if (bitmap != null && imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
		}

		/**
		 * Returns the ImageView associated with this task as long as the
		 * ImageView's task still points to this task as well. Returns null
		 * otherwise.
		 */
		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewReference.get();
			final BitmapLoadNativeTask bitmapLoadTask = getBitmapLoadNativeTask(imageView);

			if (this == bitmapLoadTask) {
				return imageView;
			}

			return null;
		}
	}

	private static class LoadNativeDrawable extends BitmapDrawable {
		private final WeakReference<BitmapLoadNativeTask> bitmapLoadNativeTaskReference;

		public LoadNativeDrawable(Resources res, Bitmap bitmap,
				BitmapLoadNativeTask bitmapLoadTask) {
			super(res, bitmap);
			bitmapLoadNativeTaskReference = new WeakReference<BitmapLoadNativeTask>(
					bitmapLoadTask);
		}

		public BitmapLoadNativeTask getBitmapLoadNativeTask() {
			return bitmapLoadNativeTaskReference.get();
		}
	}
}
