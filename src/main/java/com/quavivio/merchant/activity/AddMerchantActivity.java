/*
 * Lets a merchant enter a restaurant name and address, pick a location, attach a cover photo, and
 * submit these to the backend. On creation it binds a ServiceAdapter and reverse-geocodes the
 * device location with Baidu search to prefill the address and coordinates. The address field
 * opens a location picker, and the cover image opens a camera or gallery chooser whose result is
 * uploaded by a background task. The submit button sends the data through the ServiceAdapter, and
 * the reply comes back through callback(). Both the upload and the submit replace
 * MerchantApp.loginUser with the returned user, keep the old password, and persist it.
 */
package com.quavivio.merchant.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.bean.User;
import com.quavivio.merchant.service.MerchantAPIClient;
import com.quavivio.merchant.service.ServiceAdapter;
import com.quavivio.merchant.util.CommonUtil;
import com.quavivio.merchant.util.LatLonUtil;
import com.quavivio.merchant.util.Result;
import com.quavivio.merchant.util.UiCommon;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AddMerchantActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback, View.OnClickListener {
    private BMapManager mBMapMan = null;
    private EditText nameEt;
    private TextView addressEt;
    private Button submitBtn;

    private ImageView cover;

    private Button backBtn;

    private ProgressDialog mProgressDialog;
    private ServiceAdapter mServiceAdapter;

    /**
     * Path of the image to upload: first the camera target built in the chooser dialog, then
     * overwritten by a gallery file path, then replaced by the processed copy produced in the
     * background task.
     */
    private String mediaFilePath;
    private String fileName;

    /**
     * Millisecond timestamp taken when the chooser item is picked; it feeds the file name and the
     * background image decoding.
     */
    private long captureTime;
    private int merchantImageWidth;
    private int merchantImageHeight;

    private MKSearch mSearch;

    /**
     * Baidu-space coordinates of the chosen address, filled by reverse geocoding or by the
     * location picker; both being 0.0 is treated on submit as "no coordinate chosen".
     */
    private double lat;
    private double lng;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_add1);
        mServiceAdapter = new ServiceAdapter(this, this);
        mServiceAdapter.doBindService();

        initLayout();
        // 初始化地图模块
        mBMapMan = MerchantApp.mApp.getBMapMan();
        mBMapMan.start();
        initSearch();
        if(MerchantApp.currentLocation != null) {
        	// The stored fix is WGS84, so it is converted to Baidu coordinates first; the answer
        	// arrives asynchronously in onGetAddrResult.
        	mSearch.reverseGeocode(LatLonUtil.fromWgs84ToBaidu(MerchantApp.currentLocation.getLatitude(), MerchantApp.currentLocation.getLongitude()));
        }
    }

    private void initLayout() {
        nameEt = (EditText) findViewById(R.id.nameEt);
        addressEt = (TextView) findViewById(R.id.addressEt);
        submitBtn = (Button) findViewById(R.id.submit_button);

        cover = (ImageView) findViewById(R.id.cover_iv);
        submitBtn.setOnClickListener(this);
        addressEt.setOnClickListener(this);
        cover.setOnClickListener(this);

        backBtn = (Button) findViewById(R.id.back_button);
        backBtn.setOnClickListener(this);
    }

    @Override
    public void serviceReady() {
    }

    @Override
    public void callback(int messageId, Result result) {
        if (result == null) {
            return;
        }

        // An arg2 of -1 marks a network failure for any request, so the dialog is closed before
        // the generic retry toast.
        if (result.arg2 == -1) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            Toast.makeText(this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
            return;
        }

        // Request type 1006 is the merchant-modify reply started by the submit button; every
        // branch below ends the activity with RESULT_OK, and only a successful reply also carries
        // the success extra.
        if (result.requestType == 1006) {

            mProgressDialog.dismiss();
            setResult(RESULT_OK);
            if (result.obj != null) {
                User merchantUser = (User) result.obj;
                if (merchantUser.success) {
                    Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
                    // The returned user object does not carry the password, so it is copied from
                    // the current login user before replacing it, keeping the saved credentials
                    // usable.
                    merchantUser.password = MerchantApp.loginUser.password;
                    MerchantApp.loginUser = merchantUser;
                    CommonUtil.saveLastLoginedUser(MerchantApp.loginUser, AddMerchantActivity.this);

                    Intent intent=new Intent();
                    intent.putExtra("com.quavivio.merchant.MODIFY_MERCHANT_SUCCESS", true);
                    setResult(RESULT_OK, intent);
                } else {
                    Toast.makeText(this, "修改信息失败:" + merchantUser.msg, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "修改信息失败", Toast.LENGTH_SHORT).show();
            }
            finish();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;

            case R.id.cover_iv:
                new AlertDialog.Builder(this).setTitle("设置").setItems(new String[]{"相机拍摄", "手机相册"}, 
                		new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								/******** 每次都会执行 ********/
                                //为图片命名
                                captureTime = new Date().getTime();
                                fileName = UiCommon.INSTANCE.toMd5(("IMG_UPLOAD" +
                                        new SimpleDateFormat("yyyyMMdd_HHmmss").format(captureTime)).getBytes());
                                mediaFilePath = UiCommon.INSTANCE.DEFAULT_UPLOAD_CACHE_PATH + File.separator + fileName;

                                Intent intent = new Intent();
                                // Item 0 tells the camera to write straight to mediaFilePath
                                // (result 1002); item 1 opens a gallery picker whose chosen URI is
                                // resolved later (result 1003).
                                if (which == 0) {
                                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, UiCommon.INSTANCE.getOutputMediaFileUri(mediaFilePath));
                                    startActivityForResult(intent, 1002);
                                } else if (which == 1) {
                                    intent.setAction(Intent.ACTION_GET_CONTENT);//使用Intent.ACTION_GET_CONTENT这个Action
                                    intent.setType("image/*");//查看类型 
                                    startActivityForResult(Intent.createChooser(intent, "请选择照片"), 1003);
                                }
							}
                		})
                		.show();
                break;
            case R.id.addressEt:
                Intent it = new Intent();
                it.setClass(AddMerchantActivity.this, ModifyLocationActivity.class);
                // The picker returns its address and coordinates under code 1006, handled in
                // onActivityResult.
                startActivityForResult(it, 1006);
                break;
            case R.id.submit_button: {
            	String merchantName = nameEt.getText().toString();
            	String merchantAddress = addressEt.getText().toString();
            	
            	if(CommonUtil.isEmptyString(merchantName)) {
            		Toast.makeText(AddMerchantActivity.this, "请输入餐馆名称", Toast.LENGTH_SHORT).show();
            		nameEt.requestFocus();
            	} else if(CommonUtil.isEmptyString(merchantAddress)) {
            		Toast.makeText(AddMerchantActivity.this, "请输入餐馆地址", Toast.LENGTH_SHORT).show();
            		addressEt.requestFocus();
            	} else {
	            	mProgressDialog = ProgressDialog.show(AddMerchantActivity.this, "", "提交信息中...", true, true);
	                if (mServiceAdapter.isServiceReady()) {
	                	// Both coordinates at 0.0 means neither geocoding nor the picker supplied
	                	// a point, so the current fix is converted instead, or 0.0/0.0 is sent if
	                	// there is none. Note that merchantModify takes longitude before latitude.
	                	if(lat == 0.0 && lng == 0.0) {
	                		if(MerchantApp.currentLocation != null) {
		                    	GeoPoint bdp = LatLonUtil.fromWgs84ToBaidu(MerchantApp.currentLocation.getLatitude(), MerchantApp.currentLocation.getLongitude());
		                    	// E6 values are microdegrees, so a latitude of 31230000 becomes
		                    	// 31.23 after dividing by 1E6.
		                    	mServiceAdapter.merchantModify("Mres", merchantName, merchantAddress, "", "", bdp.getLongitudeE6() / 1E6, bdp.getLatitudeE6() / 1E6, "BAIDU_MAP", "");
		                	} else {
		                		mServiceAdapter.merchantModify("Mres", merchantName, merchantAddress, "", "", 0.0, 0.0, "BAIDU_MAP", "");
		                	}
	                	} else {
	                		mServiceAdapter.merchantModify("Mres", merchantName, merchantAddress, "", "", lng, lat, "BAIDU_MAP", "");
	                	}
	                }
            	}
                break;
            }
            default:
                break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, leaving the address, coordinates and cover
        // unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1006) {
                // Missing coordinate extras default to 0, which makes the next submit fall back to
                // the current location.
                addressEt.setText(data.getStringExtra("com.quavivio.ephone.MERCHANT_LOCATION"));
            	lat = data.getDoubleExtra("com.quavivio.merchant.LAT", 0);
            	lng = data.getDoubleExtra("com.quavivio.merchant.LNG", 0);
            }  else if (requestCode == 1002) {
                //上传拍照后图片到我们的服务器
                new UploadMerchantImageTask().execute((Void)null);
            } else if (requestCode == 1003) {
                // Content URIs are resolved to a filesystem path through the MediaStore DATA
                // column; other schemes such as file use the URI path directly.
                Uri uri = data.getData();
                String scheme = uri.getScheme();
                if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                    String[] filePathColumn = { Media.DATA };
                    Cursor cursor = managedQuery(uri, filePathColumn, null, null, null);
                    int column_index = cursor.getColumnIndexOrThrow(Media.DATA);
                    cursor.moveToFirst();
                    mediaFilePath = cursor.getString(column_index);
                } else {
                    mediaFilePath = uri.getPath();
                }

                new UploadMerchantImageTask().execute((Void)null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mServiceAdapter != null) {
            mServiceAdapter.doUnbindService();
        }
        // Stops the map manager that onCreate started; the service is unbound first.
        mBMapMan.stop();
    }
    
    private void initSearch() {
    	mSearch = new MKSearch();
		mSearch.init(mBMapMan, new MKSearchListener() {

			@Override
			public void onGetAddrResult(MKAddrInfo res, int error) {
			    // A non-zero error code or a null result leaves the address field and coordinates
			    // as they were.
			    if (error != 0 || res == null) {
			        Toast.makeText(AddMerchantActivity.this, "地址解析失败！", Toast.LENGTH_LONG).show();

			        return;
			    }
			    addressEt.setText(res.strAddr);
            	// geoPt is in microdegrees; dividing by 1E6 gives the degree values that submit
            	// later sends.
            	lat = res.geoPt.getLatitudeE6() / 1E6;
            	lng = res.geoPt.getLongitudeE6() / 1E6;
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int iError) {
			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult res,
					int error) {
			}

			@Override
			public void onGetPoiResult(MKPoiResult res, int arg1, int error) {
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult res,
					int error) {
			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult res,
					int error) {
			}
		});
    }
    
    /**
     * Runs the upload off the UI thread and, on success, refreshes the cover preview and the
     * stored login user.
     */
    private class UploadMerchantImageTask extends AsyncTask<Void, Void, User> {
        @Override
        protected void onPreExecute() {
            // This dialog is not cancelable, unlike the submit dialog, so the user waits until
            // onPostExecute dismisses it.
            mProgressDialog = ProgressDialog.show(AddMerchantActivity.this, "", "上传图片中...", true, false);
        }

        @Override
        protected User doInBackground(Void... params) {
            User result = null;
            try {
                // The source image is re-encoded into a new file whose path replaces
                // mediaFilePath; a null path skips the upload and yields a null result.
                mediaFilePath = UiCommon.INSTANCE.decodeBitmapFromFileToSD(mediaFilePath, captureTime, 1);

                if (mediaFilePath != null) {
                    MerchantAPIClient client = new MerchantAPIClient();
                    
                    result = client.uploadHead("http://file.upload-host.example/v1/accounts/upload", mediaFilePath, fileName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(User result) {
            mProgressDialog.dismiss();

            if (result != null && result.success) {
                Toast.makeText(AddMerchantActivity.this, "上传图片成功", Toast.LENGTH_SHORT).show();
                // The preview is decoded at the screen width minus 20dp by 200dp, which keeps a
                // large photo from being loaded at full size.
                int merchantImageWidth = UiCommon.INSTANCE.getScreenWidthPixels(AddMerchantActivity.this)
                        - (int)UiCommon.INSTANCE.convertDip2Pixel(20);
                int merchantImageHeight = (int)UiCommon.INSTANCE.convertDip2Pixel(200);
                Bitmap previewBitmap = UiCommon.INSTANCE.decodeBitmapFromFile(mediaFilePath
                        , merchantImageWidth, merchantImageHeight);
                if (previewBitmap != null) {
                    cover.setImageBitmap(previewBitmap);
                }
                
                // As with the modify reply, the uploaded-user response replaces the login user
                // only after the existing password is copied over.
                result.password = MerchantApp.loginUser.password;
                MerchantApp.loginUser = result;
                CommonUtil.saveLastLoginedUser(MerchantApp.loginUser, AddMerchantActivity.this);
            } else {
                Toast.makeText(AddMerchantActivity.this, "上传图片失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
