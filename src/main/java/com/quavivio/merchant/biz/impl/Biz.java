/*
 * Base for business objects bound to one Activity and its form bean, with an optional listener
 * that subclasses may notify.
 */
package com.quavivio.merchant.biz.impl;

import android.app.Activity;

import com.quavivio.merchant.activity.bean.ActivityFormBean;
import com.quavivio.merchant.biz.IBiz;

public abstract class Biz implements IBiz {
	protected Activity mActivity;
	protected ActivityFormBean mActivityFormBean;
	protected OnBizListener mlistener;
		
	public Biz(Activity activity, ActivityFormBean activityFormBean) {
		super();
		mActivity = activity;
		mActivityFormBean = activityFormBean;
	}

	/**
	 * After this call the instance holds no Activity and its form bean is destroyed, so it must
	 * not be used again.
	 */
	@Override
	public void destroy() {
		mActivity = null;
		mActivityFormBean.destroy();
	}

	public OnBizListener getOnBizListener() {
		return mlistener;
	}

	public void setOnBizListener(OnBizListener listener) {
		this.mlistener = listener;
	}
}
