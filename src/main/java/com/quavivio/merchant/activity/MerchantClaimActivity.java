/*
 * Lets a logged-in user find a place through Baidu map POI search and claim it as their merchant.
 * On start it binds a service adapter and starts the shared map manager. If MerchantApp.cityName
 * is empty and a location exists, it first reverse-geocodes that location to fill the city name;
 * otherwise, given a location, it runs a 1000-metre nearby search for 餐饮, while typed or spoken
 * text triggers a city-wide keyword search. Results arrive in the MKSearchListener, which refills
 * mkPoiInfoList, rebuilds the result adapter and drives a paging footer; tapping a result sends
 * merchantModify, whose reply lands in callback. Search history lives in merchantHistoryList, is
 * loaded from a private file once the service is ready and is written back in onDestroy, with a
 * 清空历史记录 row kept as its last entry.
 */
package com.quavivio.merchant.activity;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.quavivio.merchant.MerchantApp;
import com.quavivio.merchant.R;
import com.quavivio.merchant.adapter.MerchantHistoryListAdapter;
import com.quavivio.merchant.adapter.MerchantInfoListAdapter;
import com.quavivio.merchant.bean.MerchantHistory;
import com.quavivio.merchant.bean.User;
import com.quavivio.merchant.service.ServiceAdapter;
import com.quavivio.merchant.util.CommonUtil;
import com.quavivio.merchant.util.LatLonUtil;
import com.quavivio.merchant.util.Result;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechConfig;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 商家认领界面
 */
public class MerchantClaimActivity extends ExActivity implements ServiceAdapter.ServiceAdapterCallback,
		RecognizerDialogListener, View.OnClickListener, TextView.OnEditorActionListener, View.OnTouchListener,
		AdapterView.OnItemClickListener {
	private static final String TAG = MerchantClaimActivity.class.getSimpleName();
	// 搜索记录文件名
	private static final String MERCHANT_HISTORY_FILENAME = "merchant_history.dat";
	private Button backBtn, merchantAddBtn, delBtn, speechBtn;
	private TextView merchantTitleTv, indicatorTv;
	private InputMethodManager imm;
	private EditText searchEt;
	private ListView merchantHistoryListView, merchantInfoListView;
	private RelativeLayout previousBtn, nextBtn;
	private MKSearch mkSearch;
	/**
	 * Page count and zero-based current page of the last POI result, reset to 0 by resetData
	 * before each new search.
	 */
	private int pageNum, pageIndex;
	/**
	 * Orders history by descending searchCount, e.g. counts 5 and 2 give 2 - 5 = -3, so the
	 * count-5 entry comes first; the clear row's -1 therefore sorts last while real counts stay
	 * above -1.
	 */
	private Comparator<MerchantHistory> comparator = new Comparator<MerchantHistory>() {
		public int compare(MerchantHistory mh1, MerchantHistory mh2) {
			return (mh2.searchCount - mh1.searchCount);
		}
	};
	// 搜索记录列表
	private ArrayList<MerchantHistory> merchantHistoryList;
	// 搜索记录适配器对象
	private MerchantHistoryListAdapter merchantHistoryListAdapter;
	// 语音搜索视图
	private RecognizerDialog isrDialog;
	// 提示对话框
	private ProgressDialog mProgressDialog;
	// 百度poi检索对象列表
	private ArrayList<MKPoiInfo> mkPoiInfoList;
	// 搜索适配器对象
	private MerchantInfoListAdapter merchantInfoListAdapter;
	// 页脚视图
	private View footerView;
	/**
	 * Bound at the end of addBtnEvent and unbound in onDestroy; its serviceReady starts the
	 * history read and its callback receives claim replies.
	 */
	private ServiceAdapter mServiceAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before addBtnEvent, which looks up every view by id.
		setContentView(R.layout.activity_merchant_claim);
		addBtnEvent();
	}

	/**
	 * 添加按钮事件
	 */
	private void addBtnEvent() {
		mServiceAdapter = new ServiceAdapter(this, this);
		imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
		backBtn = (Button) findViewById(R.id.backBtn);
		merchantTitleTv = (TextView) findViewById(R.id.merchantTitleTv);
		merchantAddBtn = (Button) findViewById(R.id.merchantAddBtn);
		searchEt = (EditText) findViewById(R.id.searchEt);
		delBtn = (Button) findViewById(R.id.delBtn);
		speechBtn = (Button) findViewById(R.id.speechBtn);
		merchantHistoryListView = (ListView) findViewById(R.id.merchantHistoryListView);
		merchantInfoListView = (ListView) findViewById(R.id.merchantInfoListView);
		backBtn.setOnClickListener(this);
		merchantAddBtn.setOnClickListener(this);
		searchEt.setOnEditorActionListener(this);
		searchEt.setOnTouchListener(this);
		delBtn.setOnClickListener(this);
		speechBtn.setOnClickListener(this);
		// The history dropdown starts hidden and is shown by onTouch once it holds a real entry.
		merchantHistoryListView.setVisibility(View.GONE);

		// 设置ListView的值
		merchantHistoryListView.setFadingEdgeLength(0);
		merchantHistoryListView.setCacheColorHint(0);
		merchantHistoryListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		merchantHistoryListView.setDividerHeight(0);
		// Both lists share this activity as item listener; onItemClick tells them apart by the
		// parent's id.
		merchantHistoryListView.setOnItemClickListener(this);
		merchantHistoryList = new ArrayList<MerchantHistory>();
		// The adapter wraps this same list instance, so later in-place changes need only
		// notifyDataSetChanged.
		merchantHistoryListAdapter = new MerchantHistoryListAdapter(this, merchantHistoryList);
		merchantHistoryListView.setAdapter(merchantHistoryListAdapter);

		// 设置ListView的值
		merchantInfoListView.setFadingEdgeLength(0);
		merchantInfoListView.setCacheColorHint(0);
		merchantInfoListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		merchantInfoListView.setDividerHeight(0);
		merchantInfoListView.setOnItemClickListener(this);

		// 缓存页脚
		footerView = LayoutInflater.from(this).inflate(R.layout.merchant_claim_footer, null);
		previousBtn = (RelativeLayout) footerView.findViewById(R.id.previousBtn);
		nextBtn = (RelativeLayout) footerView.findViewById(R.id.nextBtn);
		indicatorTv = (TextView) footerView.findViewById(R.id.indicatorTv);
		previousBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);

		mkPoiInfoList = new ArrayList<MKPoiInfo>();
		initMsc();
		// Runs after the lists and footer exist because it may start a nearby search at once.
		initMKSearch();
		// Binding leads to serviceReady, which starts loading the saved history.
		mServiceAdapter.doBindService();
	}

	/**
	 * 初始化语音控件
	 */
	private void initMsc() {
		isrDialog = new RecognizerDialog(this, "appid=YOUR_IFLYTEK_APPID");
		isrDialog.setEngine("sms", "asr_ptt=0", null);
		isrDialog.setSampleRate(SpeechConfig.RATE.rate16k);
		isrDialog.setListener(this);
	}

	@Override
	public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
		StringBuilder sb = new StringBuilder();
		for (RecognizerResult recognizerResult : results) {
			sb.append(recognizerResult.text);
		}
		searchEt.append(sb);
		searchEt.setSelection(searchEt.length());
	}

	@Override
	public void onEnd(SpeechError error) {
		if (error != null) {
			Toast.makeText(this, error.getErrorDesc(), Toast.LENGTH_LONG).show();
		}
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		searchEt.requestFocus();
	}

	/**
	 * Starts the shared map manager (stopped again in onDestroy) and registers the listener before
	 * any search is issued, since every search result comes back through it.
	 */
	private void initMKSearch() {
		MerchantApp.mApp.getBMapMan().start();
		mkSearch = new MKSearch();
		mkSearch.init(MerchantApp.mApp.getBMapMan(), new MKSearchListener() {
			@Override
			public void onGetAddrResult(MKAddrInfo result, int iError) {
				// An error code of 0 means success; the city is only overwritten when the result
				// carries one, and the nearby search runs either way.
				if (result != null && iError == 0) {
					if (result.addressComponents != null && result.addressComponents.city != null) {
						MerchantApp.cityName = result.addressComponents.city;
					}
					searchNearBy();
				} else {
					Toast.makeText(MerchantClaimActivity.this, "获取城市信息失败", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onGetPoiResult(MKPoiResult result, int type, int iError) {
				// Dismisses whichever progress dialog the keyword search or page change opened, on
				// success or failure.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (result != null && iError == 0) {
					pageNum = result.getNumPages();
					pageIndex = result.getPageIndex();
					// Example: pageNum 3 and pageIndex 0 show 第1页 with previous hidden; pageIndex
					// 2 shows 第3页 with next hidden; a single page adds no footer.
					if (pageNum > 1) {
						if (merchantInfoListView.getFooterViewsCount() == 0 && footerView != null) {
							merchantInfoListView.addFooterView(footerView);
						}
						previousBtn.setVisibility(View.VISIBLE);
						nextBtn.setVisibility(View.VISIBLE);
						indicatorTv.setText("第" + (pageIndex + 1) + "页");
						if (pageIndex == 0) {
							previousBtn.setVisibility(View.INVISIBLE);
						} else if (pageIndex == pageNum - 1) {
							nextBtn.setVisibility(View.INVISIBLE);
						}
					}
					ArrayList<MKPoiInfo> mklist = result.getAllPoi();
					// The list is refilled in place, and a fresh adapter is set so the view shows
					// the new page.
					mkPoiInfoList.clear();
					mkPoiInfoList.addAll(mklist);

					merchantInfoListAdapter = new MerchantInfoListAdapter(MerchantClaimActivity.this, mkPoiInfoList);
					merchantInfoListView.setAdapter(merchantInfoListAdapter);
				} else {
					Toast.makeText(MerchantClaimActivity.this, "抱歉，未找到结果", Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
			}

			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult arg0, int arg1) {
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {
			}

			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {
			}

			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {
			}
		});
		// With no known city, a reverse geocode must come first; onGetAddrResult then sets the
		// city and runs the nearby search.
		if (MerchantApp.cityName == null || "".equals(MerchantApp.cityName.trim())) {
			if (MerchantApp.currentLocation != null) {
				// Degrees are scaled to the integer micro-degrees GeoPoint takes, e.g. 39.9
				// becomes 39900000, then passed through LatLonUtil.fromWgs84ToBaidu.
				mkSearch.reverseGeocode(LatLonUtil.fromWgs84ToBaidu(new GeoPoint((int) (MerchantApp.currentLocation
						.getLatitude() * 1E6), (int) (MerchantApp.currentLocation.getLongitude() * 1E6))));
			}
		} else {
			searchNearBy();
		}
	}

	/**
	 * Does nothing without a current location; otherwise clears paging state and any old footer
	 * before searching 1000 metres around the converted position.
	 */
	private void searchNearBy() {
		if (MerchantApp.currentLocation != null) {
			resetData();
			mkSearch.poiSearchNearBy("餐饮", LatLonUtil.fromWgs84ToBaidu(new GeoPoint(
					(int) (MerchantApp.currentLocation.getLatitude() * 1E6), (int) (MerchantApp.currentLocation
							.getLongitude() * 1E6))), 1000);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.merchantAddBtn:
			// Request code 99 is matched in onActivityResult, which closes this screen when the
			// add screen returns RESULT_OK.
			startActivityForResult(new Intent(this, AddMerchantActivity.class), 99);
			break;
		case R.id.delBtn:
			searchEt.setText("");
			searchEt.setSelection(0);
			break;
		case R.id.speechBtn:
			merchantHistoryListView.setVisibility(View.GONE);
			// The keyboard is hidden so it does not sit over the voice dialog; onEnd brings it
			// back.
			imm.hideSoftInputFromWindow(searchEt.getWindowToken(), 0);
			isrDialog.show();
			break;
		case R.id.previousBtn:
			// pageIndex only changes when the new page arrives in onGetPoiResult, so these bounds
			// checks use the last shown page.
			if (pageIndex > 0) {
				mProgressDialog = ProgressDialog.show(this, "", "正在载入上一页结果...", true, true);
				int previousIndex = pageIndex - 1;
				mkSearch.goToPoiPage(previousIndex);
			}
			break;
		case R.id.nextBtn:
			if (pageIndex < pageNum - 1) {
				mProgressDialog = ProgressDialog.show(this, "", "正在载入下一页结果...", true, true);
				int nextIndex = pageIndex + 1;
				mkSearch.goToPoiPage(nextIndex);
			}
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean deal = false;
		// Searches on the keyboard's search action, on any key-down with an unspecified action
		// (such as Enter), or on a key-down of the search key; && binds tighter than ||, so each
		// null check guards only its own clause.
		if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null && actionId == EditorInfo.IME_ACTION_UNSPECIFIED
				&& event.getAction() == KeyEvent.ACTION_DOWN || event != null
				&& event.getKeyCode() == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_DOWN) {
			performPoiSearch();
			deal = true;
		}
		return deal;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// More than one row means at least one real entry besides the trailing clear row.
		if (this.merchantHistoryList != null && this.merchantHistoryList.size() > 1) {
			merchantHistoryListView.setVisibility(View.VISIBLE);
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
		case R.id.merchantHistoryListView:
			if (this.merchantHistoryList != null) {
				// The last row is the clear row: tapping it drops every entry but keeps a fresh
				// clear row so the list still ends with one.
				if (position == this.merchantHistoryList.size() - 1) {
					this.merchantHistoryList.clear();
					MerchantHistory clearMh = new MerchantHistory();
					clearMh.merchantName = "清空历史记录";
					clearMh.searchCount = -1;
					this.merchantHistoryList.add(clearMh);
					merchantHistoryListAdapter.notifyDataSetChanged();
					merchantHistoryListView.setVisibility(View.GONE);
				} else {
					MerchantHistory mh = this.merchantHistoryList.get(position);
					searchEt.setText(mh.merchantName);
					searchEt.setSelection(searchEt.getText().length());
					// Filling the box first lets performPoiSearch read the name and increment this
					// entry's count.
					performPoiSearch();
				}
			}
			break;

		case R.id.merchantInfoListView:
			// Keeps the footer row out, since the footer's position equals the list size.
			if (mkPoiInfoList != null && mkPoiInfoList.size() > 0 && position < mkPoiInfoList.size()) {
				MKPoiInfo mkPoiInfo = mkPoiInfoList.get(position);
				// Without a logged-in user the tap does nothing.
				if (MerchantApp.loginUser != null) {
					mProgressDialog = ProgressDialog.show(this, "", "正在认领中...", true, true);
					GeoPoint geoPoint = mkPoiInfo.pt;
					// Converts micro-degrees back to degrees, e.g. 116397000 becomes 116.397.
					double lon = geoPoint.getLongitudeE6() / 1E6;
					double lat = geoPoint.getLatitudeE6() / 1E6;
					mServiceAdapter.merchantModify("Mres", mkPoiInfo.name, mkPoiInfo.address,
							mkPoiInfo.phoneNum, "", lon, lat, "BAIDU_MAP", mkPoiInfo.uid);
				}
			}
			break;
		}
	}

	private void performPoiSearch() {
		String merchantName = searchEt.getText().toString();
		// Blank names and an unknown city are both refused with a toast, and nothing is searched.
		if (merchantName != null && !"".equals(merchantName.trim())) {
			String cityName = MerchantApp.cityName;
			if (cityName != null && !"".equals(cityName)) {
				resetData();
				merchantHistoryListView.setVisibility(View.GONE);
				imm.hideSoftInputFromWindow(searchEt.getWindowToken(), 0);
				// History is updated before the request is sent, so a search that finds nothing
				// still counts.
				this.saveMerchantHistory(merchantName);
				mProgressDialog = ProgressDialog.show(this, "", "正在搜索您所需的信息...", true, true);
				// The result arrives in onGetPoiResult, which dismisses the dialog opened just
				// above.
				mkSearch.poiSearchInCity(cityName, merchantName);
			} else {
				Toast.makeText(MerchantClaimActivity.this, "暂无您所在城市信息", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(MerchantClaimActivity.this, "请输入商家名称", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Clears paging state and removes the footer so a search with one page of results shows none.
	 */
	private void resetData() {
		pageNum = 0;
		pageIndex = 0;
		if (merchantInfoListView.getFooterViewsCount() > 0 && footerView != null) {
			merchantInfoListView.removeFooterView(footerView);
		}
	}

	@Override
	public void serviceReady() {
		// History loading waits until the service is bound.
		new ReadMerchantHistoryListTask().execute((Void) null);
	}

	/**
	 * 读取历史保存对象数据
	 */
	private Object readMerchantHistoryDataObject(String fileName) {
		// Returns null when the file does not exist or reading fails; exceptions are printed and
		// swallowed.
		Object object = null;
		try {
			File file = this.getFileStreamPath(fileName);
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				try {
					ObjectInputStream ois = new ObjectInputStream(fis);
					object = ois.readObject();
					ois.close();
				} finally {
					fis.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	private void saveMerchantHistoryDataObject(String fileName, Object object) {
		try {
			// MODE_PRIVATE replaces any earlier file, so each save stores the whole list.
			FileOutputStream fos = this.openFileOutput(fileName, MODE_PRIVATE);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(object);
				oos.close();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void saveMerchantHistory(String merchantName) {
		// Skipped while the list is empty, that is, before the read task has added its clear row.
		if (this.merchantHistoryList != null && this.merchantHistoryList.size() > 0) {
			boolean isExist = false;
			for (int i = 0, len = this.merchantHistoryList.size(); i < len; i++) {
				MerchantHistory mh = this.merchantHistoryList.get(i);
				// Example: searching a name already stored with count 2 raises it to 3; a new name
				// gets its count incremented from its initial value and is appended.
				if (merchantName.equals(mh.merchantName)) {
					isExist = true;
					mh.searchCount++;
					this.merchantHistoryList.set(i, mh);
					break;
				}
			}
			if (!isExist) {
				MerchantHistory mh = new MerchantHistory();
				mh.merchantName = merchantName;
				mh.searchCount++;
				this.merchantHistoryList.add(mh);
			}
			// Re-sorting moves frequent names to the top while the clear row's -1 keeps it last.
			Collections.sort(this.merchantHistoryList, comparator);
			merchantHistoryListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void callback(int messageId, Result result) {
		if (result != null) {
			// An arg2 of -1 is treated as a network failure, whatever the request type.
			if (result.arg2 == -1) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(this, "网路异常，请重试！", Toast.LENGTH_SHORT).show();
			} else {
				// Only request type 1006 is acted on; other replies are ignored.
				if (result.requestType == 1006) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					if (result.obj != null) {
						User merchantUser = (User) result.obj;
						if (merchantUser.success) {
							Toast.makeText(this, "认领商家成功", Toast.LENGTH_SHORT).show();
							// The returned user takes the password held by the current login user
							// before it replaces that user and is saved.
							merchantUser.password = MerchantApp.loginUser.password;
							MerchantApp.loginUser = merchantUser;
							CommonUtil.saveLastLoginedUser(MerchantApp.loginUser, this);
							// After a successful claim this screen is replaced by
							// MerchantInfoActivity1.
							startActivity(new Intent(this, MerchantInfoActivity1.class));
							finish();
						} else {
							Toast.makeText(this, "认领商家失败", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(this, "认领商家失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 99) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The first back press only hides the history dropdown.
		if (merchantHistoryListView.getVisibility() == View.VISIBLE) {
			merchantHistoryListView.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		// 保存搜索历史功能
		new SaveMerchantHistoryListTask().execute((Void) null);
		// 终止百度地图
		MerchantApp.mApp.getBMapMan().stop();
		// The save task is started before unbinding; it runs on a background thread and still
		// reads merchantHistoryList.
		if (mServiceAdapter != null) {
			mServiceAdapter.doUnbindService();
		}
		super.onDestroy();
	}

	/**
	 * 异步保存搜索历史记录
	 */
	private class SaveMerchantHistoryListTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Removes the last row on the assumption that it is the clear row, then stores the
			// rest; this changes the shared list itself.
			if (merchantHistoryList != null && merchantHistoryList.size() > 0) {
				// 去掉末尾的"清空历史记录"项后再保存
				merchantHistoryList.remove(merchantHistoryList.size() - 1);
				saveMerchantHistoryDataObject(MERCHANT_HISTORY_FILENAME, merchantHistoryList);
			}
			return null;
		}

	}

	/**
	 * 异步获取搜索历史记录
	 */
	private class ReadMerchantHistoryListTask extends AsyncTask<Void, Void, ArrayList<MerchantHistory>> {

		@SuppressWarnings("unchecked")
		@Override
		protected ArrayList<MerchantHistory> doInBackground(Void... params) {
			// The unchecked cast passes through null when there is no file or reading failed.
			return (ArrayList<MerchantHistory>) readMerchantHistoryDataObject(MERCHANT_HISTORY_FILENAME);
		}

		@Override
		protected void onPostExecute(ArrayList<MerchantHistory> result) {
			// Saved entries go into the list the adapter already holds, and the clear row is
			// appended after them even when nothing was read.
			if (result != null && result.size() > 0) {
				merchantHistoryList.addAll(result);
			}
			MerchantHistory clearMh = new MerchantHistory();
			clearMh.merchantName = "清空历史记录";
			clearMh.searchCount = -1;
			merchantHistoryList.add(clearMh);
			merchantHistoryListAdapter.notifyDataSetChanged();
		}

	}

}
