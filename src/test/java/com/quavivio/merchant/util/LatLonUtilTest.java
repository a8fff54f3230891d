package com.quavivio.merchant.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.mapapi.GeoPoint;

import org.junit.Test;

public class LatLonUtilTest {

    @Test
    public void wgs84ToBaiduAndBack() {
        double[][] places = { { 39.915, 116.404 }, { 31.2304, 121.4737 }, { 22.5431, 114.0579 }, { 45.8038, 126.5350 } };
        for (double[] wgs : places) {
            GeoPoint bd = LatLonUtil.fromWgs84ToBaidu(wgs[0], wgs[1]);
            // the Baidu point lies north-east of the fix, about a kilometre away
            double shift = LatLonUtil.getDistance(wgs[1], wgs[0], bd.getLongitudeE6() / 1E6, bd.getLatitudeE6() / 1E6);
            assertTrue(shift > 500 && shift < 2000 && bd.getLatitudeE6() > wgs[0] * 1E6 && bd.getLongitudeE6() > wgs[1] * 1E6);
            GeoPoint back = LatLonUtil.fromBaiduToWgs84Maybe(bd);
            // back within a few metres
            assertEquals(wgs[0], back.getLatitudeE6() / 1E6, 3E-5);
            assertEquals(wgs[1], back.getLongitudeE6() / 1E6, 3E-5);
        }
    }

    @Test
    public void distanceTakesLongitudeFirst() {
        // 0.01 degree north is about 1112 m everywhere; 0.01 degree east at 39.915 N about 853 m
        assertEquals(1112, LatLonUtil.getDistance(116.404, 39.915, 116.404, 39.925), 2);
        assertEquals(853, LatLonUtil.getDistance(116.404, 39.915, 116.414, 39.915), 2);
        assertEquals(LatLonUtil.getDistance(116.404, 39.915, 116.4078, 39.9172), LatLonUtil.getDistance(116.4078, 39.9172, 116.404, 39.915), 1E-6);
    }
}
