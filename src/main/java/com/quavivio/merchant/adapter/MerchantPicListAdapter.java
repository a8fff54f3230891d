/*
 * Adapter for a merchant's pictures: each row shows an image from a server path or a local file,
 * an optional caption, and a delete button that can give way to a loading spinner. The per-picture
 * flags isUploading and isDeling choose which of the two shows, and DelMerchantPicClickListener
 * sets isDeling before handing the row's position to the OnDelMerchantPicClickListener given to
 * the constructor, so a rebound row keeps the spinner while the delete runs.
 */
package com.quavivio.merchant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavivio.merchant.R;
import com.quavivio.merchant.adapter.util.IMImageDownloader;
import com.quavivio.merchant.bean.MerchantPic;
import com.quavivio.merchant.util.UiCommon;
import com.quavivio.merchant.widget.LoadingView;

import java.util.ArrayList;

public class MerchantPicListAdapter extends BaseAdapter {

	private Context mContext;

	private ArrayList<MerchantPic> merchantPicList;
	private final IMImageDownloader imageDownloader;
	/**
	 * May be null; the click handler checks it before calling.
	 */
	private OnDelMerchantPicClickListener onDelMerchantPicClickListener;
	
	public MerchantPicListAdapter(Context context, ArrayList<MerchantPic> merchantPicList,int screenWidth,OnDelMerchantPicClickListener onDelMerchantPicClickListener) {
		this.mContext = context;
		this.merchantPicList = merchantPicList;
		this.imageDownloader=new IMImageDownloader(screenWidth);
		this.onDelMerchantPicClickListener = onDelMerchantPicClickListener;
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.merchant_pic_item, null);
			holder.merchantPicIv = (ImageView) convertView.findViewById(R.id.merchantPicIv);
			holder.contentTv = (TextView) convertView.findViewById(R.id.contentTv);
			holder.postTimeTv = (TextView) convertView.findViewById(R.id.postTimeTv);
			holder.delBtn = (LinearLayout) convertView.findViewById(R.id.delBtn);
			holder.loadingView = (LoadingView) convertView.findViewById(R.id.loadingView);
			holder.lineView = convertView.findViewById(R.id.lineView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		MerchantPic merchantPic = merchantPicList.get(position);

		// A server path takes priority; the local file is used only when path is null.
		if(merchantPic.path!=null){
			imageDownloader.loadResizeImage(UiCommon.processURL(
					merchantPic.path, "640x480"),
					holder.merchantPicIv, true);
		}else if(merchantPic.mediaFilePath!=null){
			imageDownloader.loadNativeBitmap(merchantPic.mediaFilePath, holder.merchantPicIv);
		}

		// Captions that are null or only whitespace hide the TextView, so the row collapses
		// instead of showing a blank line.
		if(merchantPic.content==null||"".equals(merchantPic.content.trim())){
			holder.contentTv.setVisibility(View.GONE);
		}else{
			holder.contentTv.setVisibility(View.VISIBLE);
			holder.contentTv.setText(merchantPic.content);
		}
		
		// The time field is hidden on every row.
		holder.postTimeTv.setVisibility(View.GONE);
		
		// Three states: uploading shows neither the delete button nor the spinner, deleting shows
		// only the spinner, and otherwise only the delete button shows.
		if(merchantPic.isUploading){
			holder.delBtn.setVisibility(View.GONE);
			holder.loadingView.setVisibility(View.GONE);
		}else if(merchantPic.isDeling){
			holder.delBtn.setVisibility(View.GONE);
			holder.loadingView.setVisibility(View.VISIBLE);
		}else{			
			holder.delBtn.setVisibility(View.VISIBLE);
			holder.loadingView.setVisibility(View.GONE);
			// A new listener is attached on each bind so it carries this bind's holder and
			// position, not those of the row's earlier item.
			holder.delBtn.setOnClickListener(new DelMerchantPicClickListener(holder, position));
		}
		
		// The last row's line is INVISIBLE rather than GONE, so it still takes up its space in the
		// layout.
		if(position == merchantPicList.size()-1){
			holder.lineView.setVisibility(View.INVISIBLE);
		}else{
			holder.lineView.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	static class ViewHolder {
		ImageView merchantPicIv;
		TextView contentTv;
		TextView postTimeTv;
		LinearLayout delBtn;
		LoadingView loadingView;
		View lineView;
	}

	/**
	 * Click handler for one row's delete button, holding the holder and position captured when the
	 * row was bound.
	 */
	class DelMerchantPicClickListener implements android.view.View.OnClickListener{

		private ViewHolder holder;
		private int position;
		public DelMerchantPicClickListener(ViewHolder holder,int position){
			this.holder = holder;
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			
			// The button is swapped for the animated spinner at once, before the callback runs.
			holder.delBtn.setVisibility(View.GONE);
			holder.loadingView.setVisibility(View.VISIBLE);
			holder.loadingView.startAnimation();
			// Setting the flag makes later getView calls for this position show the spinner too,
			// since the holder's views can be rebound at any time.
			merchantPicList.get(position).isDeling = true;
			if(onDelMerchantPicClickListener!=null){
				// The index passed is the position in merchantPicList captured at bind time.
				onDelMerchantPicClickListener.onDelMerchantPicClick(position);
			}
			
		}
		
	}
	
	/**
	 * Callback the owner supplies to act on a delete; it receives the picture's list index.
	 */
	public interface OnDelMerchantPicClickListener{
		public void onDelMerchantPicClick(int index);
	}
	
}
