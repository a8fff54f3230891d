// Stands in for the Baidu map SDK class com.baidu.mapapi.MapController: moves and zooms its MapView (at once, no animation).
package com.baidu.mapapi;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    public void setCenter(GeoPoint point) {
        mapView.show(point, mapView.getZoomLevel());
    }

    /** Returns the level set, zoomLevel kept within MapView's levels. */
    public int setZoom(int zoomLevel) {
        mapView.show(mapView.getMapCenter(), zoomLevel);
        return mapView.getZoomLevel();
    }

    /** The highest level at which the spans (micro-degrees) fit in the view around its centre. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        double latCos = Math.cos(Math.toRadians(mapView.getMapCenter().getLatitudeE6() / 1E6));
        int zoom = MapView.MAX_ZOOM;
        while (zoom > MapView.MIN_ZOOM) {
            double degreePixels = MapView.TILE_SIZE * Math.pow(2, zoom) / 360;
            if (lonSpanE6 / 1E6 * degreePixels <= mapView.getWidth() && latSpanE6 / 1E6 * degreePixels / latCos <= mapView.getHeight()) {
                break;
            }
            zoom--;
        }
        setZoom(zoom);
    }
}
