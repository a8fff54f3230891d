/*
 * Shows one merchant's detail screen. The header is filled from a Merchant passed in the launching
 * intent, and three tabs (photos, description, comments) share one content area. onCreate reads
 * the merchant, then addBtnEvent wires the views and binds the service, and serviceReady opens the
 * photo tab. loadTabContent asks the service for a tab's list only on that tab's first visit.
 * Replies reach callback by request type and append to the list that the tab created beforehand. A
 * comment posted from the embedded SmileyFragment shows a dialog until reply 1004 puts the new
 * comment at the top.
 */
package com.quavivio.merchant.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.adapter.MerPicListAdapter;
import com.quavivio.merchant.adapter.MerUserCommentListAdapter;
import com.quavivio.merchant.adapter.util.IMImageDownloader;
import com.quavivio.merchant.bean.Merchant;
import com.quavivio.merchant.bean.MerchantInfo;
import com.quavivio.merchant.bean.MerchantPic;
import com.quavivio.merchant.bean.MerchantPicList;
import com.quavivio.merchant.bean.MerchantUserComment;
import com.quavivio.merchant.bean.MerchantUserCommentList;
import com.quavivio.merchant.fragment.SmileyFragment;
import com.quavivio.merchant.service.ServiceAdapter;
import com.quavivio.merchant.util.LatLonUtil;
import com.quavivio.merchant.util.Result;
import com.quavivio.merchant.util.UiCommon;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MerDetailActivity extends ExFragmentActivity implements
		ServiceAdapter.ServiceAdapterCallback, View.OnClickListener, SmileyFragment.OnSendClickListener {

	/**
	 * Read from the launching intent's extras and null when there are none; the header fields, the
	 * tab and action listeners, and all tab loading are skipped in that case.
	 */
	private Merchant merchant;

	private Button backBtn;

	private TextView titleTv;

	private ImageView imageIv;
	private TextView nameTv;
	private TextView addressTv;
	private TextView phoneTv;
	private TextView distanceTv;

	private LinearLayout locationBtn;
	private LinearLayout merPhoneBtn;

	private LinearLayout picBtn;
	private LinearLayout introduceBtn;
	private LinearLayout commentBtn;
	private TextView picBtnTv;
	private TextView introduceBtnTv;
	private TextView commentBtnTv;

	private ListView picListView;
	private ScrollView introducelay;
	private TextView introduceTv;
	private ListView commentListView;
	private LinearLayout smileylay;
	private ProgressBar progress;

	/**
	 * Tab ids for loadTabContent; curType starts at 0, which matches no tab, so the first call for
	 * any of them passes the "curType != type" check.
	 */
	private static final int PIC_TYPE = 1;
	private static final int INTRODUCE_TYPE = 2;
	private static final int COMMENT_TYPE = 3;
	private int curType = 0;
	/**
	 * source and loctype are sent unchanged with every comment posted from onSendClick.
	 */
	private int source = 11;
	private String loctype = "GPS";

	private ServiceAdapter mServiceAdapter;
	private FragmentTransaction fragmentTransaction;
	private SmileyFragment smileyFragment;

	private IMImageDownloader imageDownloader;

	private ArrayList<MerchantPic> merchantPicList;
	private MerPicListAdapter merchantPicAdapter;
	/**
	 * Offset and count sent with the photo list request, which is issued once, on the photo tab's
	 * first visit.
	 */
	private int merchantPicStart = 0;
	private int merchantPicReqnum = 20;

	private ArrayList<MerchantUserComment> merchantUserCommentList;
	private MerUserCommentListAdapter merchantUserCommentAdapter;
	/**
	 * Offset and count for the comment list request, which is also issued only on that tab's first
	 * visit.
	 */
	private int merchantUserCommentStart = 0;
	private int merchantUserCommentReqnum = 20;

	/**
	 * Stays null until the description tab is first opened; after that the text view is not set
	 * again.
	 */
	private String introduceStr;

	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mer_detail);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			merchant = (Merchant) bundle
					.getSerializable("com.quavivio.ephone.MERCHANT_DETAIL");
		}

		addBtnEvent();
	}

	/**
	 * Runs once from onCreate after merchant is read, because the header fill below depends on it;
	 * service binding is its last step.
	 */
	private void addBtnEvent() {
		mServiceAdapter = new ServiceAdapter(this, this);
		imageDownloader = new IMImageDownloader(0);

		// The smiley input fragment is placed in the smileylay container, which loadTabContent
		// later shows or hides.
		fragmentTransaction = getSupportFragmentManager().beginTransaction();

		smileyFragment = new SmileyFragment();
		fragmentTransaction.add(R.id.smileylay, smileyFragment);
		fragmentTransaction.commit();

		backBtn = (Button) findViewById(R.id.backBtn);
		progress = (ProgressBar) findViewById(R.id.progress);
		backBtn.setOnClickListener(this);

		titleTv = (TextView) findViewById(R.id.titleTv);

		imageIv = (ImageView) findViewById(R.id.imageIv);
		nameTv = (TextView) findViewById(R.id.nameTv);
		addressTv = (TextView) findViewById(R.id.addressTv);
		phoneTv = (TextView) findViewById(R.id.phoneTv);
		distanceTv = (TextView) findViewById(R.id.distanceTv);

		locationBtn = (LinearLayout) findViewById(R.id.locationBtn);
		merPhoneBtn = (LinearLayout) findViewById(R.id.merPhoneBtn);
		picBtn = (LinearLayout) findViewById(R.id.picBtn);
		introduceBtn = (LinearLayout) findViewById(R.id.introduceBtn);
		commentBtn = (LinearLayout) findViewById(R.id.commentBtn);

		picBtnTv = (TextView) findViewById(R.id.picBtnTv);
		introduceBtnTv = (TextView) findViewById(R.id.introduceBtnTv);
		commentBtnTv = (TextView) findViewById(R.id.commentBtnTv);

		if (merchant != null) {
			// Builds the logo image name from the user's head value, e.g. uHead "abc" gives
			// "abc_120x120.jpg".
			String logo = merchant.user.uHead + "_" + "120x120" + ".jpg";

			imageDownloader.loadImage(logo, imageIv);

			MerchantInfo mInfo = merchant.user.merchantInfo;
			if (mInfo != null) {
				titleTv.setText(mInfo.name);
				nameTv.setText(mInfo.name);
				addressTv.setText(mInfo.address);
				addressTv.setOnClickListener(this);
				// The string concatenation turns phone_num into text, and a null value shows as
				// "null".
				phoneTv.setText(mInfo.phone_num + "");

				// If the layout uses marquee ellipsizing, the selected state is what lets long
				// text scroll.
				nameTv.setSelected(true);
				addressTv.setSelected(true);
				phoneTv.setSelected(true);
			}
			// Distance defaults to "0.0" without a current location. Otherwise the getDistance
			// result is divided by 1000 and formatted to one decimal, e.g. 2345 becomes "2.3",
			// shown as "2.3km".
			String dis = "0.0";
			if (MerchantApp.currentLocation != null) {
				DecimalFormat df = new DecimalFormat("0.0");
				dis = df.format(LatLonUtil.getDistance(MerchantApp.currentLocation.getLongitude(),
								MerchantApp.currentLocation.getLatitude(),
								merchant.lng, merchant.lat) / 1000d);
			}
			distanceTv.setText(dis + "km");

			// These listeners are attached only when a merchant exists, so the onClick branches
			// that dereference merchant are not reached without one.
			locationBtn.setOnClickListener(this);
			merPhoneBtn.setOnClickListener(this);
			picBtn.setOnClickListener(this);
			introduceBtn.setOnClickListener(this);
			commentBtn.setOnClickListener(this);
		}

		picListView = (ListView) findViewById(R.id.picListView);
		// Both lists get the same look: no fading edge, a transparent cache hint and selector, no
		// scrollbar and no divider.
		picListView.setFadingEdgeLength(0);
		picListView.setCacheColorHint(0);
		picListView.setSelector(new ColorDrawable(0));
		picListView.setVerticalScrollBarEnabled(false);
		picListView.setDividerHeight(0);

		introducelay = (ScrollView) findViewById(R.id.introducelay);
		introduceTv = (TextView) findViewById(R.id.introduceTv);

		commentListView = (ListView) findViewById(R.id.commentListView);
		commentListView.setFadingEdgeLength(0);
		commentListView.setCacheColorHint(0);
		commentListView.setSelector(new ColorDrawable(0));
		commentListView.setVerticalScrollBarEnabled(false);
		commentListView.setDividerHeight(0);

		smileylay = (LinearLayout) findViewById(R.id.smileylay);

		// No request is made here; the first tab loads only after binding completes and
		// serviceReady is called.
		mServiceAdapter.doBindService();
	}

	@Override
	public void onClick(View v) {
		// Dispatches on view id; the location button and the address text open the same location
		// screen with the merchant attached.
		int id = v.getId();
		if (id == R.id.backBtn) {
			finish();
		} else if (id == R.id.picBtn) {
			loadTabContent(PIC_TYPE);
		} else if (id == R.id.introduceBtn) {
			loadTabContent(INTRODUCE_TYPE);
		} else if (id == R.id.commentBtn) {
			loadTabContent(COMMENT_TYPE);
		} else if (id == R.id.locationBtn) {
			Intent intent = new Intent(this, MerchantLocationActivity.class);
			intent.putExtra("com.quavivio.ephone.MERCHANT_LOCATION", merchant);
			startActivity(intent);
		} else if (id == R.id.merPhoneBtn) {
			// Starts a direct call only when the merchant info has a non-empty phone number;
			// otherwise the tap does nothing.
			MerchantInfo mInfo = merchant.user.merchantInfo;
			if (mInfo != null && mInfo.phone_num != null && !"".equals(mInfo.phone_num)) {
				Intent phoneIntent = new Intent(Intent.ACTION_CALL);
				phoneIntent.setData(Uri.parse("tel:" + mInfo.phone_num));
				startActivity(phoneIntent);
			}
		} else if (id == R.id.addressTv) {
			Intent intent = new Intent(this, MerchantLocationActivity.class);
			intent.putExtra("com.quavivio.ephone.MERCHANT_LOCATION", merchant);
			startActivity(intent);
		}
	}

	/**
	 * Ignores the call when there is no merchant or the tab is already shown. Otherwise it resets
	 * all three tab backgrounds and hides every panel, including the comment input, then
	 * highlights and shows only the chosen one.
	 */
	private void loadTabContent(int type) {
		if (merchant != null && curType != type) {
			curType = type;

			picBtn.setBackgroundResource(R.drawable.tab_left_normal);
			introduceBtn.setBackgroundResource(R.drawable.tab_mid_normal);
			commentBtn.setBackgroundResource(R.drawable.tab_right_normal);

			picListView.setVisibility(View.GONE);
			introducelay.setVisibility(View.GONE);
			commentListView.setVisibility(View.GONE);
			smileylay.setVisibility(View.GONE);

			if (curType == PIC_TYPE) {
				picBtn.setBackgroundResource(R.drawable.tab_left_hover);
				picListView.setVisibility(View.VISIBLE);
				// A null list marks the first visit. The list and adapter are created before the
				// request, so callback has somewhere to append the reply.
				if (merchantPicList == null) {
					progress.setVisibility(View.VISIBLE);
					merchantPicList = new ArrayList<MerchantPic>();
					// Picture width passed to the adapter is the screen width minus 54dp in
					// pixels, e.g. 720px minus 108px at density 2 gives 612px.
					merchantPicAdapter = new MerPicListAdapter(this,
							merchantPicList,
							UiCommon.INSTANCE.getScreenWidthPixels(this)
									- (int) UiCommon.INSTANCE
											.convertDip2Pixel(54));
					picListView.setAdapter(merchantPicAdapter);
					mServiceAdapter.merchantPictureList(merchant.user.id, "",
							merchantPicStart, merchantPicReqnum);
				}
			} else if (curType == INTRODUCE_TYPE) {
				introduceBtn.setBackgroundResource(R.drawable.tab_mid_hover);
				introducelay.setVisibility(View.VISIBLE);
				// Falls back to an empty string when the merchant has no info or no description.
				if (introduceStr == null) {
					introduceStr = merchant.user.merchantInfo == null ? null
							: merchant.user.merchantInfo.description;
					introduceTv.setText(introduceStr == null ? "" : introduceStr);
				}
			} else if (curType == COMMENT_TYPE) {
				commentBtn.setBackgroundResource(R.drawable.tab_right_hover);
				commentListView.setVisibility(View.VISIBLE);
				if (merchantUserCommentList == null) {
					progress.setVisibility(View.VISIBLE);
					merchantUserCommentList = new ArrayList<MerchantUserComment>();
					merchantUserCommentAdapter = new MerUserCommentListAdapter(
							this, merchantUserCommentList);
					commentListView.setAdapter(merchantUserCommentAdapter);
					mServiceAdapter.merchantUserCommentList(merchant.user.id,
							"", merchantUserCommentStart,
							merchantUserCommentReqnum);
				}
				// The comment input appears only on the comment tab and only for a logged-in user.
				if (MerchantApp.loginUser != null) {
					smileylay.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void serviceReady() {
		// Called once the service is bound; opening the photo tab here starts the first data
		// request.
		loadTabContent(PIC_TYPE);
	}

	@Override
	public void callback(int messageId, Result result) {
		// Replies are told apart by requestType: 1002 is photos, 1003 is comments, and 1004 is a
		// posted comment. Other types are ignored.
		if (result != null) {
			// A network error hides the spinner and any comment progress dialog, and returns before
			// any request type is handled.
			if (result.arg2 == -1) { // 网络错误
				progress.setVisibility(View.INVISIBLE);
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
				return;
			}
			if (result.requestType == 1002) { // 商户相册列表
				progress.setVisibility(View.INVISIBLE);
				if (result.obj != null) {
					// Appends to the field list that loadTabContent created and attached to the
					// adapter, then refreshes the adapter so the new rows show.
					MerchantPicList merchantPicList = (MerchantPicList) result.obj;
					ArrayList<MerchantPic> merchantPicListTemp = merchantPicList.merchantPicList;
					this.merchantPicList.addAll(merchantPicListTemp);
					merchantPicAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, "获取数据失败", Toast.LENGTH_SHORT).show();
				}
			} else if (result.requestType == 1003) { // 商户评论列表
				progress.setVisibility(View.INVISIBLE);
				if (result.obj != null) {
					// Handled like photos: the page is appended to the list bound to the comment
					// adapter.
					MerchantUserCommentList merchantUserCommentList = (MerchantUserCommentList) result.obj;
					ArrayList<MerchantUserComment> merchantUserCommentListTemp = merchantUserCommentList.merchantUserCommentList;
					this.merchantUserCommentList.addAll(merchantUserCommentListTemp);
					merchantUserCommentAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, "获取数据失败", Toast.LENGTH_SHORT).show();
				}
			} else if (result.requestType == 1004) { // 发表商户评论
				// Closes the dialog opened by onSendClick before reporting the outcome.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (result.obj != null) {
					MerchantUserComment merchantUserComment = (MerchantUserComment) result.obj;
					if (merchantUserComment.success) {
						// A successful comment goes in at index 0, so it shows first without
						// reloading the list.
						merchantUserCommentList.add(0, merchantUserComment);
						merchantUserCommentAdapter.notifyDataSetChanged();
						Toast.makeText(this, "评论成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this, "评论失败", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(this, "评论失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onSendClick(String smileyContentStr) {
		// The four-argument show is not cancelable, so the dialog stays until the 1004 reply or a
		// network error dismisses it.
		mProgressDialog = ProgressDialog.show(this, "", "正在发表评论...", true);
		// Without a current location, the comment is sent with coordinates 0.0, 0.0.
		double longitude = MerchantApp.currentLocation == null ? 0.0d : MerchantApp.currentLocation.getLongitude();
		double latitude = MerchantApp.currentLocation == null ? 0.0d : MerchantApp.currentLocation.getLatitude();

		mServiceAdapter.merchantUserComment(merchant.user.id, smileyContentStr, source, loctype, longitude, latitude);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the smiley fragment reports canGoBack, the back key is consumed here and the
		// activity stays open; otherwise the default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && smileyFragment!=null && smileyFragment.canGoBack()) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}
	
	@Override
	protected void onDestroy() {
		// Releases the binding made in addBtnEvent.
		if(mServiceAdapter != null){
			mServiceAdapter.doUnbindService();
		}
		super.onDestroy();
	}
}
