/*
 * Draws one dot for each adapter page of the attached ViewPager and marks the current page in a
 * darker colour. setViewPager supplies the page count. generatePageIndicator takes the current
 * page and both re-measures, for a changed count, and redraws. Without a pager or an adapter the
 * count is zero and nothing is drawn.
 */
package com.quavivio.merchant.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * ViewPager的页码指示：每页一个圆点，当前页的圆点颜色较深
 */
public class PageIndicator extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mDotRadius;
	private final float mDotSpacing;
	private ViewPager mViewPager;
	private int mCurrentPage;

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mDotRadius = 3 * density;
		mDotSpacing = 12 * density;
	}

	public void setViewPager(ViewPager pager) {
		mViewPager = pager;
	}

	/**
	 * 按ViewPager的页数重新画圆点，标出当前页
	 */
	public void generatePageIndicator(int currentPage) {
		mCurrentPage = currentPage;
		requestLayout();
		invalidate();
	}

	private int getPageCount() {
		return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for one spacing of width per page and one spacing of height; 4 pages at density 2
		// ask for 96 by 24 pixels.
		setMeasuredDimension(resolveSize((int) (getPageCount() * mDotSpacing), widthMeasureSpec),
				resolveSize((int) (mDotSpacing), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getPageCount();
		// Centres the row: width 200 with 4 pages and spacing 24 puts the first centre at
		// (200-96)/2+12 = 64, then 88, 112 and 136.
		float left = (getWidth() - count * mDotSpacing) / 2 + mDotSpacing / 2;
		for (int i = 0; i < count; i++) {
			// A current page outside 0 to count-1 leaves every dot light.
			mPaint.setColor(i == mCurrentPage ? 0xFF666666 : 0xFFCCCCCC);
			canvas.drawCircle(left + i * mDotSpacing, getHeight() / 2f, mDotRadius, mPaint);
		}
	}
}
