/*
 * Drives login from the login screen, either with the account and password in the form or with an
 * access token. service picks the path and sends the request through a ServiceAdapter bound in the
 * constructor, then shows a cancelable progress dialog. The adapter later answers through
 * callback. On success the user becomes MerchantApp.loginUser, upload settings are loaded for that
 * user id, the user is saved as last logged in, a next screen may be started, and the activity
 * finishes.
 */
package com.quavivio.merchant.biz.impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.Toast;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.activity.MerchantClaimActivity;
import com.quavivio.merchant.activity.MerchantInfoActivity1;
import com.quavivio.merchant.activity.SettingActivity;
import com.quavivio.merchant.activity.bean.LoginActivityFormBean;
import com.quavivio.merchant.bean.AccessToken;
import com.quavivio.merchant.bean.User;
import com.quavivio.merchant.parse.LoginJSONResponse;
import com.quavivio.merchant.service.ServiceAdapter;
import com.quavivio.merchant.service.UploadService;
import com.quavivio.merchant.util.CommonUtil;
import com.quavivio.merchant.util.Result;
import com.quavivio.merchant.util.SettingUtil;

public class LoginBiz extends Biz implements ServiceAdapter.ServiceAdapterCallback {

	private ProgressDialog dialog;
	private ServiceAdapter mServiceAdapter;
	/**
	 * Set from param[0] on each form login. When true, a successful form login opens
	 * MerchantClaimActivity instead of the screen named by the ENTRANCE extra.
	 */
	private boolean isAutoLogin = false;//if need go to claim activity after login

	public LoginBiz(Activity loginActivity, LoginActivityFormBean loginActivityFormBean) {
		super(loginActivity, loginActivityFormBean);
		mServiceAdapter = new ServiceAdapter(mActivity, this);
		mServiceAdapter.doBindService();
	}

	private void login() {
		LoginActivityFormBean formBean = (LoginActivityFormBean) mActivityFormBean;
		mServiceAdapter.login(formBean.getUsernameField().getText().toString(), formBean.getPasswordField().getText()
				.toString());
		dialog = ProgressDialog.show(mActivity, "", "正在登录. 请稍候...", true);
		dialog.setCancelable(true);
		dialog.show();
	}

	private void weiboLogin(AccessToken at, String checkedMT) {
		dialog = ProgressDialog.show(mActivity, "", "正在登录. 请稍候...", true);
		dialog.setCancelable(true);
		dialog.show();
		// checkedMT chooses the identifier sent with the token: "S" sends at.uid and "Q" sends
		// at.openId. Any other value sends no request.
		if (checkedMT.equals("S") == true) {
			mServiceAdapter.weiboLogin("Android", at.accessToken, "S", at.uid, "", at.expiresIn);
		} else if (checkedMT.equals("Q") == true) {
			mServiceAdapter.weiboLogin("Android", at.accessToken, "Q", at.openId, "", at.expiresIn);
		}

	}

	@Override
	public void serviceReady() {
	}

	@Override
	public void callback(int what, Result result) {
		if (result != null) {
			try {
				// An arg2 of -1 counts as a network failure: a retry toast is shown, the dialog is
				// closed, and neither login branch runs.
				if (result.arg2 == -1) {
					Toast.makeText(mActivity, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				} else {
					// account login
					if (result.requestType == 1009) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}

						if (result.obj != null) {
							LoginJSONResponse resp = (LoginJSONResponse) result.obj;
							if (resp.isSuccess()) {
								Toast.makeText(mActivity, "登录成功！", Toast.LENGTH_SHORT).show();
								MerchantApp.loginUser = resp.user;
								UploadService.setUploadWifiOnly(new SettingUtil(mActivity, resp.user.id).isWifiOnly());
								LoginActivityFormBean formBean = (LoginActivityFormBean) mActivityFormBean;
								// The password typed in the form is copied onto the stored user
								// before it is saved as the last logged-in user, so the saved
								// record includes it.
								MerchantApp.loginUser.password = formBean.getPasswordField().getText().toString();
								CommonUtil.saveLastLoginedUser(resp.user, mActivity);
								if (isAutoLogin) {
									mActivity.startActivity(new Intent(mActivity, MerchantClaimActivity.class));
								} else {
									// ENTRANCE is compared with simple class names. For example,
									// "SettingActivity" starts SettingActivity before this
									// activity finishes, while any other value or no extra just
									// finishes.
									String entrance = mActivity.getIntent().getStringExtra("ENTRANCE");
									if (MerchantInfoActivity1.class.getSimpleName().equals(entrance)) {
										mActivity.startActivity(new Intent(mActivity, MerchantInfoActivity1.class));
									} else if (SettingActivity.class.getSimpleName().equals(entrance)) {
										mActivity.startActivity(new Intent(mActivity, SettingActivity.class));
									}
								}
								mActivity.finish();
							} else {
								Toast.makeText(mActivity, "登录失败！" + resp.getMsg(), Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(mActivity, "登录失败！", Toast.LENGTH_SHORT).show();
						}

					// weibo login
					} else if (result.requestType == 1017) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						if (result.obj != null) {
							User bUser = (User) result.obj;
							if (bUser.success) {
								Toast.makeText(mActivity, "登录成功！", Toast.LENGTH_SHORT).show();
								MerchantApp.loginUser = bUser;
								UploadService.setUploadWifiOnly(new SettingUtil(mActivity, bUser.id).isWifiOnly());
								CommonUtil.saveLastLoginedUser(bUser, mActivity); // 记住最后一次成功登录的用户信息
								// When new_user is 1 the claim screen is opened before finishing.
								// Other values only finish.
								if (bUser.new_user == 1) {
									mActivity.startActivity(new Intent(mActivity, MerchantClaimActivity.class));
								}
								mActivity.finish();
							} else {
								Toast.makeText(mActivity, "登录失败！", Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(mActivity, "登录失败！", Toast.LENGTH_SHORT).show();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void destroy() {
		mServiceAdapter.doUnbindService();
		mServiceAdapter = null;
		super.destroy();
	}

	@Override
	public void service(Object... param) {
		// param[1] chooses the path. A value of 0 means token login, with param[2] as the
		// AccessToken and param[3] as the type tag. Any other integer means form login, which runs
		// only if the form verifies.
		int type = (Integer) param[1];
		if (type == 0) {
			weiboLogin((AccessToken) param[2], (String) param[3]);
		} else {
			if (mActivityFormBean.verify()) {
				try {
					// A missing, null or non-Boolean param[0] throws here and is caught, so
					// isAutoLogin falls back to false.
					isAutoLogin = (Boolean) param[0];
				} catch (Exception e) {
					e.printStackTrace();
					isAutoLogin = false;
				}
				login();
			}
		}
	}
}
