/*
 * Replacement of the merchant servers for tests and the start: the conversions between WGS-84
 * (what the server keeps), GCJ-02 and BD-09 (Baidu map coordinates, mapType BAIDU_MAP), after the
 * published formulas. Points are {lng, lat}; 0,0 means "no position" and is left as it is.
 */
package stubs.server;

final class Coords {

    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    private Coords() {
    }

    /** To WGS-84 from the given map standard ("BAIDU_MAP" is BD-09, anything else WGS-84). */
    static double[] toWgs(double lng, double lat, String mapType) {
        if (!"BAIDU_MAP".equals(mapType) || (lng == 0 && lat == 0)) {
            return new double[] { lng, lat };
        }
        // BD-09 -> GCJ-02 exactly, GCJ-02 -> WGS-84 by a few steps of the forward offset
        double x = lng - 0.0065, y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        double gLng = z * Math.cos(theta), gLat = z * Math.sin(theta);
        double[] w = { gLng, gLat };
        for (int i = 0; i < 5; i++) {
            double[] g = wgsToGcj(w[0], w[1]);
            w[0] -= g[0] - gLng;
            w[1] -= g[1] - gLat;
        }
        return w;
    }

    /** From WGS-84 to the given map standard. */
    static double[] fromWgs(double lng, double lat, String mapType) {
        if (!"BAIDU_MAP".equals(mapType) || (lng == 0 && lat == 0)) {
            return new double[] { lng, lat };
        }
        double[] g = wgsToGcj(lng, lat);
        double z = Math.sqrt(g[0] * g[0] + g[1] * g[1]) + 0.00002 * Math.sin(g[1] * X_PI);
        double theta = Math.atan2(g[1], g[0]) + 0.000003 * Math.cos(g[0] * X_PI);
        return new double[] { z * Math.cos(theta) + 0.0065, z * Math.sin(theta) + 0.006 };
    }

    private static double[] wgsToGcj(double lng, double lat) {
        double x = lng - 105.0, y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + wave(x) + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y / 30.0 * Math.PI)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + wave(x) + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[] { lng + dLng, lat + dLat };
    }

    private static double wave(double x) {
        return (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
    }
}
