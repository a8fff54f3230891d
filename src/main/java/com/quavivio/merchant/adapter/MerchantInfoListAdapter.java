/*
 * Adapter for a list of Baidu place results (MKPoiInfo): each row shows the name, the distance
 * from the device and the address, plus a separator line. getView reuses rows through a
 * ViewHolder, reads the shared MerchantApp.currentLocation for the distance and leaves the
 * distance blank when either the location or the place's point is missing.
 */
package com.quavivio.merchant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKPoiInfo;
import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.util.LatLonUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MerchantInfoListAdapter extends BaseAdapter {

	private Context context;

	private ArrayList<MKPoiInfo> mkPoiInfoList;

	public MerchantInfoListAdapter(Context context,
			ArrayList<MKPoiInfo> mkPoiInfoList) {
		this.context = context;
		// The list is held as given, so getCount follows its current size.
		this.mkPoiInfoList = mkPoiInfoList;
	}

	@Override
	public int getCount() {
		return mkPoiInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.merchant_info_item, null);
			holder.merchantNameTv = (TextView) convertView
					.findViewById(R.id.merchantNameTv);
			holder.merchantDisTv = (TextView) convertView
					.findViewById(R.id.merchantDisTv);
			holder.merchantAddressTv = (TextView) convertView
					.findViewById(R.id.merchantAddressTv);
			holder.lineView = convertView.findViewById(R.id.lineView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Each bind overwrites all three texts and the separator state, because a recycled row
		// still holds the values of the position it showed before.
		MKPoiInfo mkPoiInfo = mkPoiInfoList.get(position);

		String name = mkPoiInfo.name;
		// Names and addresses that are blank after trimming leave the row's text empty.
		if (name != null && !"".equals(name.trim())) {
			holder.merchantNameTv.setText(name);
		} else {
			holder.merchantNameTv.setText("");
		}

		GeoPoint pt = mkPoiInfo.pt;
		if (MerchantApp.currentLocation != null && pt != null) {
			// The E6 getters give degrees times a million as ints, so 39915000 becomes 39.915.
			double lon = pt.getLongitudeE6() * 1.0 / 1E6;
			double lat = pt.getLatitudeE6() * 1.0 / 1E6;
			DecimalFormat df = new DecimalFormat("0.0");

			// The distance is divided by 1000 and shown with one decimal; DecimalFormat rounds
			// half to even, so 1250 gives "1.2".
			// The fix is WGS-84 and the place Baidu, so the fix is converted first.
			GeoPoint here = LatLonUtil.fromWgs84ToBaidu(MerchantApp.currentLocation.getLatitude(),
					MerchantApp.currentLocation.getLongitude());
			// Both points go in as longitude then latitude, the converted device fix first.
			String dis = df.format(LatLonUtil.getDistance(here.getLongitudeE6() / 1E6,
					here.getLatitudeE6() / 1E6, lon, lat) / 1000);
			holder.merchantDisTv.setText(dis + "公里");
		} else {
			// With no location or no point, the distance is cleared rather than left with a
			// recycled value.
			holder.merchantDisTv.setText("");
		}

		String address = mkPoiInfo.address;
		if (address != null && !"".equals(address.trim())) {
			holder.merchantAddressTv.setText(address);
		} else {
			holder.merchantAddressTv.setText("");
		}

		// Only the last row hides its line; with 5 places position 4 hides it, and the else branch
		// restores it on recycled rows.
		if (position == mkPoiInfoList.size() - 1) {
			holder.lineView.setVisibility(View.GONE);
		} else {
			holder.lineView.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Holder for the three texts and the line view, found once per inflated row and recovered
	 * later through the tag.
	 */
	static class ViewHolder {
		TextView merchantNameTv;
		TextView merchantDisTv;
		TextView merchantAddressTv;
		View lineView;
	}

}
