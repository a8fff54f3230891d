// Stands in for the Baidu map SDK interface com.baidu.mapapi.MKSearchListener: receives MKSearch's answers on the main thread.
package com.baidu.mapapi;

public interface MKSearchListener {
    void onGetAddrResult(MKAddrInfo result, int iError);

    void onGetBusDetailResult(MKBusLineResult result, int iError);

    void onGetDrivingRouteResult(MKDrivingRouteResult result, int iError);

    void onGetPoiResult(MKPoiResult result, int type, int iError);

    void onGetSuggestionResult(MKSuggestionResult result, int iError);

    void onGetTransitRouteResult(MKTransitRouteResult result, int iError);

    void onGetWalkingRouteResult(MKWalkingRouteResult result, int iError);
}
