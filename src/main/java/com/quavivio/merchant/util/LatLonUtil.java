package com.quavivio.merchant.util;

import com.baidu.mapapi.GeoPoint;

/**
 * Coordinates: a device fix is WGS-84; the Baidu map works in BD-09, which is GCJ-02 (the
 * offset Chinese maps use) shifted once more. Both steps use the published formulas.
 */
public class LatLonUtil {

	private static final double A = 6378245.0; // GCJ-02 ellipsoid semi-major axis
	private static final double EE = 0.00669342162296594323; // its eccentricity squared
	private static final double X_PI = Math.PI * 3000.0 / 180.0;
	private static final double EARTH_RADIUS = 6378137.0; // metres

	public static GeoPoint fromWgs84ToBaidu(double lat, double lng) {
		double[] gcj = wgs84ToGcj02(lat, lng);
		double x = gcj[1], y = gcj[0];
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
		return fromLatLngToGeoPoint(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
	}

	public static GeoPoint fromWgs84ToBaidu(GeoPoint wgs84) {
		return fromWgs84ToBaidu(wgs84.getLatitudeE6() / 1E6, wgs84.getLongitudeE6() / 1E6);
	}

	/**
	 * BD-09 back to GCJ-02 exactly, then GCJ-02 to WGS-84 by subtracting the offset taken at the
	 * GCJ-02 point, which is within a few metres of the true inverse.
	 */
	public static GeoPoint fromBaiduToWgs84Maybe(GeoPoint baidu) {
		double x = baidu.getLongitudeE6() / 1E6 - 0.0065, y = baidu.getLatitudeE6() / 1E6 - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		double gcjLat = z * Math.sin(theta), gcjLng = z * Math.cos(theta);
		double[] shifted = wgs84ToGcj02(gcjLat, gcjLng);
		return fromLatLngToGeoPoint(2 * gcjLat - shifted[0], 2 * gcjLng - shifted[1]);
	}

	/**
	 * Degrees to a GeoPoint in micro-degrees, no conversion: 39.9 becomes 39900000.
	 */
	public static GeoPoint fromLatLngToGeoPoint(double lat, double lng) {
		return new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
	}

	/**
	 * Great-circle distance in metres; longitude comes before latitude for each point.
	 */
	public static double getDistance(double lng1, double lat1, double lng2, double lat2) {
		double radLat1 = Math.toRadians(lat1), radLat2 = Math.toRadians(lat2);
		double sinDLat = Math.sin((radLat2 - radLat1) / 2);
		double sinDLng = Math.sin(Math.toRadians(lng2 - lng1) / 2);
		double h = sinDLat * sinDLat + Math.cos(radLat1) * Math.cos(radLat2) * sinDLng * sinDLng;
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
	}

	/**
	 * Returns {lat, lng} in GCJ-02.
	 */
	private static double[] wgs84ToGcj02(double lat, double lng) {
		double dLat = transformLat(lng - 105.0, lat - 35.0);
		double dLng = transformLng(lng - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lat + dLat, lng + dLng };
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLng(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
