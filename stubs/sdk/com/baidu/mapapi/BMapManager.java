// Stands in for the Baidu map SDK class com.baidu.mapapi.BMapManager: the map engine, here only what runs the location service.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
    private final MKLocationManager locationManager;

    public BMapManager(Context context) {
        locationManager = new MKLocationManager(context);
    }

    /** Fixes reach MKLocationManager's listeners only between start and stop. */
    public boolean start() {
        locationManager.start();
        return true;
    }

    public boolean stop() {
        locationManager.stop();
        return true;
    }

    public MKLocationManager getLocationManager() {
        return locationManager;
    }
}
