/*
 * Shows a merchant's pictures full screen, one per page. It starts at the page whose index arrives
 * in the launching intent, together with the serialized picture list. onCreate reads both extras
 * before addBtnEvent builds the pager, so the adapter and setContent can index merchantPicList.
 * Each page selection rewrites the description and a one-based counter; the back button only
 * finishes the activity.
 */
package com.quavivio.merchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavivio.merchant.R;
import com.quavivio.merchant.adapter.util.IMImageDownloader;
import com.quavivio.merchant.bean.MerchantPic;
import com.quavivio.merchant.util.UiCommon;

import java.util.ArrayList;

public class MerchantImageActivity extends ExActivity implements
		View.OnClickListener, ViewPager.OnPageChangeListener {

	private IMImageDownloader imageDownloader;
	private Button backBtn;
	private ViewPager imageViewPager;
	private ImagePagerAdapter imagePagerAdapter;
	private TextView contentTv;
	private TextView indicatorTv;

	private ArrayList<MerchantPic> merchantPicList;
	/**
	 * Index of the page shown first. It is 0 when the extra is absent and must be a valid index
	 * into merchantPicList.
	 */
	private int position;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchant_image);
		Intent intent = getIntent();
		merchantPicList = (ArrayList<MerchantPic>) intent
				.getSerializableExtra("com.quavivio.merchant.MERCHANT_IMAGE_LIST");
		position = intent.getIntExtra("com.quavivio.merchant.MERCHANT_IMAGE_POSITION", 0);
		addBtnEvent();
	}

	private void addBtnEvent() {
		// Pages are loaded at the screen width less 10 dip, converted to pixels.
		imageDownloader = new IMImageDownloader(
				UiCommon.INSTANCE.getScreenWidthPixels(this)
				- (int) UiCommon.INSTANCE.convertDip2Pixel(10));
		backBtn = (Button) findViewById(R.id.backBtn);
		imageViewPager = (ViewPager) findViewById(R.id.imageViewPager);
		contentTv = (TextView) findViewById(R.id.contentTv);
		indicatorTv = (TextView) findViewById(R.id.indicatorTv);
		backBtn.setOnClickListener(this);
		imagePagerAdapter = new ImagePagerAdapter();
		imageViewPager.setOnPageChangeListener(this);
		imageViewPager.setAdapter(imagePagerAdapter);
		// The text for the starting page is filled in here explicitly rather than left to
		// onPageSelected.
		imageViewPager.setCurrentItem(position);
		setContent(position);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.backBtn) {
			finish();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		setContent(position);
	}

	private void setContent(int position) {
		// An empty or null description falls back to a fixed placeholder. The counter is
		// one-based, so index 2 of 5 pictures shows "3/5".
		MerchantPic merchantPic = merchantPicList.get(position);
		if (merchantPic.content != null && !"".equals(merchantPic.content)) {
			contentTv.setText(merchantPic.content);
		} else {
			contentTv.setText("暂无描述");
		}
		indicatorTv.setText((position + 1) + "/" + merchantPicList.size());
	}
	
	/**
	 * Builds one ImageView per page on demand and removes it when the pager discards the page. The
	 * view itself is the page key, which is why isViewFromObject compares by identity.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return merchantPicList.size();
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			MerchantPic mp = merchantPicList.get(position);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);  
			ImageView iv = new ImageView(MerchantImageActivity.this);
			iv.setLayoutParams(lp);

			// A remote path takes precedence over a local file; a picture with neither gets an
			// empty ImageView.
			if(mp.path != null) {
				imageDownloader.loadResizeImage(UiCommon.processURL(mp.path, 
						"640x480"), iv, true);
			} else if(mp.mediaFilePath != null) {
				imageDownloader.loadNativeBitmap(mp.mediaFilePath, iv);
			}
			if (iv != null) {
				((ViewPager) container).addView(iv, 0);
			}
			return iv;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}
}
