/*
 * Lets a logged-in merchant pick a shop location on a Baidu map and return it to the caller. The
 * map is centered on the merchant's saved coordinates, or on the device's current fix (converted
 * from WGS84 to Baidu coordinates) when both saved values are zero. A typed address is sent
 * through MKSearch, and its listener recenters the map and moves the marker overlay
 * asynchronously. Submitting returns the address text plus the map center in degrees as the
 * activity result. In view-only mode the submit button and search bar are hidden.
 */
package com.quavivio.merchant.activity;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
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
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.MyLocationOverlay;
import com.baidu.mapapi.Overlay;
import com.baidu.mapapi.Projection;
import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.activity.bean.ModifyLocationActivityFormBean;
import com.quavivio.merchant.biz.impl.Biz;
import com.quavivio.merchant.biz.impl.ModifyLocationBiz;
import com.quavivio.merchant.util.CommonUtil;
import com.quavivio.merchant.util.LatLonUtil;
import com.quavivio.merchant.widget.SearchBar;

/**
 * 修改位置界面。
 *
 */
public class ModifyLocationActivity extends ExMapActivity {
    /**
     * Shared map manager from the application object; stays null until initBaiduMap runs, which is
     * why onDestroy checks it.
     */
    private BMapManager mBMapMan = null;
    private ModifyLocationActivityFormBean mActivityFormBean;
    private Biz modifyLocationBiz;

    private MKSearch mSearch;
    private GetGeoOverlay mGetGeoOverlay;
    private MyLocationOverlay mMyLocationOverlay;

    /**
     * Set from the intent extra; when true the screen only displays the location and cannot submit
     * one.
     */
    private boolean justShowLocation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Without a login, onCreate returns before any layout or field is set up, so every later
        // method that touches these fields relies on the null checks in onDestroy.
        if (MerchantApp.loginUser == null) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_LONG).show();
            return;
        }

        setContentView(R.layout.activity_modify_location2);

        justShowLocation = getIntent().getBooleanExtra("com.quavivio.merchant.JUST_SHOW_LOCATION", false);

        mActivityFormBean = new ModifyLocationActivityFormBean(this);
        modifyLocationBiz = new ModifyLocationBiz(this, mActivityFormBean);

        // Order matters: initSearch passes mBMapMan to mSearch.init, so the manager must be
        // fetched and started first.
        initBaiduMap();
        initSearch();

        mGetGeoOverlay = new GetGeoOverlay();
        // The marker starts at the saved coordinates even when both are zero; the geocode
        // callbacks move it later.
        mGetGeoOverlay.setGeopoint(LatLonUtil.fromLatLngToGeoPoint(MerchantApp.loginUser.lat, MerchantApp.loginUser.lng));

        // Both values zero is treated as "no saved location"; if there is also no current fix, the
        // map keeps its default center.
        if (MerchantApp.loginUser.lat == 0 && MerchantApp.loginUser.lng == 0) {
            if (MerchantApp.currentLocation != null)
                mActivityFormBean
                        .getMapView()
                        .getController()
                        .setCenter(
                                LatLonUtil.fromWgs84ToBaidu(MerchantApp.currentLocation.getLatitude(),
                                        MerchantApp.currentLocation.getLongitude()));
        } else {
            mActivityFormBean.getMapView().getController()
                    .setCenter(LatLonUtil.fromLatLngToGeoPoint(MerchantApp.loginUser.lat, MerchantApp.loginUser.lng));
        }

        // Zoom level 17 is applied after centering, whichever branch chose the center.
        mActivityFormBean.getMapView().getController().setZoom(17); // 设置地图zoom级别
        mActivityFormBean.getMapView().getOverlays().add(mGetGeoOverlay);

        // my location overlay
        mMyLocationOverlay = new MyLocationOverlay(this, mActivityFormBean.getMapView());
        mMyLocationOverlay.enableMyLocation();
        mMyLocationOverlay.disableCompass();
        mActivityFormBean.getMapView().getOverlays().add(mMyLocationOverlay);

        // View-only mode removes both ways of changing the location, leaving only back and
        // my-place.
        if (justShowLocation) {
            mActivityFormBean.getSubmitBtn().setVisibility(View.GONE);
            mActivityFormBean.getSearchBar().setVisibility(View.GONE);
        }

        // The search bar is prefilled with the saved address and the cursor moved to its end.
        if (MerchantApp.loginUser.merchantInfo != null) {
            mActivityFormBean.getTitle().setText(MerchantApp.loginUser.merchantInfo.name);
            mActivityFormBean.getSearchBar().getInputEditText().setText(MerchantApp.loginUser.merchantInfo.address);
            mActivityFormBean.getSearchBar().getInputEditText()
                    .setSelection(MerchantApp.loginUser.merchantInfo.address.length());

            // The reverse-geocode result arrives in onGetAddrResult, which only writes the address
            // into the input when it is still empty, so a non-empty saved address is kept and only
            // the map and marker move.
            if (MerchantApp.loginUser.lat == 0 && MerchantApp.loginUser.lng == 0) {
                // 反向地理编码
                if (MerchantApp.currentLocation != null)
                    mSearch.reverseGeocode(LatLonUtil.fromWgs84ToBaidu(MerchantApp.currentLocation.getLatitude(),
                            MerchantApp.currentLocation.getLongitude()));
            }
        }

        // Only the IME search action does work; clearing the input has no effect on the map.
        mActivityFormBean.getSearchBar().setSearchbarEventListener(new SearchBar.SearchbarEventListener() {

            @Override
            public void onIMESearchClick() {
                // geocode returns non-zero when the request could not be issued; otherwise the
                // answer arrives later in onGetAddrResult. The city argument is passed empty.
                if (CommonUtil.isEmptyString(mActivityFormBean.getSearchBar().getInputEditText().getText().toString())) {
                    Toast.makeText(ModifyLocationActivity.this, "请输入地址!", Toast.LENGTH_SHORT).show();
                } else {
                    // geocode
                    if (mSearch.geocode(mActivityFormBean.getSearchBar().getInputEditText().getText().toString(), "") != 0) {
                        Toast.makeText(ModifyLocationActivity.this, "地址解析失败,请重试!", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onInputClear() {

            }
        });

        mActivityFormBean.getSubmitBtn().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (CommonUtil.isEmptyString(mActivityFormBean.getSearchBar().getInputEditText().getText().toString())) {
                    Toast.makeText(ModifyLocationActivity.this, "请输入地址!", Toast.LENGTH_SHORT).show();
                } else {
                    // The map center, not the marker position, is what gets returned, so the user
                    // chooses the location by panning the map.
                    GeoPoint point = mActivityFormBean.getMapView().getMapCenter();
                    Intent intent = new Intent();
                    // Callers must read these exact extra keys.
                    intent.putExtra("com.quavivio.ephone.MERCHANT_LOCATION", mActivityFormBean.getSearchBar().getInputEditText()
                            .getText().toString());
                    // Microdegrees become degrees, for example a latitudeE6 of 39915000 gives
                    // 39.915.
                    intent.putExtra("com.quavivio.merchant.LAT", point.getLatitudeE6() / 1E6);
                    intent.putExtra("com.quavivio.merchant.LNG", point.getLongitudeE6() / 1E6);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        mActivityFormBean.getBackBtn().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mActivityFormBean.getMyPlaceBtn().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showLocation();
            }
        });
    }

    /**
     * getMyLocation stays null until the overlay gets its first fix; the fix is converted from
     * WGS84 to Baidu coordinates before centering.
     */
    private void showLocation() {
        if (mMyLocationOverlay.getMyLocation() != null) {
            GeoPoint geoPoint = LatLonUtil.fromWgs84ToBaidu(mMyLocationOverlay.getMyLocation());
            mActivityFormBean.getMapView().getController().setCenter(geoPoint);
        } else {
            Toast.makeText(ModifyLocationActivity.this, "正在定位...", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One listener serves both geocode and reverse geocode, since both report through
     * onGetAddrResult; every other callback is left empty.
     */
    private void initSearch() {
        mSearch = new MKSearch();
        mSearch.init(mBMapMan, new MKSearchListener() {
            public void onGetPoiResult(MKPoiResult res, int type, int error) {
            }

            // 返回地址信息搜索结果
            public void onGetAddrResult(MKAddrInfo res, int error) {
                // Success requires error 0 and a non-null result; the map center and marker both
                // move to the returned point.
                if (error == 0 && res != null) {
                    mActivityFormBean.getMapView().getController().setCenter(res.geoPt);

                    mGetGeoOverlay.setGeopoint(res.geoPt);

                    if (mActivityFormBean.getSearchBar().getInputEditText().getText().toString().length() == 0) {
                        mActivityFormBean.getSearchBar().getInputEditText().setText(res.strAddr);
                    }
                } else {
                    Toast.makeText(ModifyLocationActivity.this, "地址解析失败！", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {

            }

            @Override
            public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {

            }

            @Override
            public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {

            }

            @Override
            public void onGetBusDetailResult(MKBusLineResult result, int iError) {

            }

            @Override
            public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {

            }
        });

    }

    /**
     * initMapActivity registers the manager with the map activity base before start is called.
     */
    private void initBaiduMap() {
        mBMapMan = MerchantApp.mApp.getBMapMan();
        super.initMapActivity(mBMapMan);
        mBMapMan.start();
    }

    /**
     * Releases the map manager, form bean and business object, each only if onCreate got far
     * enough to create it.
     */
    @Override
    protected void onDestroy() {
        // 未登录时地图与表单均未初始化
        if (mBMapMan != null) {
            mBMapMan.stop();
        }
        if (mActivityFormBean != null) {
            mActivityFormBean.destroy();
        }
        if (modifyLocationBiz != null) {
            modifyLocationBiz.destroy();
        }
        super.onDestroy();
    }

    /**
     * Draws one marker at the chosen geopoint, anchored at its bottom center so the tip sits on
     * the point. For a 40x60 drawable at pixel (200, 300), bounds become left 180, top 240, right
     * 220, bottom 300.
     */
    private class GetGeoOverlay extends Overlay {

        private Drawable mMarkerLast;
        private Drawable mMarkerMy;

        private GeoPoint geopoint;

        public GetGeoOverlay() {
            mMarkerLast = getResources().getDrawable(R.drawable.location);
            mMarkerMy = getResources().getDrawable(R.drawable.people_marker);
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            /*
             * Projection接口用于屏幕像素坐标和经纬度坐标之间的变换。
             */
            Projection mProjection = mapView.getProjection();
            // 绘制最后点击的位置
            if (getGeopoint() != null) {
                // Passing null asks the projection to allocate a new Point for the screen
                // coordinates.
                Point p = mProjection.toPixels(getGeopoint(), null);
                int left = p.x - (mMarkerLast.getIntrinsicWidth() / 2);
                int top = p.y - (mMarkerLast.getIntrinsicHeight());
                mMarkerLast.setBounds(left, top, left + mMarkerLast.getIntrinsicWidth(), top
                        + mMarkerLast.getIntrinsicHeight());
                mMarkerLast.draw(canvas);
            }

            // The superclass draw runs after the marker is painted.
            super.draw(canvas, mapView, shadow);
        }

        public GeoPoint getGeopoint() {
            return geopoint;
        }

        public void setGeopoint(GeoPoint geopoint) {
            this.geopoint = geopoint;
        }

    }
}
