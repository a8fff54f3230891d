/*
 * Embeds a whole Activity inside a fragment. A subclass names the Activity class, and onCreateView
 * starts it through the local activity manager under a fixed tag. The started window's decor view
 * is then returned as the fragment's view, and getHostedActivity finds the running Activity again
 * by that same tag.
 */
package com.quavivio.merchant.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;

abstract public class MapActivityHostFragment extends MapActivityManagerFragment {
    
	private static final String TAG = MapActivityHostFragment.class.getSimpleName();
    private static final String ACTIVITY_TAG = "hosted";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
  
        Intent intent = new Intent(getActivity(), getActivityClass());

		View decorView = null;
		Window w = getLocalActivityManager().startActivity(ACTIVITY_TAG, intent);

		if (w != null) {
			decorView = w.getDecorView();
		}
		if (decorView != null) {

			ViewParent parent = decorView.getParent();
			
			// A view can have only one parent, so the decor view is detached from any earlier
			// parent before the fragment's container adds it.
			if (parent != null) {
				ViewGroup v = (ViewGroup) parent;
				v.removeView(decorView);
			}

			decorView.setVisibility(View.VISIBLE);
			decorView.setFocusableInTouchMode(true);
			if (decorView instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) decorView;
				vg.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			}
		}
        // This is null when no window was returned, and the fragment then has no view.
        return decorView;
    }
    
    public Activity getHostedActivity() {
    	return getLocalActivityManager().getActivity(ACTIVITY_TAG);
    }
    
    abstract protected Class<? extends Activity> getActivityClass();

}
