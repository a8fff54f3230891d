/*
 * Acts as a screenless dispatcher. When the CloseAll extra is set, it stops the upload service and
 * the ServiceAdapter's service, finishes, and kills the app process. Otherwise it launches
 * WelcomeActivity. No layout is ever set.
 */
package com.quavivio.merchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.Window;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.service.ServiceAdapter;
import com.quavivio.merchant.service.UploadService;

public class NothingActivity extends ExActivity {
	private ServiceAdapter mServiceAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Built with a null callback, because this screen uses the adapter only to stop its
		// service.
		mServiceAdapter = new ServiceAdapter(this, null);
		
		if(getIntent().getBooleanExtra("CloseAll", false)){
			//stop all service
			Intent uploadService = new Intent(this, UploadService.class);
			stopService(uploadService);
			mServiceAdapter.stopService();
			//close app
			finish();
			Process.killProcess(Process.myPid());
		}else{
			Intent intent = new Intent(this, WelcomeActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs the application's terminate hook only on the close-all path.
		if(getIntent().getBooleanExtra("CloseAll", false)){
			MerchantApp.mApp.onTerminate();
		}
	}
}
