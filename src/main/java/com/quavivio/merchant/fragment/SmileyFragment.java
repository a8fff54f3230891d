/*
 * Provides a message input bar whose text can be typed with the soft keyboard or filled from a
 * paged grid of smiley images, and passes sent text to the host Activity. onCreate loads the
 * smiley ids and works out the page count. The pager adapter then builds each page on first
 * request and caches its view and its slice of ids by page index. A grid tap uses the current
 * page's cached ids, which onPageSelected keeps current, to append smiley text or delete a
 * character. The switch button, a touch on the field and canGoBack move between the keyboard and
 * smiley states.
 */
package com.quavivio.merchant.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quavivio.merchant.R;
import com.quavivio.merchant.adapter.TencentSmileyListAdapter;
import com.quavivio.merchant.adapter.util.SmileyParser;
import com.quavivio.merchant.widget.PageIndicator;

import java.util.ArrayList;
import java.util.HashMap;

public class SmileyFragment extends Fragment implements
		ViewPager.OnPageChangeListener, View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * The host Activity must implement this, as onAttach checks. It is called with the field's
	 * text when a non-blank message is sent.
	 */
	public static interface OnSendClickListener {
		public void onSendClick(String content);
	}

	private static final String TAG = SmileyFragment.class.getSimpleName();

	private PageIndicator mPageIndicator;
	private LinearLayout mPageIndicatorlay;
	private ViewPager mViewPager;
	private TencentSmileyPagerAdapter mTencentSmileyPagerAdapter;
	private ArrayList<Integer> mTencentSmileyResIds;
	/**
	 * Page views and their id lists, both keyed by page index; entries are added once and kept, so
	 * a page scrolled away and back reuses its view.
	 */
	private HashMap<Integer, View> mTencentSmileyViewHolder;
	private HashMap<Integer, ArrayList<Integer>> mTencentSmileyResIdsHolder;
	/**
	 * Smileys per page, used both to slice the ids and to turn a page and position into an index
	 * into the smiley texts.
	 */
	private int mTencentSmileyPageSize = 20;
	private int mTencentSmileyPageNum = 0;
	private int mTencentSmileyCurrentPage = 0;

	private static final int SMILEY_TYPE = 1;
	private static final int KEYBOARD_TYPE = 2;
	/**
	 * The fragment starts in the keyboard state, which is why onCreateView hides the pager and
	 * indicator.
	 */
	private int currentType = KEYBOARD_TYPE;

	private LinearLayout smileySwitchBtn;
	private EditText smileyContentEt;
	private Button smileySendBtn;
	private ImageView smileySwitchIv;
	private InputMethodManager imm;

	private OnSendClickListener mListener;

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time if the host does not implement OnSendClickListener, rather than
			// later on a send click.
			mListener = (OnSendClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnSendClickListener");
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// 初始化ViewPager数据
		mTencentSmileyPagerAdapter = new TencentSmileyPagerAdapter();
		// 初始化表情资源ID
		mTencentSmileyResIds = new ArrayList<Integer>();
		mTencentSmileyViewHolder = new HashMap<Integer, View>();
		mTencentSmileyResIdsHolder = new HashMap<Integer, ArrayList<Integer>>();

		// DEFAULT_TENCENT_SMILEY_RES_IDS 表情资源ID数组
		for (int id : SmileyParser.DEFAULT_TENCENT_SMILEY_RES_IDS) {
			mTencentSmileyResIds.add(id);
		}
		// The page count is the ceiling of size over page size: 45 ids give 45 % 20 = 5, so 45 /
		// 20 + 1 = 3 pages, while 40 ids give exactly 2 and an empty list gives 0.
		int size = mTencentSmileyResIds.size();
		// 每屏放mTencentSmileyPageSize个表情
		mTencentSmileyPageNum = size % mTencentSmileyPageSize == 0 ? size
				/ mTencentSmileyPageSize : size / mTencentSmileyPageSize + 1;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.smiley_fragment, container, false);

		smileySwitchBtn = (LinearLayout) view
				.findViewById(R.id.smileySwitchBtn);
		smileySwitchIv = (ImageView) view.findViewById(R.id.smileySwitchIv);
		smileyContentEt = (EditText) view.findViewById(R.id.smileyContentEt);
		smileySendBtn = (Button) view.findViewById(R.id.smileySendBtn);
		mViewPager = (ViewPager) view.findViewById(R.id.mViewPager);
		mPageIndicatorlay = (LinearLayout) view
				.findViewById(R.id.mPageIndicatorlay);
		mPageIndicator = (PageIndicator) view
				.findViewById(R.id.mPageIndicator);

		smileySwitchBtn.setOnClickListener(this);
		smileySendBtn.setOnClickListener(this);

		smileyContentEt.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				currentType = KEYBOARD_TYPE;
				smileySwitchIv.setImageResource(R.drawable.face);
				imm.showSoftInput(smileyContentEt,
						InputMethodManager.SHOW_FORCED);
				mViewPager.setVisibility(View.GONE);
				mPageIndicatorlay.setVisibility(View.GONE);
				// Returning false lets the text field still handle the touch itself, so focus and
				// cursor placement work as usual.
				return false;
			}
		});

		mViewPager.setVisibility(View.GONE);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setAdapter(mTencentSmileyPagerAdapter);
		mPageIndicatorlay.setVisibility(View.GONE);
		mPageIndicator.setViewPager(mViewPager);
		mPageIndicator.generatePageIndicator(mTencentSmileyCurrentPage);

		return view;
	}

	/**
	 * Returns one page of ids: 20 from fromIndex, or up to the end of the list on the last page.
	 * With 45 ids, page 2 starts at 40 and ends at 45, giving 5 ids; currentPage must be below the
	 * page count.
	 */
	private ArrayList<Integer> getPageList(int currentPage) {
		int fromIndex = mTencentSmileyPageSize * currentPage;
		int toIndex = 0;
		if (currentPage + 1 == mTencentSmileyPageNum) {
			toIndex = mTencentSmileyResIds.size();
		} else {
			toIndex = fromIndex + mTencentSmileyPageSize;
		}
		ArrayList<Integer> resIds = new ArrayList<Integer>();
		for (int i = fromIndex; i < toIndex; i++) {
			resIds.add(mTencentSmileyResIds.get(i));
		}
		return resIds;
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int pageIndex) {
		// onItemClick relies on this index to pick the page's cached ids and compute the smiley
		// text index.
		mTencentSmileyCurrentPage = pageIndex;
		mPageIndicator.generatePageIndicator(mTencentSmileyCurrentPage);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.smileySwitchBtn) {
			if (currentType == KEYBOARD_TYPE) {
				currentType = SMILEY_TYPE;
				smileySwitchIv.setImageResource(R.drawable.keyboard);
				imm.hideSoftInputFromWindow(smileyContentEt.getWindowToken(), 0);
				mViewPager.setVisibility(View.VISIBLE);
				mPageIndicatorlay.setVisibility(View.VISIBLE);
			} else if (currentType == SMILEY_TYPE) {
				currentType = KEYBOARD_TYPE;
				smileySwitchIv.setImageResource(R.drawable.face);
				imm.showSoftInput(smileyContentEt, InputMethodManager.SHOW_FORCED);
				mViewPager.setVisibility(View.GONE);
				mPageIndicatorlay.setVisibility(View.GONE);
			}
		} else if (id == R.id.smileySendBtn) {
			String smileyContentStr = smileyContentEt.getText().toString();
			// Whitespace-only text counts as empty and shows the toast instead of sending.
			if (smileyContentStr == null
					|| "".equals(smileyContentStr.trim())) {
				Toast.makeText(getActivity(), "内容不得为空",
						Toast.LENGTH_SHORT).show();
			} else {
				// The text was captured above, so clearing the field here does not change what the
				// listener receives.
				smileyContentEt.getText().clear();
				if (mListener != null) {
					mListener.onSendClick(smileyContentStr);
				}
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ArrayList<Integer> currentTencentSmileyResIds = mTencentSmileyResIdsHolder
				.get(mTencentSmileyCurrentPage);
		if (currentTencentSmileyResIds == null
				|| currentTencentSmileyResIds.size() <= 0) {
			return;
		}
		// A position within the page maps to a global index: on page 1, position 3 gives 1 * 20 +
		// 3 = 23 into the smiley texts.
		if (position < currentTencentSmileyResIds.size()) {
			int index = mTencentSmileyCurrentPage * mTencentSmileyPageSize
					+ position;
			smileyContentEt.getText().append(
					SmileyParser.getInstance().getmTencentSmileyTexts()[index]);
		} else if (position == currentTencentSmileyResIds.size()) {
			// The position just past the page's smileys acts as a backspace: it removes one
			// character, not a whole smiley text, and does nothing on an empty field.
			if (smileyContentEt.getText().length() > 0) {
				smileyContentEt.getText().delete(
						smileyContentEt.getText().length() - 1,
						smileyContentEt.getText().length());
			}
		}

	}

	private class TencentSmileyPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mTencentSmileyPageNum;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View view = null;
			// Each page is built once per index and reused from the cache; only a new page is
			// inflated, wired to the grid click handler and given its slice of ids.
			if (mTencentSmileyViewHolder != null
					&& mTencentSmileyViewHolder.get(position) != null) {
				view = mTencentSmileyViewHolder.get(position);
			} else {
				view = LayoutInflater.from(getActivity()).inflate(
						R.layout.tencent_smiley_page, null);
				mTencentSmileyViewHolder.put(position, view);

				final GridView tencentSmileyGridView = (GridView) view
						.findViewById(R.id.tencentSmileyGridView);
				tencentSmileyGridView.setOnItemClickListener(SmileyFragment.this);
				ArrayList<Integer> resIds = getPageList(position);
				mTencentSmileyResIdsHolder.put(position, resIds);
				TencentSmileyListAdapter tsla = new TencentSmileyListAdapter(
						getActivity(), resIds);
				tencentSmileyGridView.setAdapter(tsla);
				ViewTreeObserver vto = tencentSmileyGridView
						.getViewTreeObserver();
				// After the grid's first layout the pager takes the grid's height and the listener
				// removes itself, so this runs once per new page; the cast requires the pager's
				// parent to be a RelativeLayout.
				vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						int height = tencentSmileyGridView.getHeight();
						RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mViewPager
								.getLayoutParams();
						lp.height = height;
						mViewPager.setLayoutParams(lp);
						tencentSmileyGridView.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});
			}

			if (view != null) {
				// A cached page may still sit in the pager of an earlier fragment view.
				if (view.getParent() != null) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				((ViewPager) container).addView(view, 0);
			}
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == (View) object;
		}

		/**
		 * Only detaches the view; it stays in the cache for the next instantiateItem at this
		 * position.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}

	/**
	 * When the smiley grid is open, closes it and returns true so the caller can treat the back
	 * press as handled; in the keyboard state it changes nothing and returns false.
	 */
	public boolean canGoBack() {
		if (currentType == SMILEY_TYPE) {
			currentType = KEYBOARD_TYPE;
			smileySwitchIv.setImageResource(R.drawable.face);
			mViewPager.setVisibility(View.GONE);
			mPageIndicatorlay.setVisibility(View.GONE);
			return true;
		} else {
			return false;
		}
	}
}
