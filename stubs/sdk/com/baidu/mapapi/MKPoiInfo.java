// Stands in for the Baidu map SDK class com.baidu.mapapi.MKPoiInfo: one place found by MKSearch (pt in Baidu coordinates).
package com.baidu.mapapi;

public class MKPoiInfo {
    public String name;
    public String address;
    public String phoneNum;
    public String uid;
    public GeoPoint pt;
}
