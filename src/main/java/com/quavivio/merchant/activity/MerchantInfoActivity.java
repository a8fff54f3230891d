/*
 * Shows the logged-in merchant's name, header image and picture grid, and lets the merchant add,
 * view and delete pictures. After the bound ServiceAdapter reports ready, a list cached in a
 * private file is shown first and the server list then replaces it; each change to the list is
 * written back to that cache. Adding a picture chains results: a camera or gallery pick (1002 or
 * 1003) leads to UploadImageActivity (1007), whose result appends the picture. Server replies
 * arrive in callback, told apart by requestType 1002 (list) and 1013 (delete), a channel separate
 * from those request codes.
 */
package com.quavivio.merchant.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.adapter.MerchantPicListAdapter1;
import com.quavivio.merchant.adapter.util.IMImageDownloader;
import com.quavivio.merchant.bean.General;
import com.quavivio.merchant.bean.MerchantInfo;
import com.quavivio.merchant.bean.MerchantPic;
import com.quavivio.merchant.bean.MerchantPicList;
import com.quavivio.merchant.bean.UploadImage;
import com.quavivio.merchant.service.ServiceAdapter;
import com.quavivio.merchant.service.UploadService;
import com.quavivio.merchant.util.UiCommon;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class MerchantInfoActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback, 
		View.OnClickListener, AdapterView.OnItemClickListener, MerchantPicListAdapter1.OnDelMerchantPicClickListener {
	
	private static final String TAG = MerchantInfoActivity.class.getSimpleName();

	/**
	 * App-private file that caches the picture list between launches. It is rewritten after the
	 * server list reply, a finished upload and a successful delete.
	 */
	private static final String MERCHANT_PIC_FILENAME = "merchant_pic.dat";
	
	private ImageView merchantImageIv;
	private Button merchantUploadImageBtn;
	private Button merchantEditImageBtn;
	private GridView merchantImageGridView;

	private Button leftBtn;
	private Button centerBtn;
	private Button rightBtn;

	private ServiceAdapter mServiceAdapter;
	private IMImageDownloader imageDownloader;
	
	/**
	 * Paging window for the list request; the code here only ever asks for 20 pictures from offset
	 * 0.
	 */
	private int merchantPicStart = 0;
	private int merchantPicReqnum = 20;
	private MerchantPicListAdapter1 merchantPicListAdapter;
	private ArrayList<MerchantPic> merchantPicList;
	/**
	 * Toggled by the edit button and pushed to the adapter to switch the grid's delete mode.
	 */
	private boolean isDelete;
	/**
	 * Path of the image being added. For the camera it is a fresh cache file; for the gallery it
	 * is replaced by the chosen picture's path. It is handed to UploadImageActivity with
	 * captureTime and the coordinates.
	 */
	private String mediaFilePath;
	private long captureTime;
	private double longitude;
	private double latitude;

	/**
	 * Pictures awaiting a delete reply, keyed by message id so callback can find them again.
	 */
	private HashMap<Integer, MerchantPic> delMerchantPicList;
	private TextView merchantTitleTv;
	private Button merchantManageBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant_info1);
		addBtnEvent();
	}

	private void addBtnEvent() {
		mServiceAdapter = new ServiceAdapter(this, this);
		imageDownloader = new IMImageDownloader(UiCommon.INSTANCE.getScreenWidthPixels(this));
		merchantTitleTv = (TextView) findViewById(R.id.merchantTitleTv);
		merchantManageBtn = (Button) findViewById(R.id.merchantManageBtn);
		merchantImageIv = (ImageView) findViewById(R.id.merchantImageIv);
		merchantUploadImageBtn = (Button) findViewById(R.id.merchantUploadImageBtn);
		merchantEditImageBtn = (Button) findViewById(R.id.merchantEditImageBtn);
		merchantImageGridView = (GridView) findViewById(R.id.merchantImageGridView);
		leftBtn = (Button) findViewById(R.id.left_button);
		centerBtn = (Button) findViewById(R.id.center_button);
		rightBtn = (Button) findViewById(R.id.right_button);
		merchantManageBtn.setOnClickListener(this);
		merchantUploadImageBtn.setOnClickListener(this);
		merchantEditImageBtn.setOnClickListener(this);
		leftBtn.setOnClickListener(this);
		centerBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		
		int colCount;
		// Screens reporting 4.0 or more get four columns; smaller ones get three.
		if (UiCommon.INSTANCE.getScreenPhysicalSize(this) >= 4.0) {
			colCount = 4;
		} else {
			colCount = 3;
		}
		merchantImageGridView.setNumColumns(colCount);
		int width = UiCommon.INSTANCE.getScreenWidthPixels(this);
		int childMargin = (int) UiCommon.INSTANCE.convertDip2Pixel(1);
		// Cell size is the column width minus a margin on each side. With 1080 px, 4 columns and a
		// 3 px margin: 1080 / 4 = 270, minus 6 gives 264. The division is integer, so Math.round
		// has nothing to round.
		int childSize = Math.round(width / colCount - childMargin * 2);
		merchantPicList = new ArrayList<MerchantPic>();
		merchantPicListAdapter = new MerchantPicListAdapter1(this, merchantPicList, childSize,
				childMargin, this);
		merchantImageGridView.setAdapter(merchantPicListAdapter);
		merchantImageGridView.setOnItemClickListener(this);
		delMerchantPicList = new HashMap<Integer, MerchantPic>();
		// Loading does not start here; it begins in serviceReady once the bound service reports
		// ready.
		mServiceAdapter.doBindService();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(MerchantApp.loginUser != null) {
			MerchantInfo mInfo = MerchantApp.loginUser.merchantInfo;
			if(mInfo != null && mInfo.name != null && !"".equals(mInfo.name)) {
				merchantTitleTv.setText(mInfo.name);
			}
			if(MerchantApp.loginUser.uHead != null && !"".equals(MerchantApp.loginUser.uHead)) {
				imageDownloader.loadResizeImage(MerchantApp.loginUser.uHead + ".jpg", merchantImageIv, true);
			}
		}
	}
	
	@Override
	public void serviceReady() {
		// Cached pictures are shown first, then the fresh list is requested.
		new InitMerchantPicTask().execute((Void)null);
	}
	
	/**
	 * Serializes the object into an app-private file, replacing its earlier content. Any failure
	 * is only printed, so callers cannot tell whether the cache was written.
	 */
	private void saveMerchantDataObject(String fileName, Object object) {
		FileOutputStream fos;
		ObjectOutputStream oos;
		try {
			fos = openFileOutput(fileName, MODE_PRIVATE);
			try {
				oos = new ObjectOutputStream(fos);
				oos.writeObject(object);
				oos.close();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 		
	}
	
	/**
	 * Returns the deserialized object, or null when the file is missing or cannot be read.
	 */
	private Object readMerchantDataObject(String fileName) {
		Object object = null;
		ObjectInputStream ois;
		try {
			File file = getFileStreamPath(fileName);
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				try {
					ois = new ObjectInputStream(fis);
					object = ois.readObject();
					ois.close();
				} finally {
					fis.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}
	
	/**
	 * Reads the cache off the main thread. Then, on the main thread, it shows any cached pictures
	 * and requests the first page, whose reply comes back through callback as requestType 1002.
	 * The request uses MerchantApp.loginUser.id, so a logged-in user is required by this point.
	 */
	private class InitMerchantPicTask extends AsyncTask<Void, Void, ArrayList<MerchantPic>> {

		@SuppressWarnings("unchecked")
		@Override
		protected ArrayList<MerchantPic> doInBackground(Void... params) {
			return (ArrayList<MerchantPic>)readMerchantDataObject(MERCHANT_PIC_FILENAME);
		}
		
		@Override
		protected void onPostExecute(ArrayList<MerchantPic> result) {
			if(result != null && result.size() > 0) {
				merchantPicList.addAll(result);
				merchantPicListAdapter.notifyDataSetChanged();
			}
			
			mServiceAdapter.merchantPictureList(MerchantApp.loginUser.id, "",
					merchantPicStart, merchantPicReqnum);
		}
		
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.merchantManageBtn) {
			startActivity(new Intent(this, ModifyInfoActivity.class));
		} else if(id == R.id.merchantUploadImageBtn) {
			requestImageFromCameraOrGallery();
		} else if(id == R.id.merchantEditImageBtn) {
			// Each press flips delete mode and redraws the grid so the adapter's new setting takes
			// effect.
			isDelete = !isDelete;
			merchantPicListAdapter.setDelete(isDelete);
			merchantPicListAdapter.notifyDataSetChanged();
		} else if(id == R.id.left_button) {
			startActivity(new Intent(this, SquareActivity.class));
			// The side buttons replace this screen instead of stacking on it; the center button
			// does nothing.
			finish();
		} else if(id == R.id.center_button) {
			
		} else if(id == R.id.right_button) {
			startActivity(new Intent(this, SettingActivity.class));
			finish();
		}
	}

	private void requestImageFromCameraOrGallery() {
		new AlertDialog.Builder(this)
		.setTitle("设置")
		.setItems(new String[] { "相机拍摄", "手机相册" },
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The capture time names the file through toMd5 of "IMG_UPLOAD" plus its
						// yyyyMMdd_HHmmss stamp, and is also passed to the upload screen. Two
						// picks within the same second produce the same path.
						captureTime = new Date().getTime();
						String timeStamp = new SimpleDateFormat(
								"yyyyMMdd_HHmmss").format(captureTime);
						mediaFilePath = UiCommon.INSTANCE.DEFAULT_UPLOAD_CACHE_PATH
								+ File.separator
								+ UiCommon.INSTANCE.toMd5(("IMG_UPLOAD" + timeStamp).getBytes());
						// Without a known location, both coordinates are sent as 0.
						longitude = MerchantApp.currentLocation == null ? 0 :MerchantApp.currentLocation.getLongitude();
						latitude = MerchantApp.currentLocation == null ? 0 : MerchantApp.currentLocation.getLatitude();
						Intent intent = new Intent();
						// Item 0 makes the camera write straight to mediaFilePath and returns as
						// request 1002. Item 1 opens a gallery chooser and returns as 1003.
						if (which == 0) {
							intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									UiCommon.INSTANCE.getOutputMediaFileUri(mediaFilePath));
							startActivityForResult(intent, 1002);
						} else if (which == 1) {
							intent.setAction(Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");
							startActivityForResult(Intent.createChooser(intent,
									"请选择照片"), 1003);
						}
					}
				}).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick ends here, leaving mediaFilePath holding the unused camera path.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == 1002) {
			startUploadImageActivity();
		} else if (requestCode == 1003) {
			Uri uri = data.getData();
			// Content URIs are resolved to a file path through the first row's MediaStore DATA
			// column; any other scheme is taken as a plain path.
			if (uri.getScheme().equals("content")) {
				String[] projection = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(uri, projection, null, null, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				mediaFilePath = cursor.getString(column_index);
			} else {
				mediaFilePath = uri.getPath();
			}
			startUploadImageActivity();			
		} else if(requestCode == 1007) {
			String filePath = data.getStringExtra("com.quavivio.merchant.TAKE_PHOTO_PATH");
			// This local variable is read from the result and shadows the captureTime field, which
			// stays unchanged.
			long captureTime = data.getLongExtra("com.quavivio.merchant.TAKE_PHOTO_TIME", 0);
			String description = data.getStringExtra("com.quavivio.merchant.TAKE_PHOTO_DESCRIPTION");
			MerchantPic merchantPic = new MerchantPic();
			merchantPic.mediaFilePath = filePath;
			merchantPic.sysTime = captureTime;
			merchantPic.content = description;
			merchantPicList.add(merchantPic);
			merchantPicListAdapter.notifyDataSetChanged();
			saveMerchantDataObject(MERCHANT_PIC_FILENAME, merchantPicList);
		}
	}
	
	private void startUploadImageActivity() {
		Bundle bundle = new Bundle();
		bundle.putString("com.quavivio.merchant.TAKE_PHOTO_PATH", mediaFilePath);
		bundle.putLong("com.quavivio.merchant.TAKE_PHOTO_TIME", captureTime);
		bundle.putDouble("com.quavivio.merchant.TAKE_PHOTO_LONGITUDE", longitude);
		bundle.putDouble("com.quavivio.merchant.TAKE_PHOTO_LATITUDE", latitude);
		Intent intent = new Intent();
		intent.setClass(this, UploadImageActivity.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, 1007);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The whole list and the tapped index go to MerchantImageActivity, which pages through
		// them starting at that index.
		if(merchantPicList != null && merchantPicList.size() > 0) {
			Intent intent = new Intent(this, MerchantImageActivity.class);
			intent.putExtra("com.quavivio.merchant.MERCHANT_IMAGE_LIST", merchantPicList);
			intent.putExtra("com.quavivio.merchant.MERCHANT_IMAGE_POSITION", position);
			startActivity(intent);
		}
	}

	@Override
	public void onDelMerchantPicClick(int position) {
		if(merchantPicList != null && merchantPicList.size() > 0) {
			MerchantPic merchantPic = merchantPicList.get(position);
			// deleteMerchantPic returns the message id that the 1013 reply carries; the picture is
			// stored under it.
			delMerchantPicList.put(mServiceAdapter.deleteMerchantPic(String.valueOf(merchantPic.id)), merchantPic);
		}
	}

	@Override
	public void callback(int messageId, com.quavivio.merchant.util.Result result) {
		if (result != null) {
			// An arg2 of -1 marks a failed request; only the toast is shown and neither reply type
			// is processed.
			if(result.arg2 == -1){
				Toast.makeText(this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Server list reply: local entries are replaced wholesale by the server list plus any
			// images still uploading, and the result is cached.
			if (result.requestType == 1002) {
				if (result.obj != null) {
					MerchantPicList merchantPic = (MerchantPicList)result.obj;
					ArrayList<MerchantPic> merchantPics = merchantPic.merchantPicList;
					ArrayList<UploadImage> uploadingImageList = UploadService
							.getInstance().getUploadingImageList();
					if (uploadingImageList != null && uploadingImageList.size() > 0) {
						Iterator<UploadImage> it = uploadingImageList.iterator();
						while (it.hasNext()) {
							UploadImage uploadImage = it.next();
							for (MerchantPic mp : merchantPics) {
								// When an uploading image's key matches a server picture's id,
								// that picture loads from the local file instead of the server
								// path. The image is also removed from the uploading list so it is
								// not appended again below.
								if (uploadImage.key == mp.id) {
									mp.path = null;
									mp.mediaFilePath = uploadImage.mediaFilePath;
									it.remove();
									break;
								}
							}
						}
						// 可能有未显示的图片
						for (UploadImage up : uploadingImageList) {
							// Uploads with no matching server picture become extra local-only
							// entries carrying the upload's file, time and description.
							MerchantPic mer = new MerchantPic();
							mer.mediaFilePath = up.mediaFilePath;
							mer.sysTime = up.uploadTime.getTime();
							mer.content = up.description;
							merchantPics.add(mer);
						}
					}
					merchantPicList.clear();
					merchantPicList.addAll(merchantPics);
					merchantPicListAdapter.notifyDataSetChanged();
					saveMerchantDataObject(MERCHANT_PIC_FILENAME, merchantPicList);					
				} else {
					Toast.makeText(this, "获取数据失败", Toast.LENGTH_SHORT).show();
				}
			} else if(result.requestType == 1013) {
				// Looks up the picture that onDelMerchantPicClick recorded under this reply's
				// message id.
				MerchantPic merchantPic = delMerchantPicList.get(messageId);
				if(result.obj != null) {
					General general = (General)result.obj;
					// Success removes the picture with the recorded picture's id, wherever the list
					// now holds it, and rewrites the cache; the failure paths only clear isDeling.
					if(general.success) {
						for (int i = 0; i < merchantPicList.size(); i++) {
							if (merchantPicList.get(i).id == merchantPic.id) {
								merchantPicList.remove(i);
								break;
							}
						}
						merchantPicListAdapter.notifyDataSetChanged();
						saveMerchantDataObject(MERCHANT_PIC_FILENAME, merchantPicList);
						Toast.makeText(this, "删除照片成功", Toast.LENGTH_SHORT).show();
					} else {
						merchantPic.isDeling = false;
						merchantPicListAdapter.notifyDataSetChanged();
						Toast.makeText(this, "删除照片失败", Toast.LENGTH_SHORT).show();
					}
				} else {
					merchantPic.isDeling = false;
					merchantPicListAdapter.notifyDataSetChanged();
					Toast.makeText(this, "删除照片失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		if(mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}
		super.onDestroy();
	}

}
