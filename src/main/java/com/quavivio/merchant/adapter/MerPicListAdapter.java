/*
 * Adapter that shows one image per row from a list of MerchantPic, each row holding a single
 * ImageView. getView inflates the row layout only when no reusable view is handed in, keeps the
 * ImageView in a ViewHolder stored as the row's tag, and on every call starts an image load for
 * the row's picture path with a "640x480" size argument.
 */
package com.quavivio.merchant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quavivio.merchant.R;
import com.quavivio.merchant.adapter.util.IMImageDownloader;
import com.quavivio.merchant.bean.MerchantPic;
import com.quavivio.merchant.parse.Microblog;

import java.util.ArrayList;

public class MerPicListAdapter extends BaseAdapter {

	private Context mContext;

	private ArrayList<MerchantPic> merchantPicList;
	private final IMImageDownloader imageDownloader;
	
	public MerPicListAdapter(Context context, ArrayList<MerchantPic> merchantPicList,int screenWidth) {
		this.mContext = context;
		// The caller's list is held as given; getCount and getView read it directly on each call.
		this.merchantPicList = merchantPicList;
		// screenWidth is used only to build the image downloader.
		this.imageDownloader=new IMImageDownloader(screenWidth);
	}

	@Override
	public int getCount() {
		return merchantPicList.size();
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
			// With a null root the inflater does not apply the row root's layout_ attributes from
			// the XML.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.mer_pic_item, null);
			holder.merchantPicIv = (ImageView) convertView.findViewById(R.id.merchantPicIv);
		
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		MerchantPic merchantPic = merchantPicList.get(position);

		// Called on every bind, fresh or recycled, so a reused row gets a load for the picture at
		// its new position.
		imageDownloader.loadResizeImage(Microblog.processURL(
				merchantPic.path, "640x480"),
				holder.merchantPicIv, true);

		

		return convertView;
	}


	/**
	 * Holder for the row's ImageView, found once per inflated row and recovered later through the
	 * view's tag.
	 */
	static class ViewHolder {
		ImageView merchantPicIv;
	}

}
