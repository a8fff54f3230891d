/*
 * Adapter for a list of user comments: each row shows the commenter's avatar, the comment text led
 * by a coloured name prefix with smiley spans, and a status line of relative time, city, distance
 * and source. getView reuses recycled rows through a ViewHolder, loads the avatar through
 * IMImageDownloader and reads the shared MerchantApp.currentLocation to work out how far away the
 * commenter is.
 */
package com.quavivio.merchant.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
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

public class MerUserCommentListAdapter extends BaseAdapter {

	private Context mContext;

	private ArrayList<MerchantUserComment> merchantUserCommentList;
	private final IMImageDownloader imageDownloader;
	
	public MerUserCommentListAdapter(Context context, ArrayList<MerchantUserComment> merchantUserCommentList) {
		this.mContext = context;
		this.merchantUserCommentList = merchantUserCommentList;
		this.imageDownloader=new IMImageDownloader(0);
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.mer_user_comment_item, null);
			holder.userIv = (ImageView) convertView.findViewById(R.id.userIv);
			holder.contentTv = (TextView) convertView.findViewById(R.id.contentTv);
			holder.postTimeTv = (TextView) convertView.findViewById(R.id.postTimeTv);
			
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		MerchantUserComment merchantUserComment = merchantUserCommentList.get(position);
		
		// The avatar address is the user's uHead with "_80x80.jpg" appended.
		imageDownloader.loadImage(merchantUserComment.user.uHead + "_80x80.jpg", holder.userIv);

		holder.userIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});


		// The prefix is the user name when non-empty, else the user id; with name "Ann" the text
		// becomes "Ann：" plus the content and len is 4, the full-width colon counting as one char.
		String userName = merchantUserComment.user.userName;
		String phoneNumber = merchantUserComment.user.id;
		// String.valueOf, like the concatenations below, turns a null content into the text
		// "null".
		String str = String.valueOf(merchantUserComment.content);
		int len = 0;
		if(userName!=null&&!"".equals(userName)){
			len = (userName + "：").length();
			str = userName + "：" + merchantUserComment.content;
		}else{
			if(phoneNumber!=null&&!"".equals(phoneNumber)){
				len = (phoneNumber + "：").length();
				str = phoneNumber + "：" + merchantUserComment.content;
			}
		}
		
		
		// When both name and id are empty, str is the content alone and len stays 0.
		SpannableString spannableString = new SpannableString(str);
		// Colours chars 0 up to len; a zero-length span colours nothing, and INCLUSIVE_EXCLUSIVE
		// means text inserted at the start would take the colour while text at the end would not.
		spannableString.setSpan(new ForegroundColorSpan(0xFF689A00), 0, len,
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		// Smileys are added on top of the coloured SpannableString, so both kinds of span reach
		// the TextView.
		holder.contentTv.setText(SmileyParser.getInstance().addTencentSmileySpans(spannableString));
		
		// Defaults to "0.0" when there is no current location, so the status line always shows a
		// number.
		String dis = "0.0";
		if (MerchantApp.currentLocation != null) {

			DecimalFormat df = new DecimalFormat("0.0");

			// Both points go in as longitude then latitude; the result over 1000 is shown with one
			// decimal, so 2345.0 gives "2.3".
			dis = df.format(LatLonUtil.getDistance(MerchantApp.currentLocation
					.getLongitude(), MerchantApp.currentLocation.getLatitude(), merchantUserComment.user.lng,
					merchantUserComment.user.lat) / 1000.0);
		}

		// Joins relative time, city, the distance with its kilometre label and the source,
		// separated by spaces and fixed Chinese labels.
		holder.postTimeTv.setText(UiCommon.INSTANCE.getRelativeTime(merchantUserComment.sysTime)
				+ " " + merchantUserComment.city + " 距离" + dis + "公里 | 来自："
				+ merchantUserComment.source);

		return convertView;
	}

	/**
	 * Holder for the avatar and the two text views, found once per inflated row and recovered
	 * later through the tag.
	 */
	static class ViewHolder {
		ImageView userIv;
		TextView contentTv;
		TextView postTimeTv;
	}

}
