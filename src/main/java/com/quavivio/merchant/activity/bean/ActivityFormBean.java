/*
 * Base for per-screen form helpers: the constructor keeps the activity and at once runs the
 * subclass's initLayout, which pulls its widgets through findViewById and a cache of weak
 * references keyed by view id. Subclasses override verify to check input, and destroy releases the
 * activity and the cache when the screen is done.
 */
package com.quavivio.merchant.activity.bean;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;

import java.lang.ref.WeakReference;

public abstract class ActivityFormBean {
	protected Activity activity;

	/**
	 * cache the resources from findViewById for avoiding rebuilding UI
	 */
	protected SparseArray<WeakReference<View>> cacheViews;

	public ActivityFormBean(Activity activity) {
		this.activity = activity;
		cacheViews = new SparseArray<WeakReference<View>>();
		// initLayout runs inside this constructor, before the subclass's constructor body and
		// field initializers, so subclass fields assigned there must be declared without
		// initializers or they would be reset afterwards.
		initLayout();
	}

	public abstract void initLayout();

	/**
	 * clear cache resource
	 */
	public void destroy() {
		// After this, findViewById must not be called, since any lookup that goes to the activity
		// would dereference the null field.
		activity = null;
		cacheViews.clear();
	}

	/**
	 * form validation
	 */
	public boolean verify() {
		// The base form has nothing to check, so it accepts; subclasses override it to show a
		// message and return false.
		return true;
	}

	public boolean isEmptyString(String str) {
		// Only null and "" count as empty; "  " has length 2 and is not empty.
		return null == str || str.length() == 0;
	}

	public View findViewById(int viewid) {
		View v;
		if (cacheViews.indexOfKey(viewid) > 0) {
			v = cacheViews.get(viewid).get();
			// The weak reference was cleared once the view was collected, so the view is looked up
			// again and a new reference replaces the stale one.
			if (null == v) {
				// reget
				v = activity.findViewById(viewid);
				cacheViews.put(viewid, new WeakReference<View>(v));
			}
		} else {
			v = activity.findViewById(viewid);
			// A null result from the activity is cached too, wrapped in a weak reference.
			cacheViews.put(viewid, new WeakReference<View>(v));
		}

		return v;
	}
}
