/*
 * Form helper for the location-editing screen: initLayout, run from the base constructor, binds
 * the Baidu MapView, the title, three buttons and a SearchBar by id, then sets the search box
 * hint, and the getters expose these widgets to the screen.
 */
package com.quavivio.merchant.activity.bean;

import android.app.Activity;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.MapView;
import com.quavivio.merchant.R;
import com.quavivio.merchant.widget.SearchBar;

public class ModifyLocationActivityFormBean extends ActivityFormBean {
	
	private MapView mMapView;
	private TextView title;
	private Button submitBtn;
	private Button backBtn;
	private Button myPlaceBtn;
	private SearchBar searchBar;

	public MapView getMapView() {
		return mMapView;
	}



	public Button getBackBtn() {
		return backBtn;
	}
	
	public Button getMyPlaceBtn() {
		return myPlaceBtn;
	}


	public Button getSubmitBtn() {
		return submitBtn;
	}

	public TextView getTitle() {
		return title;
	}

	public ModifyLocationActivityFormBean(Activity activity) {
		super(activity);
	}

	@Override
	public void initLayout() {
		mMapView=(MapView)findViewById(R.id.bmapView);
		title=(TextView)findViewById(R.id.title);
		submitBtn = (Button)findViewById(R.id.submit_button);
		backBtn = (Button)findViewById(R.id.back_button);
		myPlaceBtn = (Button)findViewById(R.id.my_place_button);
		// The cast requires the searchBar id in the layout to hold a SearchBar.
		searchBar = (SearchBar) findViewById(R.id.searchBar);
		// This must follow the searchBar assignment; because it runs during the base constructor,
		// the hint is set before this class's own constructor body runs.
		searchBar.getInputEditText().setHint("请输入地址");
	}


	public SearchBar getSearchBar() {
		return searchBar;
	}

}
