/*
 * Lays out the children in a grid of three columns with 4:3 cells and turns touches into clicks,
 * long presses and drags. ACTION_DOWN records the touched cell and posts mLongPressRunnable, and
 * moving past the touch slop cancels it. If the runnable fires, it enters the editing state, which
 * is reported once through OnStatusChangedListener. For a draggable cell it also makes that child
 * follow the finger in onLayout and draw last through getChildDrawingOrder. Releasing over another
 * draggable cell moves the child and its mDataList entry together and reports the new order. The
 * data list matches the trailing children, so the first getChildCount() minus size children stay
 * fixed.
 */
package com.quavivio.merchant.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * 可拖动排序的网格：子控件按每行COLUMNS个排列(格子宽高比4:3)。长按进入编辑状态，
 * 并可把长按的子控件拖到另一个位置，子控件和setDataList的数据一起重新排序。
 * 子控件比数据多出的前几个(如"添加"按钮)不能拖动，也不能被换位。
 */
public class DraggableGridView extends ViewGroup {

	public interface OnStatusChangedListener {
		public void onStatusChanged(boolean changed);
	}

	public interface OnRearrangeListener {
		public void onRearrange(int oldIndex, int newIndex, ArrayList<?> data);
	}

	private static final int COLUMNS = 3;

	private AdapterView.OnItemClickListener mOnItemClickListener;
	private OnStatusChangedListener mOnStatusChangedListener;
	private OnRearrangeListener mOnRearrangeListener;
	@SuppressWarnings("rawtypes")
	private ArrayList mDataList;
	// 是否处于编辑状态
	private boolean mChanged;

	private final int mTouchSlop;
	private int mCellWidth;
	private int mCellHeight;
	private float mDownX, mDownY;
	private float mDragX, mDragY;
	/**
	 * Cell touched at ACTION_DOWN, or -1 when no child was hit; a tap on release goes to this
	 * index.
	 */
	private int mDownIndex = -1;
	/**
	 * -1 when nothing is dragged; otherwise this child is placed at mDragX/mDragY and drawn above
	 * the others.
	 */
	private int mDragIndex = -1;
	/**
	 * mMoved and mLongPressed together keep a drag or a long press from also counting as a click
	 * on release.
	 */
	private boolean mMoved;
	private boolean mLongPressed;

	private final Runnable mLongPressRunnable = new Runnable() {

		@Override
		public void run() {
			mLongPressed = true;
			// Only the first long press notifies the listener; calling setChanged(false) lets the
			// next one notify again.
			if (!mChanged) {
				mChanged = true;
				if (mOnStatusChangedListener != null) {
					mOnStatusChangedListener.onStatusChanged(true);
				}
			}
			// A long press on a fixed child or on empty space still turns on editing but starts no
			// drag.
			if (isDraggable(mDownIndex)) {
				mDragIndex = mDownIndex;
				mDragX = mDownX;
				mDragY = mDownY;
				// 拖动时不让外层(如ScrollView)抢走触摸事件
				getParent().requestDisallowInterceptTouchEvent(true);
				requestLayout();
			}
		}
	};

	public DraggableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 被拖动的子控件最后画，浮在其他子控件上面
		setChildrenDrawingOrderEnabled(true);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		mOnItemClickListener = l;
	}

	public void setOnStatusChangedListener(OnStatusChangedListener l) {
		mOnStatusChangedListener = l;
	}

	public void setOnRearrangeListener(OnRearrangeListener l) {
		mOnRearrangeListener = l;
	}

	public void setDataList(ArrayList<?> data) {
		mDataList = data;
	}

	public void setChanged(boolean changed) {
		mChanged = changed;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Example: width 930 with no padding gives cells 310 wide and 232 high, since 310*3/4
		// truncates to 232.
		mCellWidth = (width - getPaddingLeft() - getPaddingRight()) / COLUMNS;
		mCellHeight = mCellWidth * 3 / 4;
		int childWidthSpec = MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
		// Rows round up: 7 children give (7+2)/3 = 3 rows.
		int rows = (getChildCount() + COLUMNS - 1) / COLUMNS;
		setMeasuredDimension(width,
				resolveSize(rows * mCellHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			int left = getPaddingLeft() + i % COLUMNS * mCellWidth;
			int top = getPaddingTop() + i / COLUMNS * mCellHeight;
			if (i == mDragIndex) {
				// 被拖动的子控件跟着手指走
				left = (int) mDragX - mCellWidth / 2;
				top = (int) mDragY - mCellHeight / 2;
			}
			getChildAt(i).layout(left, top, left + mCellWidth, top + mCellHeight);
		}
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		if (mDragIndex < 0 || mDragIndex >= childCount) {
			return i;
		}
		// The last drawing slot draws the dragged child, and slots at or after its index shift up
		// by one. With 4 children and child 1 dragged, the order is 0, 2, 3, 1.
		if (i == childCount - 1) {
			return mDragIndex;
		}
		return i >= mDragIndex ? i + 1 : i;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = x;
			mDownY = y;
			mDownIndex = getIndexAt(x, y);
			mMoved = false;
			mLongPressed = false;
			postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			// Uses the sum of the x and y distances against the slop. Once the finger has moved, a
			// long press can no longer start, but a drag already under way keeps tracking.
			if (!mMoved && Math.abs(x - mDownX) + Math.abs(y - mDownY) > mTouchSlop) {
				mMoved = true;
				removeCallbacks(mLongPressRunnable);
			}
			if (mDragIndex != -1) {
				mDragX = x;
				mDragY = y;
				requestLayout();
			}
			break;
		case MotionEvent.ACTION_UP:
			removeCallbacks(mLongPressRunnable);
			if (mDragIndex != -1) {
				int target = getIndexAt(x, y);
				// Dropping on a fixed cell, on empty space or on the same cell leaves the order
				// unchanged.
				if (isDraggable(target) && target != mDragIndex) {
					rearrange(mDragIndex, target);
				}
				mDragIndex = -1;
				requestLayout();
			} else if (!mMoved && !mLongPressed && mDownIndex != -1 && mOnItemClickListener != null) {
				mOnItemClickListener.onItemClick(null, getChildAt(mDownIndex), mDownIndex, mDownIndex);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(mLongPressRunnable);
			mDragIndex = -1;
			requestLayout();
			break;
		}
		// Always consumes the event, so the rest of the gesture keeps arriving here.
		return true;
	}

	/**
	 * 坐标所在格子里的子控件下标，没有时为-1
	 */
	private int getIndexAt(float x, float y) {
		// Before the first measure the cell sizes are zero, so nothing is hit; points left of or
		// above the padding also miss.
		if (mCellWidth <= 0 || mCellHeight <= 0 || x < getPaddingLeft() || y < getPaddingTop()) {
			return -1;
		}
		int col = (int) (x - getPaddingLeft()) / mCellWidth;
		int index = (int) (y - getPaddingTop()) / mCellHeight * COLUMNS + col;
		// Points right of the third column, or in cells past the last child, give -1.
		return col < COLUMNS && index < getChildCount() ? index : -1;
	}

	private boolean isDraggable(int index) {
		// With 5 children and 4 data items, indexes 1 to 4 qualify and index 0 stays fixed.
		return mDataList != null && index >= getChildCount() - mDataList.size() && index >= 0
				&& index < getChildCount();
	}

	/**
	 * 把子控件和对应的数据从from移到to
	 */
	@SuppressWarnings("unchecked")
	private void rearrange(int from, int to) {
		View child = getChildAt(from);
		removeViewAt(from);
		addView(child, to);
		// offset turns child indexes into data indexes: with 5 children and 4 items, moving child
		// 4 to 1 moves data 3 to 0. Removing first and then inserting at the target mirrors the
		// view move, so children and data stay aligned.
		int offset = getChildCount() - mDataList.size();
		mDataList.add(to - offset, mDataList.remove(from - offset));
		if (mOnRearrangeListener != null) {
			mOnRearrangeListener.onRearrange(from, to, mDataList);
		}
	}
}
