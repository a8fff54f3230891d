/*
 * Shows the update prompt as a dialog over this activity, filling its labels from the UpdateInfo
 * passed under the "resp" extra. The activity binds to the service through ServiceAdapter in
 * onCreate and unbinds in onDestroy. The upgrade button hands the download URL to that service.
 * The other button and cancelling finish the activity, as a successful upgrade does, with no
 * transition animation.
 */
package com.quavivio.merchant.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quavivio.merchant.R;
import com.quavivio.merchant.bean.UpdateInfo;
import com.quavivio.merchant.service.ServiceAdapter;
import com.quavivio.merchant.util.Result;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdateActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback
{
	private TextView versionTv;
	private TextView timeTv;
	private TextView descriptionTv;
	private ServiceAdapter mServiceAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);	
		
		// This activity is passed as both context and callback, but serviceReady and callback do
		// nothing here, so readiness is only checked when upgrade is pressed.
		mServiceAdapter = new ServiceAdapter(this, this);
		mServiceAdapter.doBindService();
		
		// Can be null; the labels then keep their layout text and the upgrade button downloads nothing.
		final UpdateInfo updateInfo = (UpdateInfo) getIntent().getSerializableExtra("resp");
		View view = getLayoutInflater().inflate(R.layout.activity_update, null);
		versionTv = (TextView)view.findViewById(R.id.versionTv);
		timeTv = (TextView)view.findViewById(R.id.timeTv);
		descriptionTv = (TextView)view.findViewById(R.id.descriptionTv);
		
		if (updateInfo != null)
		{
			versionTv.setText("名称：商家工具 " + updateInfo.latest_version);
			// latest_time is read as epoch milliseconds and shown as year, month and day in the
			// default time zone.
			timeTv.setText("更新时间："+ new SimpleDateFormat("yyyy年MM月dd日").format(new Date(updateInfo.latest_time)));
			descriptionTv.setText("版本描述："+updateInfo.description);
		}
		
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle("发现新版本，是否要升级？")
		.setView(view)
		.setPositiveButton("升级", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// 升级,先下载
				if (mServiceAdapter.isServiceReady())
				{
					dialog.dismiss();
					if (updateInfo != null)
					{
						mServiceAdapter.downloadNewVersion(updateInfo.download_url);
					}
					finish();
					// Passing 0 for both animations closes the activity with no transition,
					// matching the cancel paths below.
					overridePendingTransition(0, 0);
				}
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() 
		{	
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				//取消
				dialog.dismiss();
				finish();
				overridePendingTransition(0, 0);
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				//取消
				dialog.dismiss();
				finish();
				overridePendingTransition(0, 0);
			}
		}).create();
		dialog.show();
	}

	@Override
	public void serviceReady() 
	{
	}

	@Override
	public void callback(int messageId, Result result) 
	{
	}

	@Override
	protected void onDestroy() 
	{
		if (mServiceAdapter != null)
		{
			mServiceAdapter.doUnbindService();
		}
		super.onDestroy();
	}
}
