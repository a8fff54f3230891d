/*
 * Supplies a fixed grid of 21 smiley cells. The given drawable ids fill the first cells, the cell
 * right after them holds the delete button, and any further cells show a filler drawable.
 */
package com.quavivio.merchant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quavivio.merchant.R;

import java.util.ArrayList;

public class TencentSmileyListAdapter extends BaseAdapter {
	
	private final int MAX_SIZE = 21;
	
	private Context context;
	private ArrayList<Integer> resIds;
	
	public TencentSmileyListAdapter(Context context, ArrayList<Integer> resIds) {
		this.context = context;
		this.resIds = resIds;
	}

	@Override
	public int getCount() {
		// Always 21, whatever the number of ids. With 20 ids, positions 0 to 19 are smileys and 20
		// is delete. With 21 or more ids no delete cell appears, and ids past the 21st are never
		// shown.
		return MAX_SIZE;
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
			convertView = LayoutInflater.from(context).inflate(R.layout.tencent_smiley_item, null);
			holder.tencentSmileyIv = (ImageView) convertView.findViewById(R.id.tencentSmileyIv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if(position < resIds.size()) {
			holder.tencentSmileyIv.setImageResource(resIds.get(position));
		} else if(position == resIds.size()) {
			holder.tencentSmileyIv.setImageResource(R.drawable.btn_smiley_del_stateful);
		} else {
			holder.tencentSmileyIv.setImageResource(R.drawable.fill);
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView tencentSmileyIv;
	}
	
}
