/*
 * Shows user comments in a list, one row per comment. Each row has the user's avatar, the comment
 * text prefixed by the commenter's name or id in a highlight color, and a line with relative post
 * time, city, distance from the device and source. SmileyParser turns smiley codes in the text
 * into image spans. The distance is computed only when MerchantApp holds a current location.
 */
package com.quavivio.merchant.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.adapter.util.IMImageDownloader;
import com.quavivio.merchant.adapter.util.SmileyParser;
import com.quavivio.merchant.bean.MerchantUserComment;
import com.quavivio.merchant.util.LatLonUtil;
import com.quavivio.merchant.util.UiCommon;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MerchantUserCommentListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<MerchantUserComment> merchantUserCommentList;
	private final IMImageDownloader imageDownloader;
	
	public MerchantUserCommentListAdapter(Context context, ArrayList<MerchantUserComment> merchantUserCommentList) {
		this.mContext = context;
		this.merchantUserCommentList = merchantUserCommentList;
		this.imageDownloader = new IMImageDownloader(0);
	}

	@Override
	public int getCount() {
		return merchantUserCommentList.size();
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.merchant_user_comment_item, null);
			holder.userIv = (ImageView) convertView.findViewById(R.id.userIv);
			holder.contentTv = (TextView) convertView.findViewById(R.id.contentTv);
			holder.postTimeTv = (TextView) convertView.findViewById(R.id.postTimeTv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MerchantUserComment merchantUserComment = merchantUserCommentList.get(position);
		// The avatar URL is built by appending a fixed 80x80 suffix to the user's head value.
		imageDownloader.loadImage(merchantUserComment.user.uHead + "_80x80.jpg", holder.userIv);
		holder.userIv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
			
		});
		String name = merchantUserComment.user.userName;
		String uid = merchantUserComment.user.id;
		String commentText = String.valueOf(merchantUserComment.content);
		// Stays 0 when neither name nor id is present, so the color span below covers nothing and
		// the text is the bare content.
		int prefixLength = 0;
		
		// Name wins over id. The prefix ends with a full-width colon; for the name Ann the prefix
		// Ann： has length 4, so characters 0 to 3 are colored.
		if(name != null && !"".equals(name)) {
			prefixLength = (name + "：").length();
			commentText = name + "：" + merchantUserComment.content;
		} else if(uid != null && !"".equals(uid)){
			prefixLength = (uid + "：").length();
			commentText = uid + "：" + merchantUserComment.content;
		}
		SpannableString userNameSpanText = new SpannableString(commentText);
		userNameSpanText.setSpan(new ForegroundColorSpan(0xFF689A00), 0, prefixLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		holder.contentTv.setText(SmileyParser.getInstance().addTencentSmileySpans(userNameSpanText));
		
		// Shown as 0.0 when no current location is known. Otherwise the getDistance result is
		// divided by 1000 and formatted to one decimal place, so 1234.0 becomes 1.2. getDistance
		// takes longitude before latitude for both points.
		String dis = "0.0";
		if(MerchantApp.currentLocation!=null){
			DecimalFormat df = new DecimalFormat("0.0");
			dis = df.format(LatLonUtil.getDistance(
					MerchantApp.currentLocation.getLongitude(), MerchantApp.currentLocation.getLatitude(), merchantUserComment.user.lng,
					merchantUserComment.user.lat) / 1000.0);
		}
		holder.postTimeTv.setText(UiCommon.INSTANCE.getRelativeTime(merchantUserComment.sysTime) + " " + merchantUserComment.city + " 距离"
				+ dis + "公里 | 来自：" + merchantUserComment.source);
		return convertView;
	}

	static class ViewHolder {
		ImageView userIv;
		TextView contentTv;
		TextView postTimeTv;
	}
}
