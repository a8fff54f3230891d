/*
 * Hosts SquareActivity inside a fragment by naming it as the class MapActivityHostFragment starts.
 */
package com.quavivio.merchant.fragment;

import android.app.Activity;

import com.quavivio.merchant.activity.SquareActivity;

public class SquareFragment extends MapActivityHostFragment {

    @Override
    protected Class<? extends Activity> getActivityClass() {
        return SquareActivity.class;
    }

}
