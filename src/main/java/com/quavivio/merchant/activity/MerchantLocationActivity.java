/*
 * Shows one merchant, received as a serialized intent extra, as a marker on a Baidu map and opens
 * on its location. onCreate wraps the merchant in a one-element list and hangs a hidden popup view
 * on the map. It sizes three colored markers and hands them with the list to an itemized overlay,
 * taps that overlay's first item, then centers the map there at zoom 17. The shared map manager
 * from MerchantApp runs only between onResume and onPause, and the back button closes the screen.
 */
package com.quavivio.merchant.activity;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.Overlay;
import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.bean.Merchant;
import com.quavivio.merchant.bean.MerchantInfo;
import com.quavivio.merchant.map.bmap.MerchantItemizedOverlay;
import com.quavivio.merchant.map.bmap.MerchantOverlay;

import java.util.ArrayList;
import java.util.List;

public class MerchantLocationActivity extends ExMapActivity implements OnClickListener{

	private Button backBtn;

	private TextView addressView;

	private TextView titleTv;

	private Merchant merchant;
	/**
	 * Passed to the overlay as its item list; here it only ever holds the one merchant from the
	 * intent, which getItem(0) below relies on.
	 */
	private ArrayList<Merchant> merchantList = new ArrayList<Merchant>();

	// Add marker
	private MapView mMapView;
	private MapController mMapController;
	private List<Overlay> mOverlays;
	private MerchantOverlay merchantLocationOverlay;
	private MerchantItemizedOverlay merchantItemizedOverlay;
	private View popupView;
	private View merchantPopView;
	private Drawable defaultMarker;
	private Drawable merchantGreenMarker;
	private Drawable merchantYellowMarker;
	private Drawable merchantRedMarker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_location);
		super.initMapActivity(MerchantApp.mApp.getBMapMan());
		// Precondition: this extra must hold a merchant whose user is non-null, since addBtnEvent
		// reads merchant.user.merchantInfo directly.
		merchant = (Merchant)getIntent().getSerializableExtra("com.quavivio.ephone.MERCHANT_LOCATION");
		
		mMapView = (MapView) findViewById(R.id.bmapView);
		mOverlays = mMapView.getOverlays();
		merchantList.add(merchant);
		merchantPopView = LayoutInflater.from(this).inflate(R.layout.merchant_pop_view, null);
		merchantPopView.setId(R.id.merchant_pop_view);
		mMapView.addView(merchantPopView,
				new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, 
						LayoutParams.WRAP_CONTENT,
						null, MapView.LayoutParams.BOTTOM_CENTER));
		// The popup is attached hidden, and its detail button stays gone on this screen.
		merchantPopView.setVisibility(View.GONE);
		merchantPopView.findViewById(R.id.merchantDetailBtn).setVisibility(View.GONE);
		
		Resources res = getResources();
		defaultMarker = res.getDrawable(R.drawable.nothing);
		merchantGreenMarker = res.getDrawable(R.drawable.merchant_green_marker);
		merchantYellowMarker = res.getDrawable(R.drawable.merchant_yellow_marker);
		merchantRedMarker = res.getDrawable(R.drawable.merchant_red_marker);
		// Each bound places the image above its anchor and centered on it: a 40x60 marker gets
		// (-20,-60,20,0), so its bottom middle lands on the merchant's point instead of its
		// top-left corner.
		merchantGreenMarker.setBounds(-merchantGreenMarker.getIntrinsicWidth() / 2,
				-merchantGreenMarker.getIntrinsicHeight(),
				merchantGreenMarker.getIntrinsicWidth() / 2, 0);
		merchantYellowMarker.setBounds(-merchantYellowMarker.getIntrinsicWidth() / 2,
				-merchantYellowMarker.getIntrinsicHeight(),
				merchantYellowMarker.getIntrinsicWidth() / 2, 0);
		merchantRedMarker.setBounds(-merchantRedMarker.getIntrinsicWidth() / 2,
				-merchantRedMarker.getIntrinsicHeight(),
				merchantRedMarker.getIntrinsicWidth() / 2, 0);
		merchantItemizedOverlay = new MerchantItemizedOverlay(defaultMarker,merchantGreenMarker, merchantYellowMarker, merchantRedMarker, mMapView, merchantList);
		mOverlays.add(merchantItemizedOverlay);
		merchantItemizedOverlay.notifyDataSetChanged();
		
		// Reads the point back from the overlay's single item, then calls onTap with it as if the
		// user had touched the marker.
		final GeoPoint geoPoint = merchantItemizedOverlay.getItem(0).getPoint();
		merchantItemizedOverlay.onTap(geoPoint, mMapView);
		
		mMapController = mMapView.getController();
		mMapController.animateTo(geoPoint);
		mMapController.setCenter(geoPoint);
		mMapController.setZoom(17);
		
		
		addBtnEvent();
		

	}

	/**
	 * Sets the title to the merchant's name, keeping the layout's text when merchantInfo or its
	 * name is null, and routes the back button to onClick.
	 */
	private void addBtnEvent(){
		titleTv = (TextView)findViewById(R.id.titleTv);
		MerchantInfo merchantInfo = merchant.user.merchantInfo;
		if (merchantInfo != null && merchantInfo.name != null){
			titleTv.setText(merchantInfo.name);
		}
		backBtn = (Button)findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
	}


	@Override
	protected void onResume() {
		// The app-wide map manager is started each time the screen comes to the front and stopped
		// on pause, so it runs only while this map is visible.
		MerchantApp.mApp.getBMapMan().start();
		super.onResume();
	}

	@Override
	protected void onPause() {
		MerchantApp.mApp.getBMapMan().stop();
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();

		// Only the back button is registered, so any other view id does nothing.
		if(vId == backBtn.getId()){
			finish();
		}

	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

}
