/*
 * Adapter listing merchant history entries by name, with one TextView and a separator view per
 * row. getView reuses rows through a ViewHolder kept in the view's tag, sets the name from the
 * entry at the given position and hides the separator under the last row only.
 */
package com.quavivio.merchant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavivio.merchant.R;
import com.quavivio.merchant.bean.MerchantHistory;

import java.util.ArrayList;

public class MerchantHistoryListAdapter extends BaseAdapter {

	private Context context;

	private ArrayList<MerchantHistory> merchantHistoryList;

	public MerchantHistoryListAdapter(Context context,
			ArrayList<MerchantHistory> merchantHistoryList) {
		this.context = context;
		// The list is held as given, so getCount follows its current size.
		this.merchantHistoryList = merchantHistoryList;		
	}

	@Override
	public int getCount() {
		return merchantHistoryList.size();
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
			convertView = LayoutInflater.from(context).inflate(R.layout.merchant_history_item, null);
			holder.merchantNameTv = (TextView) convertView.findViewById(R.id.merchantNameTv);
			// seqView is a plain View, used only to toggle visibility.
			holder.seqView = convertView.findViewById(R.id.seqView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		MerchantHistory merchantHistory = merchantHistoryList.get(position);

		holder.merchantNameTv.setText(merchantHistory.merchantName);

		// With 3 entries position 2 hides the separator; the else branch is needed because a
		// recycled row may still carry GONE from when it was the last row.
		if(position == merchantHistoryList.size()-1){
			holder.seqView.setVisibility(View.GONE);
		}else{
			holder.seqView.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}

	/**
	 * Holder for the name text and separator, found once per inflated row and recovered later
	 * through the tag.
	 */
	static class ViewHolder {
		TextView merchantNameTv;
		View seqView;
	}

}
