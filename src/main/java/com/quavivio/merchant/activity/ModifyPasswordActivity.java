/*
 * Changes the logged-in merchant's password through a bound ServiceAdapter. Input is validated
 * locally before a request is sent with a progress dialog showing. The adapter's callback
 * dismisses the dialog, reports the outcome and closes the screen for the password request. The
 * service is bound in onCreate and unbound in onDestroy.
 */
package com.quavivio.merchant.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.bean.General;
import com.quavivio.merchant.service.ServiceAdapter;
import com.quavivio.merchant.util.CommonUtil;
import com.quavivio.merchant.util.Result;

/**
 * 修改密码
 */
public class ModifyPasswordActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback,
		View.OnClickListener {
	private ServiceAdapter mServiceAdapter;
	private Button backBtn, modifyBtn;
	private ProgressDialog mProgressDialog;

	private EditText oldPwdEt;
	private EditText newPwdEt1;
	private EditText newPwdEt2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		addBtnEvent();
	}

	private void addBtnEvent() {
		mServiceAdapter = new ServiceAdapter(this, this);
		backBtn = (Button) findViewById(R.id.backBtn);
		modifyBtn = (Button) findViewById(R.id.modifyBtn);

		backBtn.setOnClickListener(this);
		modifyBtn.setOnClickListener(this);

		oldPwdEt = (EditText) findViewById(R.id.old_pwd);
		newPwdEt1 = (EditText) findViewById(R.id.new_pwd);
		newPwdEt2 = (EditText) findViewById(R.id.new_pwd2);

		// Binding starts here, and onDestroy unbinds it.
		mServiceAdapter.doBindService();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.backBtn) {
			finish();
		} else if (id == R.id.modifyBtn) {
			String oldpwd = oldPwdEt.getText().toString();
			String newpwd1 = newPwdEt1.getText().toString();
			String newpwd2 = newPwdEt2.getText().toString();

			// Checks run in order, and only the first failing one is reported. The new password
			// needs at least 6 characters, so "12345" is rejected.
			if (CommonUtil.isEmptyString(oldpwd)) {
				Toast.makeText(ModifyPasswordActivity.this, "请输入原密码", Toast.LENGTH_SHORT).show();
			} else if (CommonUtil.isEmptyString(newpwd1) || newpwd1.length() < 6) {
				Toast.makeText(ModifyPasswordActivity.this, "请输入6-12位新密码", Toast.LENGTH_SHORT).show();
			} else if (CommonUtil.isEmptyString(newpwd2)) {
				Toast.makeText(ModifyPasswordActivity.this, "请确认新密码", Toast.LENGTH_SHORT).show();
			} else if (!newpwd1.equals(newpwd2)) {
				Toast.makeText(ModifyPasswordActivity.this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
			} else {
				// The dialog is cancelable; callback dismisses it if it is still showing.
				mProgressDialog = ProgressDialog.show(this, "", "正在修改密码...", true, true);
				mServiceAdapter.modifyPassword(MerchantApp.loginUser.id, oldpwd, newpwd1, newpwd2);
			}
		}
	}

	@Override
	public void serviceReady() {

	}

	@Override
	public void callback(int messageId, Result result) {
		// The dialog is dismissed before the result is inspected, so it closes even for network
		// errors.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (result != null) {
			// arg2 of -1 marks a network failure and is checked before the request type; the
			// screen stays open for a retry.
			if (result.arg2 == -1) {// 网络异常
				Toast.makeText(this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
			} else if (result.requestType == 1011) {
				if (result.obj != null) {
					General general = (General) result.obj;
					if (general.success) {
						Toast.makeText(this, "密码修改成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, general.msg, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, "密码修改失败", Toast.LENGTH_SHORT).show();
				}
				// The screen closes whether the change succeeded, was refused with a server
				// message, or returned no object.
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}
		super.onDestroy();
	}
}
