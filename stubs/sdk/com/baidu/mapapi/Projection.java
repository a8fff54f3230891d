// Stands in for the Baidu map SDK interface com.baidu.mapapi.Projection: map view pixels <-> points, as MapView shows them now.
package com.baidu.mapapi;

import android.graphics.Point;

public interface Projection {
    /** Fills out (a new Point when null) with the pixel of in and returns it. */
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
