package com.quavivio.merchant.activity;

import com.baidu.mapapi.MapActivity;

/**
 * Base of the app's map screens; none of them shows a route.
 */
public abstract class ExMapActivity extends MapActivity {

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
}
