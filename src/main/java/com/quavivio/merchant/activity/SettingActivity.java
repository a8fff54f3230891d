/*
 * Settings screen for the logged-in merchant. It shows the account and app version, a per-user
 * Wi-Fi-only upload switch, logout, help, download links and an update entry, plus a three-tab
 * bottom bar. onCreate binds a ServiceAdapter whose serviceReady callback starts a version check.
 * The answer comes back through callback, which reveals the update row and stores its download
 * url. Service replies are told apart by requestType, and the binding is released in onDestroy.
 */
package com.quavivio.merchant.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.bean.General;
import com.quavivio.merchant.bean.UpdateInfo;
import com.quavivio.merchant.service.ServiceAdapter;
import com.quavivio.merchant.service.UploadService;
import com.quavivio.merchant.util.CommonUtil;
import com.quavivio.merchant.util.Result;
import com.quavivio.merchant.util.SettingUtil;

public class SettingActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback, View.OnClickListener {
	private TextView accountTv;
	private TextView modifyPwdTv; 
	private TextView helpTv;
	private TextView downloadTv;
	private TextView commentTv;
	private TextView versionTv;
	private TextView new_updateTv;
	private CheckBox wifiBox;
	private TextView logoutBtn;
	private Dialog passwordDialog;
	private SettingUtil setting;
	/**
	 * Download link from the latest update check, filled in only when a newer version was
	 * reported, which is also when the update row becomes visible.
	 */
	private String url;
	private LinearLayout leftBtn;
	private LinearLayout centerBtn;
	private LinearLayout rightBtn;
	private ImageView leftIv;
	private ImageView centerIv;
	private ImageView rightIv;
	private ServiceAdapter mServiceAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);
		
		mServiceAdapter = new ServiceAdapter(this, this);
		// The version check starts from serviceReady once the binding is made, not here.
		mServiceAdapter.doBindService();
		
		initLayout();
		accountTv.setText(MerchantApp.loginUser.account);
		versionTv.setText(CommonUtil.getAppVersionName(this));
		// Settings are stored per user id, so the Wi-Fi box reflects this user's saved choice.
		setting = new SettingUtil(this, MerchantApp.loginUser.id);
		wifiBox.setChecked(setting.isWifiOnly());
	}
	
	private void initLayout(){
		accountTv = (TextView) findViewById(R.id.accountTv);
		modifyPwdTv = (TextView) findViewById(R.id.modifyPwdTv);
		helpTv = (TextView) findViewById(R.id.helpTv);
		downloadTv = (TextView) findViewById(R.id.downloadTv);
		versionTv = (TextView) findViewById(R.id.versionTv);
		new_updateTv = (TextView) findViewById(R.id.new_updateTv);
		logoutBtn = (TextView) findViewById(R.id.logoutBtn); 
		leftBtn = (LinearLayout) findViewById(R.id.left_button);
		centerBtn = (LinearLayout) findViewById(R.id.center_button);
		rightBtn = (LinearLayout) findViewById(R.id.right_button);
		leftIv = (ImageView) findViewById(R.id.leftIv);
		centerIv = (ImageView) findViewById(R.id.centerIv);
		rightIv = (ImageView) findViewById(R.id.rightIv);
		wifiBox = (CheckBox) findViewById(R.id.wifi_switch);
		// This screen is the right tab, so its own tab button is disabled.
		rightBtn.setEnabled(false);
		
		wifiBox.setOnClickListener(this);
		leftBtn.setOnClickListener(this);
		centerBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		modifyPwdTv.setOnClickListener(this);
		new_updateTv.setOnClickListener(this);
		helpTv.setOnClickListener(this);
		downloadTv.setOnClickListener(this);
		logoutBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.left_button:
			// Each tab case first resets all three tabs to their normal artwork, then marks the
			// tapped one as pressed.
			reset();
			leftBtn.setBackgroundResource(R.drawable.square_pressed);
			leftIv.setImageResource(R.drawable.square_icon_pressed);
			// Leaving through the left tab simply finishes this screen.
			finish();
			break;
		case R.id.center_button:
			reset();
			centerBtn.setBackgroundResource(R.drawable.my_store_pressed);
			centerIv.setBackgroundResource(R.drawable.my_store_icon_pressed);
			// Without a logged-in user the login screen opens and settings stay on the back stack;
			// otherwise the store screen replaces this one.
			if (MerchantApp.loginUser == null) {
				startActivity(new Intent(this, LoginActivity.class));
			} else {
				startActivity(new Intent(this, MerchantInfoActivity1.class));
				finish();
			}
			break;
		case R.id.right_button:
			reset();
			rightBtn.setBackgroundResource(R.drawable.setting_pressed);
			rightIv.setBackgroundResource(R.drawable.setting_icon_pressed);
			break;
		case R.id.wifi_switch:
			// The choice is saved for this user and also passed to UploadService's static setting.
			setting.setWifiOnly(wifiBox.isChecked());
			UploadService.setUploadWifiOnly(wifiBox.isChecked());
			break;
		case R.id.logoutBtn:
			// Logout clears the saved last user and the in-memory login, then returns RESULT_OK so
			// the caller can react.
			CommonUtil.deleteLastLoginedUser(this);
			MerchantApp.loginUser = null;
			setResult(Activity.RESULT_OK);
			finish();
			break;
		case R.id.modifyPwdTv:
			startActivity(new Intent(this, ModifyPasswordActivity.class));
			break;
		case R.id.new_updateTv:
			// url is set only after an update check has found a newer version.
			mServiceAdapter.downloadNewVersion(url);
			break;
		case R.id.downloadTv:
			try{
				// First tries the direct package link, then falls back to a download page, and
				// shows a toast if no app can open either.
				Uri uri = Uri.parse("http://download.vendor.example/android/app.apk");
				Intent it = new Intent(Intent.ACTION_VIEW,uri);
				startActivity(it);
			}catch (ActivityNotFoundException e) {
				try{
					Uri uri = Uri.parse("http://www.vendor.example/download.jsp");
					Intent it = new Intent(Intent.ACTION_VIEW,uri);
					startActivity(it);
				}catch (ActivityNotFoundException e2) {
					Toast.makeText(this, "未找到可打开链接的应用", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
	}
	
	private void reset(){
		leftBtn.setBackgroundResource(R.drawable.square_normal);
		centerBtn.setBackgroundResource(R.drawable.my_store_normal);
		rightBtn.setBackgroundResource(R.drawable.setting_normal);
		leftIv.setImageResource(R.drawable.square_icon_normal);
		centerIv.setBackgroundResource(R.drawable.my_store_icon_normal);
		rightIv.setBackgroundResource(R.drawable.setting_icon_normal);
	}

	@Override
	public void serviceReady() {
		// The version check waits until the service is bound.
		mServiceAdapter.checkNewVersionUpdates();
	}

	@Override
	public void callback(int messageId, Result result) {
		if(result != null){
			// An arg2 of -1 marks a network failure for any request type and shows a retry toast
			// before the type is examined.
			if(result.arg2 == -1){
				Toast.makeText(this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
			}else if(result.requestType == 1011){
				passwordDialog.dismiss();
				if(result.obj != null){
					General general = (General) result.obj;
					if(general.success){
						Toast.makeText(this, "密码修改成功", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(this, general.msg, Toast.LENGTH_SHORT).show();
					}
				}else{
					Toast.makeText(this, "密码修改失败", Toast.LENGTH_SHORT).show();
				}
			}else if(result.requestType == 1012){
				if(result.obj != null){
					UpdateInfo updateInfo = (UpdateInfo) result.obj;
					try {
						// Shows the update row only when compareVersions ranks the server's latest
						// version above the installed versionName; a missing version or a null
						// result leaves the row hidden.
						if(updateInfo.latest_version != null && CommonUtil.compareVersions(updateInfo.latest_version, getPackageManager().getPackageInfo(getPackageName(), 0).versionName)>0){
							url = updateInfo.download_url;
							new_updateTv.setVisibility(View.VISIBLE);
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Builds a full-screen dialog whose OK button checks the fields in order and stops at the
	 * first failure with a toast.
	 */
	private void changePassword() {
		passwordDialog = new Dialog(this, R.style.SettingDialog);
		passwordDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		passwordDialog.setContentView(R.layout.change_pwd_dialog);

		passwordDialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText oldPwdEt = (EditText) passwordDialog.findViewById(R.id.old_pwd);
				EditText newPwdEt1 = (EditText) passwordDialog.findViewById(R.id.new_pwd);
				EditText newPwdEt2 = (EditText) passwordDialog.findViewById(R.id.new_pwd2);
				String oldpwd = oldPwdEt.getText().toString();
				String newpwd1 = newPwdEt1.getText().toString();
				String newpwd2 = newPwdEt2.getText().toString();

				if (CommonUtil.isEmptyString(oldpwd)) {
					Toast.makeText(SettingActivity.this, "请输入原密码", Toast.LENGTH_SHORT)
							.show();
				} else if (CommonUtil.isEmptyString(newpwd1)
						|| newpwd1.length() < 6) {
					Toast.makeText(SettingActivity.this, "请输入6-12位新密码",
							Toast.LENGTH_SHORT).show();
				} else if (CommonUtil.isEmptyString(newpwd2)) {
					Toast.makeText(SettingActivity.this, "请确认新密码", Toast.LENGTH_SHORT)
							.show();
				} else if (!newpwd1.equals(newpwd2)) {
					Toast.makeText(SettingActivity.this, "两次输入的密码不一致",
							Toast.LENGTH_SHORT).show();
				} else {
					// Both copies of the new password are sent, and the reply is handled in
					// callback as request type 1011.
					mServiceAdapter.modifyPassword(MerchantApp.loginUser.id, oldpwd, newpwd1, newpwd2);
				}
			}
		});
		passwordDialog.show();
	}
	
	@Override
	protected void onDestroy() {
		// Unbinding happens before the superclass teardown, and only if the adapter was created.
		if(mServiceAdapter != null)
			mServiceAdapter.doUnbindService();
		super.onDestroy();
	}
}
