/*
 * Shows each merchant in the shared merchantList as a map marker and drives one popup view for the
 * selected merchant. notifyDataSetChanged rebuilds every item from the list and picks its colour:
 * yellow for the logged-in user's own merchant, red for the selected one, green for the rest. A
 * marker tap stores the merchant's user id in id, rebuilds the markers, moves the popup onto the
 * marker and fills it in. A tap elsewhere on the map clears id and hides the popup. Markers from
 * the list appear only after notifyDataSetChanged has run, because that method calls populate.
 */
package com.quavivio.merchant.map.bmap;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapController;
import com.baidu.mapapi.MapView;
import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.activity.MerDetailActivity;
import com.quavivio.merchant.bean.Merchant;
import com.quavivio.merchant.bean.MerchantInfo;
import com.quavivio.merchant.util.LatLonUtil;

import java.util.ArrayList;

public class MerchantItemizedOverlay extends ItemizedOverlay<MerchantOverlayItem1> {
	private ArrayList<MerchantOverlayItem1> mOverlays = new ArrayList<MerchantOverlayItem1>();
	private Drawable merchantGreenMarker;
	private Drawable merchantRedMarker;
	private Drawable merchantYellowMarker;
	private MapView mapView;
	private MapController mapController;
	
	private View merchantPopView;
	private TextView merchantNameTv,merchantAddressTv;
	private Button merchantDetailBtn;
	
	/**
	 * User id of the selected merchant, which is drawn red. The empty string means nothing is
	 * selected; it is reset by a tap on empty map.
	 */
	private String id = "";

	/**
	 * The caller's list is kept by reference, so later edits to it show on the map only after
	 * notifyDataSetChanged.
	 */
	private ArrayList<Merchant> merchantList;
	
	public MerchantItemizedOverlay(Drawable defaultMarker,Drawable merchantGreenMarker,Drawable merchantYellowMarker,Drawable merchantRedMarker,MapView mapView,ArrayList<Merchant> merchantList) {
		super(boundCenterBottom(defaultMarker));
		this.merchantGreenMarker = merchantGreenMarker;
		this.merchantYellowMarker = merchantYellowMarker;
		this.merchantRedMarker = merchantRedMarker;
		this.mapView = mapView;
		this.mapController = mapView.getController();
	
		// The map view must already hold a child with id merchant_pop_view, because its three
		// child views are looked up here, once.
		merchantPopView = mapView.findViewById(R.id.merchant_pop_view);
		merchantNameTv= (TextView)merchantPopView.findViewById(R.id.merchantNameTv);
		merchantAddressTv= (TextView)merchantPopView.findViewById(R.id.merchantAddressTv);
		merchantDetailBtn = (Button)merchantPopView.findViewById(R.id.merchantDetailBtn);
		this.merchantList = merchantList;
	}
	
	
	@Override
	protected MerchantOverlayItem1 createItem(int i) {
		return mOverlays.get(i);
	}
	@Override
	public int size() {
		return mOverlays.size();
	}
	public void notifyDataSetChanged(){
		mOverlays.clear();
		// Every merchant needs a non-null user, since its user id is read for the colour and may
		// be read for the position.
		for(int i=0,len=merchantList.size();i<len;i++){
			GeoPoint geoPoint = null;
			final Merchant merchant = merchantList.get(i);
			// If either lat or lng is 0, the owner's position is used instead and is not converted
			// from WGS84. For example, user lat 39.9 becomes 39900000 microdegrees; the cast
			// truncates toward zero.
			if(merchant.lat!=0&&merchant.lng!=0){
				geoPoint = LatLonUtil.fromWgs84ToBaidu(merchant.lat, merchant.lng);
			}else{
				geoPoint = new GeoPoint((int)(merchant.user.lat*1e6),(int)(merchant.user.lng*1e6));
			}
			MerchantOverlayItem1 moi = new MerchantOverlayItem1(geoPoint,"","",merchant);
			
			// The order of the checks matters: a selected merchant that belongs to the logged-in
			// user stays yellow, because the own-merchant check comes first.
			if((MerchantApp.loginUser!=null)&&merchant.user.id.equals(MerchantApp.loginUser.id)){
				moi.setMarker(merchantYellowMarker);
			}else if(merchant.user.id.equals(id)){
				moi.setMarker(merchantRedMarker);
			}else{
				moi.setMarker(merchantGreenMarker);
			}
			
			
			mOverlays.add(moi);
		}
		
		// populate makes the base class read size and createItem again, so the rebuilt items are
		// the ones drawn and hit-tested.
		populate();
	}
	@Override
	protected boolean onTap(int i) {
		MerchantOverlayItem1 moi = mOverlays.get(i);
		

		final Merchant merchant = moi.getMerchant();
		if (merchant.user != null) {
			id = merchant.user.id;
		}
		
		// The markers are rebuilt so the newly tapped merchant turns red and the one selected
		// before turns green.
		notifyDataSetChanged();
		setFocus(moi);
		
		// The listener is replaced on every tap, so the button opens details for the merchant
		// tapped last. That merchant goes to MerDetailActivity as a Serializable extra.
		merchantDetailBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putSerializable("com.quavivio.ephone.MERCHANT_DETAIL", merchant);
				Intent intent = new Intent();
				intent.setClass(mapView.getContext(), MerDetailActivity.class);
				intent.putExtras(bundle);
				mapView.getContext().startActivity(intent);
			}
		});
		// The popup is re-anchored at the marker's point, with its bottom centre on the point.
		mapView.updateViewLayout(merchantPopView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, moi.getPoint(),
                MapView.LayoutParams.BOTTOM_CENTER));
		mapController.animateTo(moi.getPoint());
		if(merchant.user!=null){
			MerchantInfo mi = merchant.user.merchantInfo;
			if(mi!=null){
				// A null name or address leaves the text set by an earlier tap in place.
				if(mi.name!=null){
					merchantNameTv.setText(mi.name);
				}
				if(mi.address!=null){
					merchantAddressTv.setText(mi.address);
				}
			}
		}
		merchantPopView.setVisibility(View.VISIBLE);
		// Returning true reports the tap as handled.
		return true;
	}
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// This reset runs before the base class handles the tap.
		id = "";
		notifyDataSetChanged();
		merchantPopView.setVisibility(View.GONE);
		return super.onTap(p, mapView);
	}
}
