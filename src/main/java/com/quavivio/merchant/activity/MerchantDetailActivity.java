/*
 * Shows the logged-in merchant's profile header and three tabs of pictures, introduction text and
 * user comments, and lets the merchant add or delete photos. The picture and comment tabs are
 * first filled from lists cached with Java serialization in app-private files, then refreshed by
 * ServiceAdapter requests whose replies arrive in callback, which refills the same list objects
 * and rewrites the cache. Binding the service starts in addBtnEvent, and serviceReady then loads
 * the first tab. New photos come from the camera or the gallery, pass through UploadImageActivity
 * and are appended locally. Server picture lists are merged with images UploadService is still
 * uploading.
 */
package com.quavivio.merchant.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.adapter.MerchantPicListAdapter;
import com.quavivio.merchant.adapter.MerchantUserCommentListAdapter;
import com.quavivio.merchant.adapter.util.IMImageDownloader;
import com.quavivio.merchant.bean.General;
import com.quavivio.merchant.bean.MerchantInfo;
import com.quavivio.merchant.bean.MerchantPic;
import com.quavivio.merchant.bean.MerchantPicList;
import com.quavivio.merchant.bean.MerchantUserComment;
import com.quavivio.merchant.bean.MerchantUserCommentList;
import com.quavivio.merchant.bean.UploadImage;
import com.quavivio.merchant.bean.User;
import com.quavivio.merchant.service.ServiceAdapter;
import com.quavivio.merchant.service.UploadService;
import com.quavivio.merchant.util.CommonUtil;
import com.quavivio.merchant.util.Result;
import com.quavivio.merchant.util.ShakeListener;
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

/**
 * 商家详细信息
 * 
 */
public class MerchantDetailActivity extends ExActivity implements
		ServiceAdapter.ServiceAdapterCallback, View.OnClickListener,
		MerchantPicListAdapter.OnDelMerchantPicClickListener {
	private static final String TAG = MerchantDetailActivity.class
			.getSimpleName();

	/**
	 * Cache files in app-private storage; each holds a whole ArrayList written by
	 * saveMerchantDataObject and read back by readMerchantDataObject.
	 */
	private static final String MERCHANT_PIC_FILENAME = "merchant_pic.dat";
	private static final String MERCHANT_USER_COMMENT_FILENAME = "merchant_user_comment.dat";
	/**
	 * Tab ids compared with curType; curType 0 means no tab is selected, which lets loadTabContent
	 * run again after a reset.
	 */
	private static final int PIC_TYPE = 1;
	private static final int INTRODUCE_TYPE = 2;
	private static final int COMMENT_TYPE = 3;

	private Button editBtn;
	private Button photoBtn;
	private TextView titleTv;
	private ImageView imageIv;
	private TextView nameTv;
	private TextView addressTv;
	private TextView phoneTv;
	private TextView distanceTv;

	private LinearLayout locationBtn;
	private LinearLayout picBtn;
	private LinearLayout introduceBtn;
	private LinearLayout commentBtn;

	private TextView picBtnTv;
	private TextView introduceBtnTv;
	private TextView commentBtnTv;

	private ListView picListView;
	private ScrollView introducelay;
	private TextView introduceTv;
	private ListView commentListView;

	/**
	 * Null until the pictures tab is first loaded, and set back to null after a successful profile
	 * edit. The adapter holds this same instance, so replies change it in place and then call
	 * notifyDataSetChanged.
	 */
	private ArrayList<MerchantPic> merchantPicList;
	private MerchantPicListAdapter merchantPicAdapter;
	/**
	 * Keyed by the request id from deleteMerchantPic and read in callback by messageId to find
	 * which picture a delete reply belongs to.
	 */
	private HashMap<Integer, MerchantPic> delMerchantPicList;

	/**
	 * Null until the comments tab is first shown; the same in-place update rule as merchantPicList
	 * applies.
	 */
	private ArrayList<MerchantUserComment> merchantUserCommentList;
	private MerchantUserCommentListAdapter merchantUserCommentAdapter;

	/**
	 * Null until the introduction tab is first shown; a null value makes loadTabContent copy the
	 * description again.
	 */
	private String introduceStr;

	private ServiceAdapter mServiceAdapter;
	private IMImageDownloader imageDownloader;

	private ShakeListener mShaker;

	private double longitude;
	private double latitude;
	/**
	 * Set when the merchant picks a photo source. It is used both for the cache file name and as
	 * the photo time sent to UploadImageActivity.
	 */
	private long captureTime;

	/**
	 * True when launched straight after registration; serviceReady then opens the edit screen
	 * instead of fetching merchant data.
	 */
	private boolean isRegist;

	private int curType = 0;

	/**
	 * Nothing in this class changes these paging values, so every list request asks for offset 0
	 * and up to 20 items.
	 */
	private int merchantPicStart = 0;
	private int merchantPicReqnum = 20;
	private int merchantUserCommentStart = 0;
	private int merchantUserCommentReqnum = 20;

	/**
	 * Holds the cache path built in the source dialog; a gallery pick overwrites it with the
	 * picked file's path before startUploadImageActivity reads it.
	 */
	private String mediaFilePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant_detail);
		// Read before addBtnEvent starts the service binding, because serviceReady checks
		// isRegist.
		isRegist = getIntent().getBooleanExtra(
				"com.quavivio.merchant.LOGIN_AFTER_REGISTER", false);
		addBtnEvent();
	}

	/**
	 * Finds and wires the views, then sets up shake handling and binds the service last.
	 * imageDownloader must exist before initLayout runs, since initLayout loads the header image
	 * through it.
	 */
	private void addBtnEvent() {
		mServiceAdapter = new ServiceAdapter(this, this);
		imageDownloader = new IMImageDownloader(0);

		editBtn = (Button) findViewById(R.id.editBtn);
		photoBtn = (Button) findViewById(R.id.photoBtn);
		editBtn.setOnClickListener(this);
		photoBtn.setOnClickListener(this);

		titleTv = (TextView) findViewById(R.id.titleTv);
		imageIv = (ImageView) findViewById(R.id.imageIv);
		nameTv = (TextView) findViewById(R.id.nameTv);
		addressTv = (TextView) findViewById(R.id.addressTv);
		phoneTv = (TextView) findViewById(R.id.phoneTv);
		distanceTv = (TextView) findViewById(R.id.distanceTv);
		locationBtn = (LinearLayout) findViewById(R.id.locationBtn);
		picBtn = (LinearLayout) findViewById(R.id.picBtn);
		introduceBtn = (LinearLayout) findViewById(R.id.introduceBtn);
		commentBtn = (LinearLayout) findViewById(R.id.commentBtn);
		picBtnTv = (TextView) findViewById(R.id.picBtnTv);
		introduceBtnTv = (TextView) findViewById(R.id.introduceBtnTv);
		commentBtnTv = (TextView) findViewById(R.id.commentBtnTv);

		// The selected state is what Android's marquee ellipsizing needs before long text scrolls.
		nameTv.setSelected(true);
		addressTv.setSelected(true);
		phoneTv.setSelected(true);

		locationBtn.setOnClickListener(this);
		picBtn.setOnClickListener(this);
		introduceBtn.setOnClickListener(this);
		commentBtn.setOnClickListener(this);

		// Runs once the header views are found; it fills them only if a user is logged in.
		initLayout();

		picListView = (ListView) findViewById(R.id.picListView);
		// Removes the list's fading edge, scrollbar, dividers, cache colour and selector highlight
		// so rows draw plainly.
		picListView.setFadingEdgeLength(0);
		picListView.setCacheColorHint(0);
		picListView.setSelector(new ColorDrawable(0));
		picListView.setVerticalScrollBarEnabled(false);
		picListView.setDividerHeight(0);

		introducelay = (ScrollView) findViewById(R.id.introducelay);
		introduceTv = (TextView) findViewById(R.id.introduceTv);

		commentListView = (ListView) findViewById(R.id.commentListView);
		commentListView.setFadingEdgeLength(0);
		commentListView.setCacheColorHint(0);
		commentListView.setSelector(new ColorDrawable(0));
		commentListView.setVerticalScrollBarEnabled(false);
		commentListView.setDividerHeight(0);

		delMerchantPicList = new HashMap<Integer, MerchantPic>();

		// Final so the anonymous shake listener can capture it.
		final Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mShaker = new ShakeListener(this);
		mShaker.setOnShakeListener(new ShakeListener.OnShakeListener() {

			@Override
			public void onShake() {
				// A 100 ms vibration confirms the shake, then the same source dialog as photoBtn
				// is shown.
				vibe.vibrate(100);
				requestImageFromCameraOrGallery();
			}
		});

		// Bound last; the service's readiness triggers serviceReady, which loads the first tab.
		mServiceAdapter.doBindService();
	}

	@Override
	protected void onResume() {
		// Shake detection runs only while the activity is in the foreground and is paused again in
		// onPause.
		mShaker.resume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mShaker.pause();
		super.onPause();
	}

	/**
	 * Fills the header from MerchantApp.loginUser and does nothing if no user is set. The image
	 * name is uHead plus "_120x120.jpg", so uHead "abc" gives "abc_120x120.jpg". It is called at
	 * creation, after a merchant-info reply and after a successful edit.
	 */
	private void initLayout() {
		if (MerchantApp.loginUser != null) {
			MerchantInfo mInfo = MerchantApp.loginUser.merchantInfo;

			titleTv.setText(mInfo.name);

			imageDownloader.loadImage(MerchantApp.loginUser.uHead + "_"
					+ "120x120" + ".jpg", imageIv);
			nameTv.setText(mInfo.name);
			addressTv.setText(mInfo.address);
			phoneTv.setText("电话：" + mInfo.phone_num);
			distanceTv.setText("");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.editBtn:
			Intent intent = new Intent();
			intent.setClass(MerchantDetailActivity.this,
					ModifyInfoActivity.class);
			// Request code 1005 brings the edit result back to onActivityResult, which reloads the
			// header and tabs on success.
			startActivityForResult(intent, 1005);
			break;
		case R.id.photoBtn:
			requestImageFromCameraOrGallery();
			break;
		case R.id.picBtn:
			loadTabContent(PIC_TYPE);
			break;
		case R.id.introduceBtn:
			loadTabContent(INTRODUCE_TYPE);
			break;
		case R.id.commentBtn:
			loadTabContent(COMMENT_TYPE);
			break;
		case R.id.locationBtn:
			Intent intent2 = new Intent();
			intent2.setClass(MerchantDetailActivity.this,
					ModifyLocationActivity.class);
			// This extra opens the location screen for display only, and no result is expected.
			intent2.putExtra("com.quavivio.merchant.JUST_SHOW_LOCATION", true);
			startActivity(intent2);
			break;
		default:
			break;
		}
	}

	@Override
	public void onDelMerchantPicClick(int position) {
		if (merchantPicList != null && merchantPicList.size() > 0) {
			MerchantPic merchantPic = merchantPicList.get(position);

			// Stores the request id returned for the delete call, keyed to the picture, so the
			// callback with that messageId can find it.
			delMerchantPicList.put(
					mServiceAdapter.deleteMerchantPic(String
							.valueOf(merchantPic.id)), merchantPic);
		}
	}

	/**
	 * 设置tab内容
	 * 
	 * @param type
	 */
	private void loadTabContent(int type) {
		// Returns when no user is logged in or the tab is already current, so a repeated tap does
		// not reload anything.
		if (MerchantApp.loginUser == null || curType == type) {
			return;
		} else {
			curType = type;
		}

		// Every tab is first reset to its unselected background, text colour and hidden content,
		// and only then is the chosen tab highlighted and shown.
		picBtn.setBackgroundResource(R.drawable.tab_left_normal);
		introduceBtn.setBackgroundResource(R.drawable.tab_mid_normal);
		commentBtn.setBackgroundResource(R.drawable.tab_right_normal);

		picBtnTv.setTextColor(0xff6e9d0a);
		introduceBtnTv.setTextColor(0xff6e9d0a);
		commentBtnTv.setTextColor(0xff6e9d0a);

		picListView.setVisibility(View.GONE);
		introducelay.setVisibility(View.GONE);
		commentListView.setVisibility(View.GONE);

		if (curType == PIC_TYPE) {
			picBtn.setBackgroundResource(R.drawable.tab_left_hover);
			picBtnTv.setTextColor(0xffffffff);
			picListView.setVisibility(View.VISIBLE);

			if (merchantPicList == null) {
				// The empty list is created before the task starts: onPostExecute adds into it,
				// and because it is no longer null a second visit starts no second task.
				merchantPicList = new ArrayList<MerchantPic>();

				new InitMerchantPicTask().execute((Void) null);
			}
		} else if (curType == INTRODUCE_TYPE) {
			introduceBtn.setBackgroundResource(R.drawable.tab_mid_hover);
			introduceBtnTv.setTextColor(0xffffffff);

			introducelay.setVisibility(View.VISIBLE);

			if (introduceStr == null) {
				// Copied once from merchantInfo.description; a null description shows as empty
				// text.
				introduceStr = MerchantApp.loginUser.merchantInfo.description;
				introduceTv.setText(introduceStr == null ? "" : introduceStr);
			}
		} else if (curType == COMMENT_TYPE) {
			commentBtn.setBackgroundResource(R.drawable.tab_right_hover);
			commentBtnTv.setTextColor(0xffffffff);

			commentListView.setVisibility(View.VISIBLE);

			if (merchantUserCommentList == null) {
				merchantUserCommentList = new ArrayList<MerchantUserComment>();

				new InitMerchantUserCommentTask().execute((Void) null);
			}
		}
	}

	// 请求相机功能或相册
	private void requestImageFromCameraOrGallery() {
		// Item 0 opens the camera with request code 1002 and item 1 opens the gallery with request
		// code 1003. Both paths set captureTime and mediaFilePath first.
		new AlertDialog.Builder(this).setTitle("设置")
				.setItems(new String[] { "相机拍摄", "手机相册" },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								captureTime = new Date().getTime();
								SimpleDateFormat dateFormat = new SimpleDateFormat(
										"yyyyMMdd_HHmmss");
								String date = dateFormat.format(Long
										.valueOf(captureTime));

								// The file name is the MD5 of "IMG_UPLOAD" followed by the
								// yyyyMMdd_HHmmss stamp of captureTime, placed in the upload cache
								// directory.
								mediaFilePath = UiCommon.INSTANCE.DEFAULT_UPLOAD_CACHE_PATH
										+ File.separator
										+ UiCommon.INSTANCE
												.toMd5(("IMG_UPLOAD" + date)
														.getBytes());

								Intent intent = new Intent();
								if (which == 0) {// 相机拍摄
									// EXTRA_OUTPUT makes the camera write the image to
									// mediaFilePath, so request code 1002 can upload that path
									// directly.
									intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
									intent.putExtra(MediaStore.EXTRA_OUTPUT,
											UiCommon.INSTANCE
													.getOutputMediaFileUri(mediaFilePath));
									startActivityForResult(intent, 1002);
								} else if (which == 1) {// 手机相册
									// The picked image comes back as a Uri; onActivityResult turns
									// it into a file path for request code 1003.
									intent.setAction(Intent.ACTION_GET_CONTENT);
									intent.setType("image/*");
									startActivityForResult(Intent
											.createChooser(intent, "请选择照片"),
											1003);
								}
							}
						}).show();
	}

	@Override
	public void serviceReady() {
		if (isRegist) {
			Intent intent = new Intent();
			intent.setClass(MerchantDetailActivity.this,
					ModifyInfoActivity.class);
			startActivityForResult(intent, 1005);
		} else {
			mServiceAdapter.getMerchant();
		}
		loadTabContent(PIC_TYPE);
	}

	// ////////////////////////////////图片瀑布////////////////////////////
	private class InitMerchantPicTask extends
			AsyncTask<Void, Void, ArrayList<MerchantPic>> {

		@Override
		protected ArrayList<MerchantPic> doInBackground(Void... params) {
			// Returns null when the cache file is missing or cannot be read; the cast is
			// unchecked.
			return (ArrayList<MerchantPic>) readMerchantDataObject(MERCHANT_PIC_FILENAME);
		}

		@Override
		protected void onPostExecute(ArrayList<MerchantPic> result) {
			// Cached pictures are shown at once, and the server list then replaces them when its
			// reply arrives in callback.
			if (result != null && result.size() > 0) {
				merchantPicList.addAll(result);
			}

			// The adapter gets the row width in pixels: the screen width minus 54 dp converted to
			// pixels.
			merchantPicAdapter = new MerchantPicListAdapter(
					MerchantDetailActivity.this,
					merchantPicList,
					UiCommon.INSTANCE
							.getScreenWidthPixels(MerchantDetailActivity.this)
							- (int) UiCommon.INSTANCE.convertDip2Pixel(54),
					MerchantDetailActivity.this);

			picListView.setAdapter(merchantPicAdapter);

			mServiceAdapter.merchantPictureList(MerchantApp.loginUser.id, "",
					merchantPicStart, merchantPicReqnum);
		}
	}

	// 存储某些信息至文件
	private void saveMerchantDataObject(String filename, Object object) {
		FileOutputStream fo;
		try {
			fo = openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				ObjectOutputStream oo = new ObjectOutputStream(fo);
				oo.writeObject(object);
				// Closing the object stream first flushes its buffered bytes before the finally
				// block closes the file stream.
				oo.close();
			} finally {
				fo.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 从文件中读取数据
	private Object readMerchantDataObject(String filename) {
		Object result = null;
		try {
			File visFile = getFileStreamPath(filename);
			if (visFile.exists()) {
				FileInputStream fi = new FileInputStream(visFile);
				try {
					ObjectInputStream oi = new ObjectInputStream(fi);
					result = oi.readObject();
					oi.close();
				} finally {
					fi.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only RESULT_OK is handled; a cancelled camera, gallery, edit or upload screen changes
		// nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1002) {
				startUploadImageActivity();
			} else if (requestCode == 1003) {
				Uri uri = data.getData();

				// A content Uri is resolved through MediaStore's DATA column to a file path; any
				// other scheme is taken as a file Uri and its path is used.
				if (uri.getScheme().equals("content")) {
					// 1.Media Gallery
					String[] projection = { MediaStore.Images.Media.DATA };
					Cursor cursor = managedQuery(uri, projection, null, null,
							null);
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					mediaFilePath = cursor.getString(column_index);
				} else {
					// 2.File manager
					mediaFilePath = uri.getPath();
				}

				startUploadImageActivity();
			} else if (requestCode == 1005) {
				boolean isModifyMerchantSuccess = data.getBooleanExtra(
						"com.quavivio.merchant.MODIFY_MERCHANT_SUCCESS", false);
				if (isModifyMerchantSuccess) {
					initLayout();

					// curType is reset so the same-tab check in loadTabContent does not return
					// early. The lists and text are nulled so each tab refetches: pictures now,
					// and the others on their next visit.
					curType = 0;
					merchantPicList = null;
					introduceStr = null;
					merchantUserCommentList = null;

					loadTabContent(PIC_TYPE);
				}
			} else if (requestCode == 1007) {
				// The upload screen returns the photo's path, time and description. This local
				// captureTime shadows the field.
				String filePath = data.getStringExtra("com.quavivio.merchant.TAKE_PHOTO_PATH");
				long captureTime = data.getLongExtra(
						"com.quavivio.merchant.TAKE_PHOTO_TIME", 0);
				String description = data
						.getStringExtra("com.quavivio.merchant.TAKE_PHOTO_DESCRIPTION");

				// The new entry has only local data and no server id, and is cached along with the
				// server entries.
				MerchantPic merchantPic = new MerchantPic();
				merchantPic.mediaFilePath = filePath;
				merchantPic.sysTime = captureTime;
				merchantPic.content = description;

				merchantPicList.add(merchantPic);
				merchantPicAdapter.notifyDataSetChanged();

				saveMerchantDataObject(MERCHANT_PIC_FILENAME, merchantPicList);
			}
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

	// ////////////////////////////////////评论////////////////////////////////////////
	private class InitMerchantUserCommentTask
			extends
			AsyncTask<Void, Void, ArrayList<MerchantUserComment>> {

		@Override
		protected ArrayList<MerchantUserComment> doInBackground(Void... params) {
			return (ArrayList<MerchantUserComment>) readMerchantDataObject(MERCHANT_USER_COMMENT_FILENAME);
		}

		@Override
		protected void onPostExecute(ArrayList<MerchantUserComment> result) {
			if (result != null && result.size() > 0) {
				merchantUserCommentList.addAll(result);
			}

			merchantUserCommentAdapter = new MerchantUserCommentListAdapter(
					MerchantDetailActivity.this, merchantUserCommentList);

			commentListView.setAdapter(merchantUserCommentAdapter);

			mServiceAdapter.merchantUserCommentList(MerchantApp.loginUser.id,
					"", merchantUserCommentStart, merchantUserCommentReqnum);
		}
	}

	@Override
	public void callback(int messageId, Result result) {
		// A null result is ignored. arg2 of -1 shows a network-error toast; otherwise the reply is
		// dispatched by requestType.
		if (result != null) {
			if (result.arg2 == -1) {
				Toast.makeText(this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
			} else {
				if (result.requestType == 1002) {
					if (result.obj != null) {
						MerchantPicList replyPicList = (MerchantPicList) result.obj;

						ArrayList<MerchantPic> replyPics = replyPicList.merchantPicList;

						// Each uploading image whose key equals a returned picture id marks that
						// picture to show its local file, and is removed from the list returned by
						// getUploadingImageList. Any images left are added as local-only entries.
						// For example, with uploading keys 5 and 9 and server ids 5 and 7, picture
						// 5 uses its local file and one entry for 9 is appended.
						ArrayList<UploadImage> currentUploadingImageList = UploadService
								.getInstance().getUploadingImageList();
						if (currentUploadingImageList != null
								&& currentUploadingImageList.size() > 0) {
							Iterator<UploadImage> it = currentUploadingImageList
									.iterator();
							while (it.hasNext()) {
								UploadImage item = it.next();
								for (MerchantPic merchantPic : replyPics) {
									if (item.key == merchantPic.id) {
										merchantPic.path = null;
										merchantPic.mediaFilePath = item.mediaFilePath;
										it.remove();
										break;
									}
								}
							}

							for (UploadImage up : currentUploadingImageList) {
								MerchantPic mer = new MerchantPic();
								mer.mediaFilePath = up.mediaFilePath;
								mer.sysTime = up.uploadTime.getTime();
								mer.content = up.description;
								replyPics.add(mer);
							}
						}

						// Cleared and refilled rather than replaced, because the adapter holds
						// this list instance.
						merchantPicList.clear();
						merchantPicList.addAll(replyPics);
						merchantPicAdapter.notifyDataSetChanged();

						saveMerchantDataObject(MERCHANT_PIC_FILENAME,
								merchantPicList);
					} else {
						Toast.makeText(this, "获取数据失败", Toast.LENGTH_SHORT).show();
					}
				} else if (result.requestType == 1003) {
					if (result.obj != null) {
						MerchantUserCommentList userCommentList = (MerchantUserCommentList) result.obj;

						ArrayList<MerchantUserComment> list = userCommentList.merchantUserCommentList;

						// Replaces the shown comments with the reply's list and caches it.
						merchantUserCommentList.clear();
						merchantUserCommentList.addAll(list);
						merchantUserCommentAdapter.notifyDataSetChanged();

						saveMerchantDataObject(MERCHANT_USER_COMMENT_FILENAME,
								merchantUserCommentList);
					} else {
						Toast.makeText(this, "获取数据失败", Toast.LENGTH_SHORT).show();
					}
				} else if (result.requestType == 1001) {
					// loadbizinfo
					if (result.obj != null) {
						User loginUser = (User) result.obj;

						if (loginUser.success) {
							// The reply's user takes the stored password from the current user
							// before it replaces the global user and is saved as the last
							// logged-in user.
							loginUser.password = MerchantApp.loginUser.password;

							MerchantApp.loginUser = loginUser;

							CommonUtil.saveLastLoginedUser(
									MerchantApp.loginUser,
									MerchantDetailActivity.this);

							initLayout();
						} else {
							Toast.makeText(MerchantDetailActivity.this,
									"获取商家信息失败", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(MerchantDetailActivity.this,
								"获取商家信息失败", Toast.LENGTH_SHORT).show();
					}
					// The version check runs after every merchant-info reply, whether or not it
					// succeeded.
					mServiceAdapter.checkVersionUpdates();
				}
				// 删除图片信息
				else if (result.requestType == 1013) {
					// Finds the picture the delete was sent for by this reply's messageId.
					MerchantPic merchantPic = delMerchantPicList.get(messageId);
					if (result.obj != null) {
						General genRest = (General) result.obj;
						if (genRest.success) {
							// The delete reply is matched to its picture through the id that
							// deleteMerchantPic returned. Its row is found by picture id, since the
							// list may have changed since the click.
							for (int i = 0; i < merchantPicList.size(); i++) {
								if (merchantPicList.get(i).id == merchantPic.id) {
									merchantPicList.remove(i);
									break;
								}
							}
							merchantPicAdapter.notifyDataSetChanged();

							saveMerchantDataObject(MERCHANT_PIC_FILENAME,
									merchantPicList);
							Toast.makeText(this, "删除照片成功", Toast.LENGTH_SHORT)
									.show();
						} else {
							// On failure the picture's isDeling flag is cleared and the list
							// redrawn, so its row goes back to the normal state.
							merchantPic.isDeling = false;
							merchantPicAdapter.notifyDataSetChanged();
							Toast.makeText(this, "删除照片失败", Toast.LENGTH_SHORT)
									.show();
						}
					} else {
						merchantPic.isDeling = false;
						merchantPicAdapter.notifyDataSetChanged();
						Toast.makeText(this, "删除照片失败", Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Unbinds the service that addBtnEvent bound; the null check covers a destroy before
		// addBtnEvent ran.
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}
		super.onDestroy();
	}
}
