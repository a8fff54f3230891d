/*
 * Handles merchant registration. The constructor fills the merchant-type spinner from bundled
 * resources and binds a ServiceAdapter. Once the service is ready, the server type list is
 * requested, and a successful reply replaces the spinner items and the parallel typeValues array.
 * service verifies the form, then sends the username, the password and the selected type value. On
 * success, Wi-Fi-only uploads are turned on for the new user id, and a dialog's button finishes
 * the activity with the username and password as its result.
 */
package com.quavivio.merchant.biz.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.activity.bean.ActivityFormBean;
import com.quavivio.merchant.activity.bean.RegisterActivityFormBean;
import com.quavivio.merchant.bean.MerchantType;
import com.quavivio.merchant.bean.MerchantTypeList;
import com.quavivio.merchant.parse.RegisterJSONResponse;
import com.quavivio.merchant.service.ServiceAdapter;
import com.quavivio.merchant.util.Result;
import com.quavivio.merchant.util.SettingUtil;

import java.util.List;

public class RegisterBiz extends Biz implements ServiceAdapter.ServiceAdapterCallback {

	private ServiceAdapter mServiceAdapter;
	private ProgressDialog dialog;
	/**
	 * Parallel to the spinner items: entry i is the value sent for the item at position i, so both
	 * must be replaced together.
	 */
	private String[] typeValues;
	private List<MerchantType> list;

	public RegisterBiz(Activity activity, ActivityFormBean activityFormBean) {
		super(activity, activityFormBean);
		mServiceAdapter = new ServiceAdapter(activity, this);
		// The spinner is filled from resources before binding, so a type can be chosen even if the
		// server list never arrives.
		initMerchantType((RegisterActivityFormBean) activityFormBean);
		mServiceAdapter.doBindService();
	}

	@Override
	public void service(Object... param) {
		if (mActivityFormBean.verify()) {
			register();
		}
	}

	@Override
	public void destroy() {
		mServiceAdapter.doUnbindService();
		mServiceAdapter = null;
		super.destroy();
	}

	private void register() {
		RegisterActivityFormBean formbean = (RegisterActivityFormBean) mActivityFormBean;
		mServiceAdapter.register(formbean.getUsernameField().getText().toString(), formbean.getPasswordField().getText()
				.toString(), typeValues[formbean.getMerchantType().getSelectedItemPosition()]);
		dialog = ProgressDialog.show(mActivity, "", "正在注册. 请稍候...", true);
		dialog.setCancelable(true);
		dialog.show();
	}

	@Override
	public void serviceReady() {
		// The type list is requested from here, once the adapter reports that the service is
		// ready.
		mServiceAdapter.merchantTypeList();
	}

	@Override
	public void callback(int what, Result result) {
		try {
			if (result != null) {
				if (result.arg2 == -1) {
					Toast.makeText(mActivity, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
					// dialog is still null if no register request has been sent yet, for example
					// when the type-list request fails.
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				// register request
				} else if (result.requestType == 1008) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
					RegisterActivityFormBean formbean = (RegisterActivityFormBean) mActivityFormBean;
					if (result.obj != null) {
						RegisterJSONResponse resp = (RegisterJSONResponse) result.obj;
						if (resp.isSuccess()) {
							Toast.makeText(mActivity, "注册成功！", Toast.LENGTH_SHORT).show();

							// Wi-Fi-only is stored under the new user's id, so it becomes that
							// user's starting setting.
							SettingUtil setting = new SettingUtil(mActivity, resp.userID);
							setting.setWifiOnly(true);

							new AlertDialog.Builder(mActivity).setTitle("欢迎加入酷米客!")
									.setMessage(
											String.format("账号：%1$s\n米号：%2$s\n密码：%3$s", formbean.getUsernameField().getText().toString(),
													resp.userID, formbean.getPasswordField().getText().toString().toString()))
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent data = new Intent();
											data.putExtra("com.quavivio.merchant.USERNAME", formbean.getUsernameField().getText().toString());
											data.putExtra("com.quavivio.merchant.PASSWORD", formbean.getPasswordField().getText().toString());
											// The result carries the username and password back to
											// the activity that started registration.
											mActivity.setResult(Activity.RESULT_OK, data);
											mActivity.finish();
										}
									}).create().show();
						} else {
							Toast.makeText(mActivity, "注册失败！" + resp.getMsg(), Toast.LENGTH_SHORT).show();
						}
					}
				// merchant type request
				} else if (result.requestType == 1005) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					if (result.obj != null) {
						MerchantTypeList typeList = (MerchantTypeList) result.obj;
						RegisterActivityFormBean formbean = (RegisterActivityFormBean) mActivityFormBean;
						if (typeList.success) {
							list = typeList.merchantTypeList;
							MerchantApp.merchantTypes = list;
							if (list != null) {
								String[] items = new String[list.size()];
								typeValues = new String[list.size()];
								// Names become the spinner labels and types become the values
								// sent. With an empty list, both arrays are empty and the spinner
								// has no items.
								for (int i = 0, size = list.size(); i < size; i++) {
									items[i] = list.get(i).name;
									typeValues[i] = list.get(i).type;
								}

								ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(mActivity, R.layout.spanner_item,
										items);
								adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
								formbean.getMerchantType().setAdapter(adapter);
								formbean.getMerchantType().setSelection(0);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Exceptions are printed and swallowed, leaving the form as it was.
			e.printStackTrace();
		}
	}

	private void initMerchantType(RegisterActivityFormBean formbean) {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(mActivity, R.array.merchant_types,
				R.layout.spanner_item);
		typeValues = mActivity.getResources().getStringArray(R.array.merchant_type_values);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		formbean.getMerchantType().setAdapter(adapter);
		formbean.getMerchantType().setSelection(0);
	}
}
