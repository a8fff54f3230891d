// Stands in for the Baidu map SDK interface com.baidu.mapapi.LocationListener: receives the fixes of MKLocationManager.
package com.baidu.mapapi;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
