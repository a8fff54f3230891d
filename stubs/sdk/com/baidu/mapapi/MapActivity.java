// Stands in for the Baidu map SDK class com.baidu.mapapi.MapActivity: the base of activities that show a MapView.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    /** The stand-in MapView draws itself, so there is no map engine to attach. */
    protected boolean initMapActivity(BMapManager manager) {
        return true;
    }

    protected abstract boolean isRouteDisplayed();
}
