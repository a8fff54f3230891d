/*
 * Lets the logged-in merchant edit its name, address, description, phone and type and send the
 * change through a bound ServiceAdapter. Fields are filled from MerchantApp.loginUser, and once
 * the service reports ready the merchant type list is requested (result type 1005) and the type
 * radio group is rebuilt from it. Tapping the address opens ModifyLocationActivity, whose result
 * supplies the address text and coordinates. Submitting checks name and address, shows a progress
 * dialog and sends the modify request; its reply (type 1006) closes the dialog, replaces and saves
 * the login user on success, and finishes the activity either way.
 */
package com.quavivio.merchant.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.bean.MerchantType;
import com.quavivio.merchant.bean.MerchantTypeList;
import com.quavivio.merchant.bean.User;
import com.quavivio.merchant.service.ServiceAdapter;
import com.quavivio.merchant.util.CommonUtil;
import com.quavivio.merchant.util.LatLonUtil;
import com.quavivio.merchant.util.Result;

import java.util.ArrayList;

public class ModifyInfoActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback, OnClickListener {
	private Button backBtn;
	private Button submitBtn;
	private EditText nameEt;
	private TextView addressEt;
	private TextView titleTv;
	private EditText descriptionEt;
	private EditText phoneEt;
	private EditText consumeEt;
	private RadioGroup microblogTypeGroup;
	
	private ServiceAdapter mServiceAdapter;
	/**
	 * Coordinates picked in ModifyLocationActivity; both stay 0.0 until a location is returned,
	 * and the pair 0.0/0.0 is read at submit as no pick.
	 */
	private double lat;
	private double lng;
	
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_modify_info1);
		
		mServiceAdapter = new ServiceAdapter(this, this);
		// Bound here and unbound in onDestroy; the type list is only requested once serviceReady
		// is called back.
		mServiceAdapter.doBindService();
		
		initLayout();
		// Precondition: loginUser, its merchantInfo, and the name, description and phone_num
		// fields must be non-null, since their lengths are read to put each cursor at the end of
		// its text.
		titleTv.setText(MerchantApp.loginUser.merchantInfo.name);
		nameEt.setText(MerchantApp.loginUser.merchantInfo.name);
		nameEt.setSelection(MerchantApp.loginUser.merchantInfo.name.length());
		addressEt.setText(MerchantApp.loginUser.merchantInfo.address);
		descriptionEt.setText(MerchantApp.loginUser.merchantInfo.description);
		descriptionEt.setSelection(MerchantApp.loginUser.merchantInfo.description.length());
		phoneEt.setText(MerchantApp.loginUser.merchantInfo.phone_num);
		phoneEt.setSelection(MerchantApp.loginUser.merchantInfo.phone_num.length());
		// Checks the stored type among the layout's initial buttons; it is checked again after the
		// list from the service replaces them.
		checkType(MerchantApp.loginUser.u_type);
	}

	private void initLayout() {
		microblogTypeGroup = (RadioGroup) this.findViewById(R.id.microblogTypeGroup);
		nameEt = (EditText) this.findViewById(R.id.nameEt);
		addressEt = (TextView) this.findViewById(R.id.addressEt);
		titleTv = (TextView) this.findViewById(R.id.title);
		descriptionEt = (EditText) this.findViewById(R.id.descriptionEt);
		phoneEt = (EditText) this.findViewById(R.id.phoneEt);
		consumeEt = (EditText) this.findViewById(R.id.consumeEt);
		submitBtn = (Button) this.findViewById(R.id.submit_button);
		submitBtn.setOnClickListener(this);
		addressEt.setOnClickListener(this);
		backBtn = (Button) this.findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);
	}

	@Override
	public void serviceReady() {
		mServiceAdapter.merchantTypeList();
	}

	@Override
	public void callback(int messageId, Result result) {
		if (result != null) {
			// arg2 == -1 marks a failed request; only a modify request (1006) has an open progress
			// dialog to dismiss, since submit shows it just before that call.
			if (result.arg2 == -1) {
				if (result.requestType == 1006) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
			} else if (result.requestType == 1005) {
				if (result.obj != null) {
					// Request 1005 rebuilds the type radio buttons from the returned list, keeping the
					// ids getMerchantType and checkType read, and also caches that list app-wide.
					MerchantTypeList merchantTypes = (MerchantTypeList) result.obj;
					ArrayList<MerchantType> merchantTypeList = merchantTypes.merchantTypeList;
					MerchantApp.merchantTypes = merchantTypeList;
					microblogTypeGroup.clearCheck();
					microblogTypeGroup.removeAllViews();
					for (int i = 0; i < merchantTypeList.size(); i++) {
						RadioButton rb = (RadioButton) LayoutInflater.from(this).inflate(R.layout.type_item, null);
						rb.setText(merchantTypeList.get(i).name);
						String type = merchantTypeList.get(i).type;
						// A type outside the three known codes gets View.NO_ID, so checkType
						// cannot select it, and choosing it falls to the default case of
						// getMerchantType, which sends Mres.
						rb.setId("Mres".equals(type) ? R.id.radio0 : "Mhotel".equals(type) ? R.id.radio1
								: "Msce".equals(type) ? R.id.radio2 : View.NO_ID);
						microblogTypeGroup.addView(rb, new LinearLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT, 1.0f));
					}
					checkType(MerchantApp.loginUser.u_type);
				}
			} else if (result.requestType == 1006){
				mProgressDialog.dismiss();
				if (result.obj != null){
					User merchantUser = (User)result.obj;
					if (merchantUser.success){
						 Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
						 User loginUser = MerchantApp.loginUser;
						 // The password is copied from the old login user before the returned user
						 // replaces it and is saved.
						 merchantUser.password = loginUser.password;
						 MerchantApp.loginUser = merchantUser;
						 CommonUtil.saveLastLoginedUser(MerchantApp.loginUser, this);
						 Intent intent = new Intent();
						 intent.putExtra("com.quavivio.merchant.MODIFY_MERCHANT_SUCCESS", true);
						 // Only a successful modify sets RESULT_OK with this flag for the caller
						 // to read.
						 this.setResult(RESULT_OK, intent);
					}else{
						 Toast.makeText(this, "修改信息失败", Toast.LENGTH_SHORT).show();
					}
				}else{
					 Toast.makeText(this, "修改信息失败", Toast.LENGTH_SHORT).show();
				}
				 // Any modify reply, success or failure, ends the screen; a network error above
				 // does not.
				 finish();
			}
		}
	}
	
	/**
	 * Maps the checked radio back to a type code; with nothing checked (-1) or an unlisted type's
	 * button, the default returns Mres.
	 */
	private String getMerchantType(){
		String type = "";
		switch (microblogTypeGroup.getCheckedRadioButtonId()) {
		case R.id.radio0:
			type = "Mres";
			break;

		case R.id.radio1:
			type = "Mhotel";
			break;

		case R.id.radio2:
			type = "Msce";
			break;

		default:
			type = "Mres";
			break;
		}
		return type;
	}
	
	/**
	 * An unknown or null type leaves the group as it is; after the rebuild that means nothing
	 * checked, since the callback clears the check first.
	 */
	private void checkType(String type){
		if ("Mres".equals(type)){
			microblogTypeGroup.check(R.id.radio0);
		}else if ("Mhotel".equals(type)){
			microblogTypeGroup.check(R.id.radio1);
		}else if ("Msce".equals(type)){
			microblogTypeGroup.check(R.id.radio2);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_button) {
			finish();
		} else if(v.getId() == R.id.addressEt){
			Intent intent = new Intent();
			intent.setClass(this, ModifyLocationActivity.class);
			// Request code 1006 is matched in onActivityResult and is separate from the service
			// request type 1006 handled in callback.
			startActivityForResult(intent, 1006);
		} else if (v.getId() == R.id.submit_button) {
			String merchantName = nameEt.getText().toString();
			String merchantAddress = addressEt.getText().toString();
			String merchantPhone = phoneEt.getText().toString();
			String merchantDescription = descriptionEt.getText().toString();
			String merchantType = getMerchantType();
			if (CommonUtil.isEmptyString(merchantName)){
				Toast.makeText(this, "请输入店铺名称", Toast.LENGTH_SHORT).show();
				nameEt.requestFocus();
			}else if (CommonUtil.isEmptyString(merchantAddress)){
				Toast.makeText(this, "请输入店铺地址", Toast.LENGTH_SHORT).show();
				addressEt.requestFocus();
			}else{
				mProgressDialog = ProgressDialog.show(this, "", "提交信息中...", true, true);
				if (mServiceAdapter.isServiceReady()){
					// Prefer the picked location, then the stored one, then the current GPS fix
					if (lat == 0.0 && lng == 0.0){
						if (MerchantApp.loginUser.lat == 0.0 && MerchantApp.loginUser.lng == 0.0){
							if (MerchantApp.currentLocation != null){
								GeoPoint bdp = LatLonUtil.fromWgs84ToBaidu(MerchantApp.currentLocation.getLatitude(),
										MerchantApp.currentLocation.getLongitude());
								mServiceAdapter.merchantModify(merchantType, merchantName, merchantAddress, merchantPhone, merchantDescription,
										bdp.getLongitudeE6() / 1e6, bdp.getLatitudeE6() / 1e6, "BAIDU_MAP", "");
							}else{
								mServiceAdapter.merchantModify(merchantType, merchantName, merchantAddress, merchantPhone, merchantDescription,
										0.0, 0.0, "BAIDU_MAP","");
							}
							
						}else{
							mServiceAdapter.merchantModify(merchantType, merchantName, merchantAddress, merchantPhone, merchantDescription,
									MerchantApp.loginUser.lng, MerchantApp.loginUser.lat, "BAIDU_MAP", "");
						}
					}else{
						mServiceAdapter.merchantModify(merchantType, merchantName, merchantAddress, merchantPhone, merchantDescription,
								lng, lat, "BAIDU_MAP", "");
					}
				}
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a confirmed pick updates the fields; a missing LAT or LNG extra becomes 0, which
		// submit treats as no pick when both are 0.
		if (resultCode == RESULT_OK && requestCode == 1006){
			addressEt.setText(data.getStringExtra("com.quavivio.ephone.MERCHANT_LOCATION"));
			lat = data.getDoubleExtra("com.quavivio.merchant.LAT", 0);
			lng = data.getDoubleExtra("com.quavivio.merchant.LNG", 0);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers a destroy before onCreate assigned the adapter.
		if (mServiceAdapter != null){
			mServiceAdapter.doUnbindService();
		}
	}

}
