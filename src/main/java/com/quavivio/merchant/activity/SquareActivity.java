/*
 * Shows nearby merchants as markers on a map and refreshes them from a bound service as the user
 * pans, zooms or changes the merchant type. onCreate sets up location updates, binds the
 * ServiceAdapter and builds the layout. Once serviceReady fires, a GetNearbyMerchantsTask sends
 * the visible map corners to the service. callback then sorts the reply by distance, may reframe
 * the map, puts the logged-in user first and refills the list that the marker overlay shares. The
 * comparator reads the device position from MerchantApp.currentLocation, which onLocationChanged
 * keeps current.
 */
package com.quavivio.merchant.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MKMapViewListener;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.Projection;
import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.bean.Merchant;
import com.quavivio.merchant.bean.MerchantList;
import com.quavivio.merchant.map.bmap.MerchantItemizedOverlay;
import com.quavivio.merchant.service.ServiceAdapter;
import com.quavivio.merchant.util.LatLonUtil;
import com.quavivio.merchant.util.Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SquareActivity extends ExMapActivity implements ServiceAdapter.ServiceAdapterCallback, MKMapViewListener, LocationListener, View.OnClickListener {
	private String TAG = SquareActivity.class.getSimpleName();

	MapView mMapView = null;
	private MapController mMapController;
	private List<Overlay> mOverlays;
	private MyLocationOverlay mMyLocationOverlay;
	private ServiceAdapter mServiceAdapter;

	/**
	 * Map centre saved in onPause and restored in onRestart; null until the first pause.
	 */
	private GeoPoint center;

	/**
	 * Built with no Looper argument while the activity is constructed, so posted tasks run on the
	 * main thread alongside the map and callback code.
	 */
	private Handler mHandler = new Handler();

	// 按与当前位置的距离排序
	private Comparator<Merchant> comparator = new Comparator<Merchant>() {
		@Override
		public int compare(Merchant lhs, Merchant rhs) {
			if (MerchantApp.currentLocation != null) {
				return (int) (LatLonUtil.getDistance(MerchantApp.currentLocation.getLongitude(), MerchantApp.currentLocation.getLatitude(), lhs.lng, lhs.lat) - LatLonUtil.getDistance(MerchantApp.currentLocation.getLongitude(), MerchantApp.currentLocation.getLatitude(), rhs.lng, rhs.lat));
			}
			return 0;
		}
	};

	/**
	 * Starting zoom, replaced by the map's actual level in each onPause.
	 */
	private int zoomLevel = 14;
	/**
	 * Type sent with every request; the initial value matches what the radio1 case sets.
	 */
	private String showMType = "Mres";
	private ArrayList<Merchant> merchants = new ArrayList<Merchant>();

	/**
	 * Id returned by the most recent request; callback ignores replies with any other id, so only
	 * the newest answer is shown. It stays -1 until a request is sent.
	 */
	private int getNearbyMerchantsTaskID = -1;
	/**
	 * Two instances whose flag is passed to the service. Whichever one getNearbyMerchantsTask
	 * holds when a reply arrives decides whether callback reframes the map: task0 does, task1 does
	 * not.
	 */
	private Runnable getNearbyMerchantsTask0 = new GetNearbyMerchantsTask(0);
	private Runnable getNearbyMerchantsTask1 = new GetNearbyMerchantsTask(1);
	private Runnable getNearbyMerchantsTask = getNearbyMerchantsTask0;

	/**
	 * State last recorded by onMapMoveFinish. Starting at 0 and null, the first call can trigger
	 * no fetch and only records the state.
	 */
	int oldZoomLevel = 0;
	GeoPoint oldCenter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.square_layout);
		super.initMapActivity(MerchantApp.mApp.getBMapMan());
		locationManager = MerchantApp.mApp.getBMapMan().getLocationManager();
		locationManager.enableProvider(0);
		locationManager.enableProvider(1);
		locationManager.setLocationCoordinateType(0);
		locationManager.setNotifyInternal(10, 2);
		// Binding is asynchronous; the first fetch waits for serviceReady.
		mServiceAdapter = new ServiceAdapter(getApplicationContext(), this);
		mServiceAdapter.doBindService();
		initLayout();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This screen is the left tab, so it is highlighted again whenever it returns to the
		// front.
		reset();
		leftBtn.setBackgroundResource(R.drawable.square_pressed);
		leftIv.setImageResource(R.drawable.square_icon_pressed);
		// The listener and location updates are registered on every resume and removed in onPause,
		// so the map manager only runs while visible.
		mMapView.regMapViewListener(MerchantApp.mApp.getBMapMan(), this);
		locationManager.requestLocationUpdates(this);
		MerchantApp.mApp.getBMapMan().start();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Worked case: level 14 is set to 13 and then back to 14, while level 3 or lower goes one
		// up instead, e.g. 3, then 4, then 3.
		mMapView.getController().setCenter(center);
		// 先切换到相邻缩放级别，再恢复原级别
		if (zoomLevel > 3 && zoomLevel <= 18) {
			mMapView.getController().setZoom(zoomLevel - 1);
		} else {
			mMapView.getController().setZoom(zoomLevel + 1);
		}
		mMapView.getController().setZoom(zoomLevel);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved here so onRestart can put the map back where the user left it.
		zoomLevel = mMapView.getZoomLevel();
		center = mMapView.getMapCenter();
		locationManager.removeUpdates(this);
		MerchantApp.mApp.getBMapMan().stop();
	}

	private LinearLayout leftBtn;
	private LinearLayout centerBtn;
	private LinearLayout rightBtn;

	private ImageView leftIv;
	private ImageView centerIv;
	private ImageView rightIv;

	private RadioGroup microblogType;

	private Button myPlaceBtn;
	private Button listBtn;

	/**
	 * Looks up the tab and filter views, wires clicks, and builds the map with its popup, markers
	 * and overlays; must run after setContentView.
	 */
	private void initLayout() {
		leftBtn = (LinearLayout) findViewById(R.id.left_button);
		centerBtn = (LinearLayout) findViewById(R.id.center_button);
		rightBtn = (LinearLayout) findViewById(R.id.right_button);
		leftIv = (ImageView) findViewById(R.id.leftIv);
		centerIv = (ImageView) findViewById(R.id.centerIv);
		rightIv = (ImageView) findViewById(R.id.rightIv);
		listBtn = (Button) findViewById(R.id.listBtn);
		leftBtn.setOnClickListener(this);
		centerBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		listBtn.setOnClickListener(this);
		// The left tab is the current screen, so clicking it is disabled.
		leftBtn.setEnabled(false);

		myPlaceBtn = (Button) findViewById(R.id.my_place_button);
		myPlaceBtn.setOnClickListener(this);

		microblogType = (RadioGroup) findViewById(R.id.microblogTypeGroup);

		// Shown at once and dismissed by the first reply of type 1014; the user can cancel it.
		dialog = ProgressDialog.show(this, "", "正在获取数据...", true);
		dialog.setCancelable(true);
		microblogType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each type change shows the dialog again until the next reply arrives.
				if (dialog != null && !dialog.isShowing()) {
					dialog.show();
				}
				// Every case sets the type and reposts task0, so the reply reframes the map around
				// the new results. removeCallbacks first drops an unsent post of task0, so it runs
				// only once.
				switch (checkedId) {
				case R.id.radio0:
					showMType = "";
					//启动新任务
					getNearbyMerchantsTask = getNearbyMerchantsTask0;
					mHandler.removeCallbacks(getNearbyMerchantsTask);
					mHandler.post(getNearbyMerchantsTask);
					break;
				case R.id.radio1:
					showMType = "Mres";
					//启动新任务
					getNearbyMerchantsTask = getNearbyMerchantsTask0;
					mHandler.removeCallbacks(getNearbyMerchantsTask);
					mHandler.post(getNearbyMerchantsTask);
					break;
				case R.id.radio2:
					showMType = "Mhotel";
					//启动新任务
					getNearbyMerchantsTask = getNearbyMerchantsTask0;
					mHandler.removeCallbacks(getNearbyMerchantsTask);
					mHandler.post(getNearbyMerchantsTask);
					break;
				case R.id.radio3:
					showMType = "Msce";
					//启动新任务
					getNearbyMerchantsTask = getNearbyMerchantsTask0;
					mHandler.removeCallbacks(getNearbyMerchantsTask);
					mHandler.post(getNearbyMerchantsTask);
					break;
				}
			}
		});

		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapController = mMapView.getController();
		mOverlays = mMapView.getOverlays();

		mMapView.setDoubleClickZooming(true);
		mMapView.getController().setZoom(zoomLevel);
		merchantPopView = LayoutInflater.from(this).inflate(R.layout.merchant_pop_view, null);
		merchantPopView.setId(R.id.merchant_pop_view);
		// 将PopView 添加到MapView中
		mMapView.addView(merchantPopView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));
		// 隐藏merchantPopView
		merchantPopView.setVisibility(View.GONE);

		Resources res = getResources();

		defaultMarker = res.getDrawable(R.drawable.nothing);
		merchantGreenMarker = res.getDrawable(R.drawable.merchant_green_marker);
		merchantYellowMarker = res.getDrawable(R.drawable.merchant_yellow_marker);
		merchantRedMarker = res.getDrawable(R.drawable.merchant_red_marker);
		// Centres each pin horizontally and puts its bottom edge on the point: a 40×60 drawable
		// gets bounds (-20, -60, 20, 0).
		merchantGreenMarker.setBounds(-merchantGreenMarker.getIntrinsicWidth() / 2, -merchantGreenMarker.getIntrinsicHeight(), merchantGreenMarker.getIntrinsicWidth() / 2, 0);
		merchantYellowMarker.setBounds(-merchantYellowMarker.getIntrinsicWidth() / 2, -merchantYellowMarker.getIntrinsicHeight(), merchantYellowMarker.getIntrinsicWidth() / 2, 0);
		merchantRedMarker.setBounds(-merchantRedMarker.getIntrinsicWidth() / 2, -merchantRedMarker.getIntrinsicHeight(), merchantRedMarker.getIntrinsicWidth() / 2, 0);

		// The overlay keeps the same merchants list object; callback refills that list in place
		// and calls notifyDataSetChanged, so the field must never be reassigned.
		merchantItemizedOverlay = new MerchantItemizedOverlay(defaultMarker, merchantGreenMarker, merchantYellowMarker, merchantRedMarker, mMapView, merchants);
		// Added now so the user's position shows before any merchants load; callback later re-adds
		// it after clearing overlays.
		mMyLocationOverlay = new MyLocationOverlay(this, mMapView);
		mMyLocationOverlay.enableMyLocation();
		mMyLocationOverlay.disableCompass();
		mMapView.getOverlays().add(mMyLocationOverlay);
	}

	@Override
	public void serviceReady() {
		// The first fetch uses task0 so its reply frames all results. Posts made before this point
		// do nothing, because run checks isServiceReady.
		getNearbyMerchantsTask = getNearbyMerchantsTask0;
		mHandler.post(getNearbyMerchantsTask);
		mServiceAdapter.checkVersionUpdates();
	}

	@Override
	protected void onDestroy() {
		// dialog is created in initLayout, so it is non-null here.
		mServiceAdapter.doUnbindService();
		dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// 清除保存于内存中的缓存的所有图片资源
		MerchantApp.imageCache.clearCaches();
		Intent intent = new Intent(this, NothingActivity.class);
		//清除多余Activity实例的代码
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("CloseAll", true);
		// 启动并清除中间Activity
		startActivity(intent);
		// 关闭Activity
		finish();
		super.onBackPressed();
	}

	@Override
	public void callback(int messageId, Result result) {
		try {
			if (result == null) {
				return;
			}
			switch (result.requestType) {
			case 1014:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				if (messageId == getNearbyMerchantsTaskID) {
					// A null result object or list shows a toast; the map is still invalidated
					// below.
					if (result.obj != null) {
						MerchantList merchantList = (MerchantList) result.obj;
						if (merchantList != null && merchantList.merchantList != null) {
							// 排序
							Collections.sort(merchantList.merchantList, comparator);
							// 只在首次调用时才变换地图可视区域，实现加载更多而不改变当前可视区域的功能
							if (getNearbyMerchantsTask == getNearbyMerchantsTask0 && !merchantList.merchantList.isEmpty()) {
								// 确定可视区域对象
								double minLat = 0, maxLat = 0, minLng = 0, maxLng = 0;
								// The map is reframed only when the pending task is
								// getNearbyMerchantsTask0, which is posted at startup and on a
								// type change. Replies to getNearbyMerchantsTask1 leave the view
								// as it is, and so does an empty list. All four bounds start at 0,
								// so the first merchant seeds each of them.
								for (Merchant m : merchantList.merchantList) {
									if (0 == minLat) {
										minLat = m.lat;
									}
									if (0 == maxLat) {
										maxLat = m.lat;
									}
									if (0 == minLng) {
										minLng = m.lng;
									}
									if (0 == maxLng) {
										maxLng = m.lng;
									}
									// Worked case: latitudes 30.1, 30.5 and 30.3 give min 30.1 and
									// max 30.5.
									if (m.lat < minLat) {
										minLat = m.lat;
									}
									if (m.lat > maxLat) {
										maxLat = m.lat;
									}
									if (m.lng < minLng) {
										minLng = m.lng;
									}
									if (m.lng > maxLng) {
										maxLng = m.lng;
									}
								}
								// Midpoint of the box: 30.1 and 30.5 give 30.3. zoomToSpan takes
								// spans in microdegrees, so a 0.4 degree span becomes 400000, and
								// the centre is converted with fromWgs84ToBaidu before it is
								// applied.
								double centerLat = minLat + (maxLat - minLat) / 2d;
								double centerLng = minLng + (maxLng - minLng) / 2d;
								// 变换可视区域来包含所有要显示的覆盖物对象
								mMapView.getController().zoomToSpan((int) ((maxLat - minLat) * 1E6), (int) ((maxLng - minLng) * 1E6));
								// 变换可视区域中心点
								mMapView.getController().setCenter(LatLonUtil.fromWgs84ToBaidu(centerLat, centerLng));
							} // 只在首次调用时才变换地图可视区域，实现加载更多而不改变当前可视区域的功能
							// 显示本人位置
							if (MerchantApp.loginUser != null) {
								// The logged-in user's entry is moved to index 0. If it is absent,
								// a Merchant holding the user at its own position is inserted there. When
								// several entries match, the last one is moved. Every entry needs
								// a non-null user; otherwise the comparison throws and the catch
								// below skips the whole update.
								boolean isExist = false;
								int index = 0;
								for (int i = 0; i < merchantList.merchantList.size(); i++) {
									Merchant merchant = merchantList.merchantList.get(i);
									if (merchant.user.id.equals(MerchantApp.loginUser.id)) {
										isExist = true;
										index = i;
									}
								}
								if (isExist) {
									// remove returns the entry, and adding it at 0 moves it to the
									// front while the other entries keep their order.
									merchantList.merchantList.add(0, merchantList.merchantList.remove(index));
								} else {
									Merchant merchant = new Merchant();
									merchant.user = MerchantApp.loginUser;
									// The user's stored lat and lng go through the two LatLonUtil
									// calls and are then divided by 1E6 to get degrees, the unit
									// the other entries use.
									GeoPoint own = LatLonUtil.fromBaiduToWgs84Maybe(LatLonUtil.fromLatLngToGeoPoint(merchant.user.lat, merchant.user.lng));
									merchant.lat = own.getLatitudeE6() / 1E6;
									merchant.lng = own.getLongitudeE6() / 1E6;
									merchantList.merchantList.add(0, merchant);
								}
							} // 显示本人位置
							// Refilled in place because the overlay and the list screen read this
							// same object.
							merchants.clear();
							merchants.addAll(merchantList.merchantList);
							merchantItemizedOverlay.notifyDataSetChanged();
							// Clearing also removes any other overlay on the map; the two overlays
							// are then added back in a fixed order.
							mOverlays.clear();// 清除所有刷新添加的覆盖物
							mOverlays.add(merchantItemizedOverlay);
							mOverlays.add(mMyLocationOverlay);
						} else {
							Toast.makeText(this, "获取数据失败", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(this, "获取数据失败", Toast.LENGTH_SHORT).show();
					}
					mMapView.invalidate();// 刷新地图显示
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onMapMoveFinish() {
		// 缩放级别变小
		boolean case1 = false;
		if (mMapView.getZoomLevel() < oldZoomLevel) {
			case1 = true;
		}
		// 地图移出当前区域
		boolean case2 = false;
		GeoPoint newCenter = mMapView.getMapCenter();
		Projection p = mMapView.getProjection();
		if (null != oldCenter && null != newCenter) {
			Point oldPoint = p.toPixels(oldCenter, null);
			Point newPoint = p.toPixels(newCenter, null);
			if (Math.abs(oldPoint.x - newPoint.x) > 120 || Math.abs(oldPoint.y - newPoint.y) > 120) {
				case2 = true;
			}
		}
		// 符合触发条件时才触发
		if (case1 || (!case1 && case2)) {
			switch (microblogType.getCheckedRadioButtonId()) {
			case R.id.radio0:
			case R.id.radio1:
			case R.id.radio2:
			case R.id.radio3:
				//删除上次任务
				mHandler.removeCallbacks(getNearbyMerchantsTask);
				getNearbyMerchantsTask = getNearbyMerchantsTask1;
				//启动新任务
				mHandler.postDelayed(getNearbyMerchantsTask, 1000);
				break;
			}
		}
		// 刷新变量
		oldZoomLevel = mMapView.getZoomLevel();
		// Stores a new GeoPoint built from the E6 values instead of keeping the object the map
		// returned.
		oldCenter = new GeoPoint(mMapView.getMapCenter().getLatitudeE6(), mMapView.getMapCenter().getLongitudeE6());
	}

	////////////////////////////////////////////////////// LOCATION-RELATED METHODS
	private MKLocationManager locationManager;
	/**
	 * Null until the first fix; only that first fix recentres the map.
	 */
	private Location lastLocation = null;

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			// Shared through MerchantApp; the distance comparator reads it for sorting.
			MerchantApp.currentLocation = location;
			// 仅在首次定位时移动地图
			if (lastLocation == null) {
				showLocation(location);
			}
			lastLocation = location;
		}
	}

	private void showLocation(Location location) {
		if (location != null) {
			// Degrees become integer microdegrees, e.g. 39.9 becomes 39900000. onMapMoveFinish is
			// then called directly so that this move is checked for a refetch.
			GeoPoint pt = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
			pt = LatLonUtil.fromWgs84ToBaidu(pt);
			mMapView.getController().setCenter(pt);
			onMapMoveFinish();
		} else {
			Toast.makeText(this, "正在定位…", Toast.LENGTH_SHORT).show();
		}
	}

	////////////////////////////////////////////////////// END OF LOCATION-RELATED METHODS

	@Override
	public void onClick(View v) {
		// The centre and right tabs need a login: without one, LoginActivity opens with the
		// target's simple class name under "ENTRANCE".
		switch (v.getId()) {
		case R.id.left_button:
			reset();
			leftBtn.setBackgroundResource(R.drawable.square_pressed);
			leftIv.setImageResource(R.drawable.square_icon_pressed);
			break;
		case R.id.center_button:
			reset();
			centerBtn.setBackgroundResource(R.drawable.my_store_pressed);
			centerIv.setBackgroundResource(R.drawable.my_store_icon_pressed);
			if (MerchantApp.loginUser == null) {// 登录
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("ENTRANCE", MerchantInfoActivity1.class.getSimpleName());
				startActivity(intent);
			} else {
				startActivity(new Intent(this, MerchantInfoActivity1.class));
			}
			break;
		case R.id.right_button:
			reset();
			rightBtn.setBackgroundResource(R.drawable.setting_pressed);
			rightIv.setBackgroundResource(R.drawable.setting_icon_pressed);
			if (MerchantApp.loginUser == null) {// 登录
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("ENTRANCE", SettingActivity.class.getSimpleName());
				startActivity(intent);
			} else {
				startActivity(new Intent(this, SettingActivity.class));
			}
			break;
		case R.id.my_place_button:
			// Centres the map on the overlay's last fix, converted with fromWgs84ToBaidu, and
			// checks the move for a refetch just as a user pan would.
			if (mMyLocationOverlay.getMyLocation() != null) {
				GeoPoint geoPoint = LatLonUtil.fromWgs84ToBaidu(mMyLocationOverlay.getMyLocation());
				mMapView.getController().setCenter(geoPoint);
				onMapMoveFinish();
			} else {
				Toast.makeText(this, "正在定位…", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.listBtn:
			// Passes the current merchants list and a label chosen by the checked type. The
			// ArrayList goes through the Serializable putExtra overload, so Merchant must be
			// serializable.
			switch (microblogType.getCheckedRadioButtonId()) {
			case R.id.radio0:
				Intent intent0 = new Intent(this, NearbyMerchantsActivity.class);
				intent0.putExtra("com.quavivio.ephone.NEARBY_MERCHANTS", merchants);
				intent0.putExtra("com.quavivio.ephone.NEARBY_MERCHANTS_TYPE", "列表");
				startActivity(intent0);
				break;
			case R.id.radio1:
				Intent intent1 = new Intent(this, NearbyMerchantsActivity.class);
				intent1.putExtra("com.quavivio.ephone.NEARBY_MERCHANTS", merchants);
				intent1.putExtra("com.quavivio.ephone.NEARBY_MERCHANTS_TYPE", "餐饮");
				startActivity(intent1);
				break;
			case R.id.radio2:
				Intent intent2 = new Intent(this, NearbyMerchantsActivity.class);
				intent2.putExtra("com.quavivio.ephone.NEARBY_MERCHANTS", merchants);
				intent2.putExtra("com.quavivio.ephone.NEARBY_MERCHANTS_TYPE", "住宿");
				startActivity(intent2);
				break;
			case R.id.radio3:
				Intent intent3 = new Intent(this, NearbyMerchantsActivity.class);
				intent3.putExtra("com.quavivio.ephone.NEARBY_MERCHANTS", merchants);
				intent3.putExtra("com.quavivio.ephone.NEARBY_MERCHANTS_TYPE", "景点");
				startActivity(intent3);
				break;
			}
			break;
		}
	}

	/**
	 * Puts all three tabs back to their normal look before the caller highlights one.
	 */
	private void reset() {
		leftBtn.setBackgroundResource(R.drawable.square_normal);
		centerBtn.setBackgroundResource(R.drawable.my_store_normal);
		rightBtn.setBackgroundResource(R.drawable.setting_normal);
		leftIv.setImageResource(R.drawable.square_icon_normal);
		centerIv.setBackgroundResource(R.drawable.my_store_icon_normal);
		rightIv.setBackgroundResource(R.drawable.setting_icon_normal);
	}

	private Dialog dialog;

	private View merchantPopView;

	private Drawable defaultMarker;
	private Drawable merchantGreenMarker;
	private Drawable merchantYellowMarker;
	private Drawable merchantRedMarker;

	private MerchantItemizedOverlay merchantItemizedOverlay;

	/**
	 * Requests merchants inside the visible map rectangle for the current type.
	 */
	private class GetNearbyMerchantsTask implements Runnable {

		private int flag = 1;

		public GetNearbyMerchantsTask(int flag) {
			// The flag is forwarded as the last argument of getNearbyMerchant.
			this.flag = flag;
		}

		@Override
		public void run() {
			try {
				// If the service is not bound yet, nothing is sent and getNearbyMerchantsTaskID
				// stays unchanged.
				if (mServiceAdapter.isServiceReady()) {
					Log.d(TAG, "getNearbyMerchants()");
					// Pixel (width, 0) is the top-right corner and (0, height) the bottom-left.
					// Both are converted and divided by 1e6 to degrees, and the returned id is
					// stored so callback accepts only this reply.
					GeoPoint topRight = LatLonUtil.fromBaiduToWgs84Maybe(mMapView.getProjection().fromPixels(mMapView.getWidth(), 0));
					GeoPoint bottomLeft = LatLonUtil.fromBaiduToWgs84Maybe(mMapView.getProjection().fromPixels(0, mMapView.getHeight()));
					getNearbyMerchantsTaskID = mServiceAdapter.getNearbyMerchant((double) topRight.getLongitudeE6() / 1e6d, (double) topRight.getLatitudeE6() / 1e6d, (double) bottomLeft.getLongitudeE6() / 1e6d,
							(double) bottomLeft.getLatitudeE6() / 1e6d, "", showMType, 10, this.flag);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
}
