// Stands in for the Baidu map SDK class com.baidu.mapapi.MyLocationOverlay: keeps the device's last fix from Android's
// LocationManager (GPS or network provider) and gives it as a WGS-84 point. Draws nothing (no location renderer).
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

public class MyLocationOverlay extends Overlay {
    private final LocationManager locationManager;
    private Location fix;

    private final android.location.LocationListener listener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            fix = location;
        }
    };

    public MyLocationOverlay(Context context, MapView mapView) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean enableMyLocation() {
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            if (fix == null) {
                fix = locationManager.getLastKnownLocation(provider);
            }
            locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
        }
        return true;
    }

    /** There is no compass to draw. */
    public void disableCompass() {
    }

    /** The last fix in WGS-84 micro-degrees, null before the first one. */
    public GeoPoint getMyLocation() {
        if (fix == null) {
            return null;
        }
        return new GeoPoint((int) (fix.getLatitude() * 1E6), (int) (fix.getLongitude() * 1E6));
    }
}
