// Stands in for the Baidu map SDK class com.baidu.mapapi.MKAddrInfo: an answer of MKSearch.geocode / reverseGeocode.
package com.baidu.mapapi;

public class MKAddrInfo {
    public GeoPoint geoPt;
    public String strAddr;
    public AddrComp addressComponents;

    public static class AddrComp {
        public String city;
    }
}
