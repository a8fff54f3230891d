/*
 * A Baidu MapView whose onTouchEvent returns true without calling the base class. Touch events are
 * consumed here and never reach MapView's own handling.
 */
package com.quavivio.merchant.map.bmap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.baidu.mapapi.MapView;

public class MerchantLocationBMapView extends MapView{

	public MerchantLocationBMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MerchantLocationBMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MerchantLocationBMapView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
