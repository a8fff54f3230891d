/*
 * Shows a list of merchants handed in through the launching Intent, under a title string taken
 * from the same Intent. onCreate looks up the views through initLayout and then gives the list to
 * MerchantAdapter. The adapter binds each row's logo, name, address and distance from the app's
 * current location. Tapping a row opens MerDetailActivity with that merchant, and tapping a row's
 * location button or address opens MerchantLocationActivity. The back button only finishes the
 * screen.
 */
package com.quavivio.merchant.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.bean.Merchant;
import com.quavivio.merchant.util.LatLonUtil;
import com.quavivio.merchant.widget.AsynImageView;

import java.util.List;

public class NearbyMerchantsActivity extends ExActivity {
	private ListView listView;
	private MerchantAdapter mTradeCompanyAdapter;
	/**
	 * This is the same list instance the adapter holds, so a clicked row's position indexes it
	 * directly in the item click handler.
	 */
	private List<Merchant> merchants;
	private TextView merchantTypeTv;
	private Button backBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_nearby_merchant);

		// Must run before the title is set below, because merchantTypeTv is only looked up inside
		// initLayout.
		initLayout();

		merchants = (List<Merchant>) getIntent().getSerializableExtra("com.quavivio.ephone.NEARBY_MERCHANTS");
		merchantTypeTv.setText(getIntent().getStringExtra("com.quavivio.ephone.NEARBY_MERCHANTS_TYPE"));
		// With no list extra, neither an adapter nor a click listener is set, and the list stays
		// empty.
		if(merchants!=null){
			mTradeCompanyAdapter = new MerchantAdapter(this, merchants);
			listView.setAdapter(mTradeCompanyAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Merchant mer = merchants.get(position);
					Bundle bundle = new Bundle();
					bundle.putSerializable("com.quavivio.ephone.MERCHANT_DETAIL", mer);
					Intent intent = new Intent(NearbyMerchantsActivity.this, MerDetailActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
		}
	}
	
	private void initLayout() {
		listView = (ListView) findViewById(R.id.trades);
		// Row separators come from each row's own lineView, so the built-in divider is removed.
		listView.setDividerHeight(0);
		merchantTypeTv = (TextView)findViewById(R.id.title);
		backBtn = (Button)findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	static class MerchantAdapter extends BaseAdapter {
		private List<Merchant> mMerchants;
		Context mContext;
		private LayoutInflater mLayoutInflater;

		public MerchantAdapter(Context context, List<Merchant> merchants) {
			mMerchants = merchants;
			mContext = context;
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// A null list counts as zero rows.
			return mMerchants == null ? 0 : mMerchants.size();
		}

		@Override
		public Merchant getItem(int position) {
			return mMerchants.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, so an id follows the row slot rather than the merchant.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			final Merchant company = mMerchants.get(position);
			ViewHolder holder;
			// Rows are recycled: a new row is inflated and its child views are cached in a
			// ViewHolder set as its tag, while a reused row takes its holder back from that tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mLayoutInflater.inflate(R.layout.merchant_item, null);

				holder.companyLogo = (AsynImageView) convertView.findViewById(R.id.trade_company_logo_iv);
				holder.companyName = (TextView) convertView.findViewById(R.id.trade_company_name_tv);
				holder.companyDistance = (TextView) convertView.findViewById(R.id.trade_company_distance_tv);
				holder.companyPlace = (TextView) convertView.findViewById(R.id.trade_company_place_tv);
				holder.companyLocation = (Button) convertView.findViewById(R.id.trade_company_localtion_btn);
				// Keeps the button from taking focus, which in a ListView would otherwise stop the
				// row's item click from firing.
				holder.companyLocation.setFocusable(false);
				holder.lineView = convertView.findViewById(R.id.lineView);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				// Listeners are set again on every bind because a recycled row still carries the
				// listener for the merchant it showed before, and each one captures this row's
				// company.
				holder.companyLocation.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, MerchantLocationActivity.class);
						intent.putExtra("com.quavivio.ephone.MERCHANT_LOCATION", company);
						mContext.startActivity(intent);
					}
				});

				holder.companyLogo.setImageCache(MerchantApp.imageCache);
				holder.companyLogo.setLoadingBitmap(R.drawable.explore_photo_placeholder);
				String url;
				if(company.user != null){
					// The thumbnail URL is the user's head path plus a size suffix, e.g. a uHead
					// of img/a gives img/a_120x120.jpg, and no load starts when there is no user.
					url = company.user.uHead + "_120x120.jpg";
					holder.companyLogo.loadImage(url);
				}
				
				if (company.user != null && company.user.merchantInfo != null) {
					holder.companyName.setText(company.user.merchantInfo.name);
					if (company.user.merchantInfo.address != null) {
						holder.companyPlace.setText(company.user.merchantInfo.address);
						holder.companyPlace.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(mContext.getApplicationContext(), MerchantLocationActivity.class);
								intent.putExtra("com.quavivio.ephone.MERCHANT_LOCATION", company);
								mContext.startActivity(intent);
							}
						});
					}else{
						// Blanking the text and clearing the listener stops a recycled row from
						// showing or opening the previous merchant's address.
						holder.companyPlace.setText("");
						holder.companyPlace.setOnClickListener(null);
					}
				}else{
					// The same reset applies when the merchant has no user or merchant info at
					// all.
					holder.companyName.setText("");
					holder.companyPlace.setText("");
					holder.companyPlace.setOnClickListener(null);
				}

				String dis = "";
				// The distance from the merchant's lng/lat to the app's current location is
				// treated as metres and shown in km with one decimal, e.g. 1500 becomes 1.5km;
				// with no known location the field is left blank.
				if (MerchantApp.currentLocation != null) {
					dis = String.format("%1$.1fkm", LatLonUtil.getDistance(company.lng,
							company.lat, MerchantApp.currentLocation.getLongitude(),
							MerchantApp.currentLocation.getLatitude()) / 1000.0f);
				}
				holder.companyDistance.setText(dis);
				
				// The last row hides its separator, and every other row shows it again, since
				// views are reused.
				if(position==mMerchants.size()-1){
					holder.lineView.setVisibility(View.GONE);
				}else{
					holder.lineView.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
		
		private class ViewHolder {
			public AsynImageView companyLogo;
			public TextView companyName;
			public TextView companyDistance;
			public TextView companyPlace;
			public Button companyLocation;
			View lineView;
		}
	}
}
