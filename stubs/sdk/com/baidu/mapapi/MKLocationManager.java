// Stands in for the Baidu map SDK class com.baidu.mapapi.MKLocationManager: a location device. Takes its fixes from
// Android's LocationManager (GPS provider 0, network provider 1) and hands them on as they come (WGS-84).
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MKLocationManager {
    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final boolean[] enabled = new boolean[PROVIDERS.length];
    private final List<LocationListener> listeners = new ArrayList<LocationListener>();
    private boolean started;

    private final android.location.LocationListener relay = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            for (LocationListener listener : new ArrayList<LocationListener>(listeners)) {
                listener.onLocationChanged(location);
            }
        }
    };

    MKLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean enableProvider(int provider) {
        enabled[provider] = true;
        return true;
    }

    /** Fixes are handed on as Android gives them: WGS-84, the type 0 the app asks for. */
    public boolean setLocationCoordinateType(int type) {
        return true;
    }

    /** Android's own update rate is kept. */
    public boolean setNotifyInternal(int maxSeconds, int minSeconds) {
        return true;
    }

    public void requestLocationUpdates(LocationListener listener) {
        listeners.add(listener);
        if (started) {
            handOnLastKnown();
        }
    }

    public void removeUpdates(LocationListener listener) {
        listeners.remove(listener);
    }

    void start() {
        started = true;
        for (int i = 0; i < PROVIDERS.length; i++) {
            if (enabled[i]) {
                locationManager.requestLocationUpdates(PROVIDERS[i], 0, 0, relay, Looper.getMainLooper());
            }
        }
        handOnLastKnown();
    }

    void stop() {
        started = false;
        locationManager.removeUpdates(relay);
    }

    /** The last known fix of the first enabled provider that has one reaches the listeners a moment later. */
    private void handOnLastKnown() {
        for (int i = 0; i < PROVIDERS.length; i++) {
            final Location last = enabled[i] ? locationManager.getLastKnownLocation(PROVIDERS[i]) : null;
            if (last != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (started) {
                            relay.onLocationChanged(last);
                        }
                    }
                });
                return;
            }
        }
    }
}
