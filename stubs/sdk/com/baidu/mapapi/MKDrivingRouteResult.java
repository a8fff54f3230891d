// Stands in for the Baidu map SDK class com.baidu.mapapi.MKDrivingRouteResult: a result the app never asks for (the stand-in search has no such service).
package com.baidu.mapapi;

public class MKDrivingRouteResult {
}
