/*
 * Draws DOT_COUNT dots around a circle. Once startAnimation is called, each onDraw moves the
 * bright dot on by one position and schedules the next frame FRAME_DELAY ms later.
 */
package com.quavivio.merchant.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 加载中动画：一圈圆点，亮点依次转动
 */
public class LoadingView extends View {
	private static final int DOT_COUNT = 8;
	private static final long FRAME_DELAY = 100;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mAnimating;
	private int mStep;

	public LoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(0xFF888888);
	}

	/**
	 * 开始转动；控件隐藏时不再重绘，重新显示后继续
	 */
	public void startAnimation() {
		mAnimating = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// A 100x60 view gives radius 30, dot radius 6 and dot centres 24 from the middle.
		float radius = Math.min(cx, cy);
		float dotRadius = radius / 5;
		for (int i = 0; i < DOT_COUNT; i++) {
			// Angle 0 is at the top and the angle grows clockwise, because x uses sin and y
			// subtracts cos.
			double angle = 2 * Math.PI * i / DOT_COUNT;
			// 当前亮点最不透明，后面的逐渐变淡
			mPaint.setAlpha(255 - 200 * ((mStep - i + DOT_COUNT) % DOT_COUNT) / DOT_COUNT);
			canvas.drawCircle(cx + (float) Math.sin(angle) * (radius - dotRadius),
					cy - (float) Math.cos(angle) * (radius - dotRadius), dotRadius, mPaint);
		}
		if (mAnimating) {
			mStep = (mStep + 1) % DOT_COUNT;
			postInvalidateDelayed(FRAME_DELAY);
		}
	}
}
