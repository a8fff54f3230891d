package com.quavivio.merchant.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.quavivio.merchant.adapter.util.IMImageCache;

import java.lang.ref.WeakReference;

/**
 * This class wraps up completing some arbitrary long running work when loading
 * a bitmap to an attachable. It handles things like using a memory and disk
 * cache, running the work in a background thread and setting a placeholder
 * image.
 */
public abstract class ImageWorker {

	private static final String TAG = "ImageWorker";

	protected Context mContext;
	/**
	 * This flag is checked both before fetching and before attaching. Setting it makes tasks
	 * already running drop their result.
	 */
	private boolean mExitTasksEarly = false;
	private Bitmap mLoadingBitmap;

	private IMImageCache mImageCache;

	protected ImageWorker(Context context) {
		mContext = context;
	}

	/**
	 * Abstract method for fetching an image from a URL.
	 */
	public abstract Bitmap fetchBitmap(Object data);

	/**
	 * Load an image specified by the data parameter into an
	 * {@link ImageWorkerAttachable}. A memory and disk cache will be used if an
	 * {@link IMImageCache} has been set using
	 * {@link ImageWorker#setImageCache(IMImageCache)}. If the image is found in
	 * the cache, it is set immediately, otherwise an {@link AsyncTask} will be
	 * created to asynchronously load the bitmap.
	 * 
	 * @param data
	 *            The URL of the image to download.
	 * @param attachable
	 *            The {@link ImageWorkerAttachable} to attach the bitmap to.
	 */
	public void loadImage(Object data, ImageWorkerAttachable attachable) {
		// A null data leaves the attachable untouched.
		if (data != null) {
			Log.d(TAG, "loadImage url:" + data);
			Bitmap bitmap = null;

			if (mImageCache != null) {
				bitmap = getImageCache().getBitmapFromMemCache(
						String.valueOf(data));
				if (bitmap == null) {
					bitmap = getImageCache().getBitmapFromDiskCache(
							String.valueOf(data));
				}
			}

			if (bitmap == null || bitmap.isRecycled()) {// 没有在缓存中找到
				// check if a background thread is running on this object if so,
				// cancel it
				if (cancelPotentialWork(data, attachable)) {
					// The AsyncDrawable must be attached before execute. The task's getAttached
					// only proceeds while the attachable's drawable still points to this task. If
					// the task started first, it could skip the fetch.
					final BitmapWorkerTask task = new BitmapWorkerTask(
							attachable);
					// mLoadingBitmap may be null if no placeholder was set.
					final AsyncDrawable asyncDrawable = new AsyncDrawable(
							mContext.getResources(), mLoadingBitmap, task);
					attachable.setAttachableDrawable(asyncDrawable);
					task.execute(data);
				}
			} else {// 在缓存中找到
				// On a cache hit, processBitmap runs on the calling thread. For downloads it runs
				// on the background thread.
				bitmap = processBitmap(bitmap);
				// Replacing the drawable here also detaches any task still running for this
				// attachable. That task's getAttached then returns null, so its result is never
				// set. Unlike onAttachBitmap, refresh is not called here.
				if (bitmap != null && !bitmap.isRecycled()) {
					attachable.setAttachableDrawable(new BitmapDrawable(
							mContext.getResources(), bitmap));
				}
			}
		}
	}

	/**
	 * Set placeholder bitmap that shows when the the background thread is
	 * running.
	 * 
	 * @param bitmap
	 */
	public void setLoadingImage(Bitmap bitmap) {
		mLoadingBitmap = bitmap;
	}

	/**
	 * Set placeholder bitmap that shows when the the background thread is
	 * running.
	 * 
	 * @param resId
	 */
	public void setLoadingImage(int resId) {
		try {
			// If decoding runs out of memory, the previous placeholder stays in place.
			mLoadingBitmap = BitmapFactory.decodeResource(mContext
					.getResources(), resId);
		} catch (final OutOfMemoryError e) {
			System.gc();
			if (getImageCache() != null) {
				getImageCache().clearCaches();
			}
			e.printStackTrace();
		}
	}

	/**
	 * Adds an {@link IMImageCache} to this {@link ImageWorker} to handle disk and
	 * memory bitmap caching.
	 * 
	 */
	public void setImageCache(IMImageCache cacheCallback) {
		mImageCache = cacheCallback;
	}

	public IMImageCache getImageCache() {
		return mImageCache;
	}

	/**
	 * If set to true, the background tasks will terminate early and not bother
	 * fetching the image. This is useful when pausing background work from
	 * the UI thread.
	 * 
	 * @param exitTasksEarly
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	/**
	 * Subclasses should override this to define any processing work that must
	 * happen to produce the final bitmap.
	 * 
	 * @param data
	 *            The bitmap to process
	 * @return The processed bitmap
	 */
	public abstract Bitmap processBitmap(Bitmap data);

	/**
	 * Called when the processing is complete and the final bitmap should be set
	 * on the attachable.
	 * 
	 * @param attachable
	 * @param bitmap
	 */
	public void onAttachBitmap(ImageWorkerAttachable attachable, Bitmap bitmap) {
		// A null or recycled bitmap leaves the attachable's current drawable unchanged.
		if (bitmap != null && attachable != null) {
			if (bitmap.isRecycled()) {
				return;
			}
			attachable.setAttachableDrawable(new BitmapDrawable(mContext
					.getResources(), bitmap));
			attachable.refresh();
		}
	}

	/**
	 * Cancel any pending work attached to the provided attachable.
	 * 
	 * @param attachable
	 */
	public static void cancelWork(ImageWorkerAttachable attachable) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(attachable);
		if (bitmapWorkerTask != null) {
			bitmapWorkerTask.cancel(true);
		}
	}

	/**
	 * Returns true if the current work has been canceled or if there was no
	 * work in progress on this object.
	 * 
	 * @param data
	 *            The data to load into the {@link AsyncTask}
	 * @param attachable
	 *            The {@link ImageWorkerAttachable} that {@link Bitmap} is
	 *            attached to.
	 * @return True if there was no task running, or the existing task is
	 *         canceled. False if the existing task was already working on the
	 *         same data.
	 */
	public static boolean cancelPotentialWork(Object data,
			ImageWorkerAttachable attachable) {
		// With no task attached, this returns true, so a new load always starts.
		boolean cancel = true;
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(attachable);

		if (bitmapWorkerTask != null) {
			// data is set only once doInBackground runs. A task still queued has null data, so it
			// is cancelled even when it is for the same URL.
			final Object bitmapData = bitmapWorkerTask.data;
			// If bitmapData is not yet set or it differs from the new data
			if (bitmapData == null || !bitmapData.equals(data)) {
				// Cancel previous task
				bitmapWorkerTask.cancel(true);
			} else {
				// The same work is already in progress
				cancel = false;
			}
		}
		return cancel;
	}

	/**
	 * Returns the {@link BitmapWorkerTask} associated with the given
	 * {@link ImageWorkerAttachable}.
	 * 
	 * @param attachable
	 *            The attachable to check for tasks
	 * @return The BitmapWorkerTask associated with the attachable or null if
	 *         there isn't one
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(
			ImageWorkerAttachable attachable) {
		if (attachable != null) {
			final Drawable drawable = attachable.getAttachableDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * The actual AsyncTask that will asynchronously process the image.
	 */
	private class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
		private Object data;
		/**
		 * Held weakly so a pending task does not keep the attachable alive.
		 */
		private final WeakReference<ImageWorkerAttachable> reference;

		public BitmapWorkerTask(ImageWorkerAttachable attachable) {
			reference = new WeakReference<ImageWorkerAttachable>(attachable);
		}

		/**
		 * Background processing.
		 */
		@Override
		protected Bitmap doInBackground(Object... params) {
			Bitmap bitmap = null;
			data = params[0];
			// fetchBitmap receives the string form, not the original object.
			final String dataString = String.valueOf(data);

			// If this task has not been cancelled, the attachable is still
			// bound to this task and the "exit early" flag is not set, then
			// fetch and process the bitmap
			if (!isCancelled() && getAttached() != null
					&& !mExitTasksEarly) {
				// 在服务器上下载
				bitmap = fetchBitmap(dataString);
				// processBitmap is called even when the fetch returned null, so implementations
				// must accept null.
				bitmap = processBitmap(bitmap);
			}

			return bitmap;
		}

		/**
		 * Once the image is processed, associates it to the attachable
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (isCancelled() || mExitTasksEarly) {
				return;
			}

			final ImageWorkerAttachable attachable = getAttached();
			if (bitmap != null && attachable != null) {
				onAttachBitmap(attachable, bitmap);
			}
		}

		/**
		 * Returns the attachable associated with this task as long as the
		 * attachable's task still points to this task as well. Returns null
		 * otherwise.
		 * 
		 * @return
		 */
		private ImageWorkerAttachable getAttached() {
			if (reference == null)
				return null;

			final ImageWorkerAttachable attached = reference
					.get();
			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(attached);
			// The check is by identity. If the attachable has since started another load, its
			// drawable points to the newer task, so this task's result is dropped.
			if (this == bitmapWorkerTask) {
				return attached;
			}

			return null;
		}
	}

	/**
	 * A custom Drawable that will be attached to the attachable while the work
	 * is in progress.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Held weakly so the placeholder drawable does not keep the task alive.
		 */
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}
	
	public static interface ImageWorkerAttachable {
		public void setAttachableDrawable(Drawable drawable);
		public Drawable getAttachableDrawable();
		public void refresh();
	}
	
	public interface IImageWorker {

		public Bitmap processBitmap(Bitmap data);

		public Bitmap fetchBitmap(Object data);
	}

}
