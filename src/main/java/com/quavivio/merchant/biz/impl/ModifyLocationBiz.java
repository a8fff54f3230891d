/*
 * Submits a new map position for the merchant. service shows a cancelable progress dialog and
 * sends the coordinates through a ServiceAdapter bound at construction. When callback receives a
 * successful response, the logged-in user's lat and lng are updated and saved. The activity then
 * finishes with RESULT_OK and an Intent carrying the coordinates, the search bar text and a type
 * value of 1.
 */
package com.quavivio.merchant.biz.impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Toast;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.activity.bean.ActivityFormBean;
import com.quavivio.merchant.activity.bean.ModifyLocationActivityFormBean;
import com.quavivio.merchant.parse.JSONResponse;
import com.quavivio.merchant.service.ServiceAdapter;
import com.quavivio.merchant.util.CommonUtil;
import com.quavivio.merchant.util.Result;

/**
 * 修改商家位置
 */
public class ModifyLocationBiz extends Biz implements ServiceAdapter.ServiceAdapterCallback {

	private ProgressDialog dialog;
	private ServiceAdapter mServiceAdapter;
	/**
	 * These hold the submitted values until the response arrives, so the user is updated with what
	 * was sent, not with anything read from the reply.
	 */
	private double lng;
	private double lat;

	public ModifyLocationBiz(Activity activity, ActivityFormBean activityFormBean) {
		super(activity, activityFormBean);
		mServiceAdapter = new ServiceAdapter(mActivity, this);
		mServiceAdapter.doBindService();
	}

	@Override
	public void service(Object... param) {
		dialog = ProgressDialog.show(mActivity, "", "正在提交...", true);
		dialog.setCancelable(true);
		// param[0] must be the longitude and param[1] the latitude, both as Double. The request
		// carries a fixed map-type tag alongside them.
		lng = (Double) param[0];
		lat = (Double) param[1];
		mServiceAdapter.modifyMerchantGEO(lng, lat, "BAIDU_MAP");
	}

	@Override
	public void destroy() {
		mServiceAdapter.doUnbindService();
		mServiceAdapter = null;
		super.destroy();
	}

	@Override
	public void serviceReady() {

	}

	@Override
	public void callback(int what, Result result) {
		if (result != null) {
			try {
				// A network failure only shows a toast and closes the dialog. The fields and the
				// activity stay as they were, so the user can submit again.
				if (result.arg2 == -1) {
					Toast.makeText(mActivity, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				// modify location request
				} else if (result.requestType == 1010) {
					dialog.dismiss();
					if (result.obj != null) {
						JSONResponse resp = (JSONResponse) result.obj;
						if (resp.isSuccess()) {
							Toast.makeText(mActivity, "修改成功！", Toast.LENGTH_SHORT).show();
							MerchantApp.loginUser.lat = lat;
							MerchantApp.loginUser.lng = lng;
							Intent data = new Intent();
							data.putExtra("com.quavivio.merchant.LNG", lng);
							data.putExtra("com.quavivio.merchant.LAT", lat);
							data.putExtra("com.quavivio.merchant.MODIFY_MERCHANT_INFO_CONTENT",
									((ModifyLocationActivityFormBean) mActivityFormBean).getSearchBar().getInputEditText().getText()
											.toString());
							data.putExtra("com.quavivio.merchant.MODIFY_MERCHANT_INFO_TYPE", 1);
							mActivity.setResult(Activity.RESULT_OK, data);
							// Saving after lat and lng are set keeps the stored last-login record
							// in step with the new position.
							CommonUtil.saveLastLoginedUser(MerchantApp.loginUser, mActivity); // 记住最后一次成功登录的用户信息
							mActivity.finish();
						} else {
							Toast.makeText(mActivity, "修改失败！" + resp.getMsg(), Toast.LENGTH_SHORT).show();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
