/*
 * Lets the user add a description to a just-taken photo and queue it for upload. onCreate reads
 * the photo path, capture time and coordinates from the extras, and an AsyncTask decodes a
 * screen-width preview into previewBitmap, which onDestroy recycles. Pressing send writes a
 * processed copy of the photo. It stores an UploadImage record through UploadImageDatabaseImpl,
 * hands the same record to UploadService and returns the new path, time and description to the
 * caller as the result.
 */
package com.quavivio.merchant.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.adapter.util.IMImageDownloader;
import com.quavivio.merchant.bean.UploadImage;
import com.quavivio.merchant.db.UploadImageDatabaseImpl;
import com.quavivio.merchant.service.UploadService;
import com.quavivio.merchant.util.UiCommon;

import java.io.File;
import java.util.Date;

public class UploadImageActivity extends ExFragmentActivity implements View.OnClickListener
{	
	private UploadImageDatabaseImpl uploadImageDatabaseImpl;
	private Button backBtn;
	private IMImageDownloader imageDownloader;
	private ImageView userIv;
	private ImageView previewIv;
	private Bitmap previewBitmap;
	private Button sendBtn;
	private String srcMediaFilePath = "";
	private long captureTime;
	private EditText descriptionEt;
	private double longitude;
	private double latitude;
	private ProgressDialog mProgressDialog; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_image);
		addBtnEvent();

		//获取照片路径、时间、经纬度
		Intent intent = getIntent();
		Bundle b = intent.getExtras();  
		// Without extras the fields keep their defaults, no preview is built, and send saves
		// nothing because captureTime stays 0.
		if(b != null) 
		{  
			srcMediaFilePath = b.getString("com.quavivio.merchant.TAKE_PHOTO_PATH");
			captureTime = b.getLong("com.quavivio.merchant.TAKE_PHOTO_TIME");
			longitude = b.getDouble("com.quavivio.merchant.TAKE_PHOTO_LONGITUDE");
			latitude = b.getDouble("com.quavivio.merchant.TAKE_PHOTO_LATITUDE");
			
			//生成预览图片
			new InitUploadImageTask().execute((Void)null);
		}  
	}
	
	private void addBtnEvent()
	{
		uploadImageDatabaseImpl = new UploadImageDatabaseImpl(this);
		backBtn = (Button)findViewById(R.id.backBtn);
		sendBtn = (Button)findViewById(R.id.sendBtn);
		userIv = (ImageView)findViewById(R.id.userIv);
		descriptionEt = (EditText)findViewById(R.id.descriptionEt);
		previewIv = (ImageView)findViewById(R.id.previewIv);
		
		backBtn.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
		
		imageDownloader = new IMImageDownloader(0);
		// Requires MerchantApp.loginUser to be set, since its uHead value prefixes the image
		// address.
		imageDownloader.loadImage(MerchantApp.loginUser.uHead + "_80x80.jpg", userIv);
		
		descriptionEt.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)
		{
			// The override does not call LengthFilter's own filter, so the limit of 50 is measured
			// only by getCharacterLength. dest is the whole current text, including any span being
			// replaced. For example, existing text counting 48 and an inserted source counting 3
			// gives 51, so the toast is shown and the insertion is dropped by returning an empty
			// string.
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
			{
				int sourceMaxLength = UiCommon.INSTANCE.getCharacterLength(source.toString());
				int destLength = UiCommon.INSTANCE.getCharacterLength(dest.toString());
				if (sourceMaxLength + destLength > 50)
				{
					Toast.makeText(UploadImageActivity.this, "输入字符超出50个长度", Toast.LENGTH_SHORT).show();
					source = "";
				}
				return source;
			}}});
	}

	@Override
	public void onClick(View v) 
	{
		if (v.getId() == backBtn.getId())
		{
			finish();
		}
		else if(v.getId() == sendBtn.getId())
		{
			// The dialog cannot be cancelled, and the work below runs on the UI thread, so it is
			// dismissed only after saving finishes or fails.
			mProgressDialog = ProgressDialog.show(this, "", "生成图片中...", true, false);
			try
			{
				// With no path or no positive capture time nothing is saved, yet the activity
				// still finishes below without setting a result.
				if (srcMediaFilePath != null && !"".equals(srcMediaFilePath) && captureTime > 0)
				{
					final String mediaFilePath = UiCommon.INSTANCE.decodeBitmapFromFileToSD(srcMediaFilePath, captureTime, 0);
					if (mediaFilePath == null)
					{
						Toast.makeText(this, "商家照片生成失败", Toast.LENGTH_LONG).show();
					}
					else
					{
						UploadImage record = new UploadImage();
						record.uid = MerchantApp.loginUser.id;
						record.imageType = 2; 
						record.isEnd = 0;
						record.mediaFilePath = mediaFilePath;
						record.uploadedLength = 0;
						record.fileSize = (int)new File(mediaFilePath).length();
						//上传列表的经纬度是拍照的经纬度，而不是上传的经纬度
						record.longitude = longitude;
						record.latitude = latitude;
						record.uploadTime = new Date();
						record.description = descriptionEt.getText().toString();
						
						uploadImageDatabaseImpl.addUploadImage(record);
						UploadService.getInstance().produce(record);
						
						Intent intent = new Intent();
						intent.putExtra("com.quavivio.merchant.TAKE_PHOTO_PATH", mediaFilePath);
						intent.putExtra("com.quavivio.merchant.TAKE_PHOTO_TIME", record.uploadTime.getTime());
						intent.putExtra("com.quavivio.merchant.TAKE_PHOTO_DESCRIPTION", record.description);
						// RESULT_OK is set only on this path; a null mediaFilePath or an exception
						// leaves the result unset.
						setResult(RESULT_OK, intent);
					}
				}		
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Toast.makeText(this, "上传照片失败", Toast.LENGTH_SHORT).show();
			}
			mProgressDialog.dismiss();
			finish();
		}
	}
	
	private class InitUploadImageTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params) 
		{
			// The preview width is the screen width less 20 dip; for example, a 1080-pixel screen
			// with convertDip2Pixel(20) returning 60 gives 1020.
			int screenWidth = UiCommon.INSTANCE.getScreenWidthPixels(UploadImageActivity.this) - (int)UiCommon.INSTANCE.convertDip2Pixel(20);
			previewBitmap = UiCommon.INSTANCE.decodeResizeRotateBitmapFromFile(srcMediaFilePath, captureTime, screenWidth);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// onPostExecute runs on the UI thread, so the view can be set here; a null bitmap from
			// decoding shows a toast instead.
			if (previewBitmap != null)
			{
				previewIv.setImageBitmap(previewBitmap);
			}
			else
			{
				Toast.makeText(UploadImageActivity.this, "生成预览图片失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		if (previewBitmap != null && !previewBitmap.isRecycled())
		{
			previewBitmap.recycle();
		}
		super.onDestroy();
	}
}
