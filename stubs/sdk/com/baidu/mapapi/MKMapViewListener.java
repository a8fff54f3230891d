// Stands in for the Baidu map SDK interface com.baidu.mapapi.MKMapViewListener: told when the user has moved the map.
package com.baidu.mapapi;

public interface MKMapViewListener {
    void onMapMoveFinish();
}
