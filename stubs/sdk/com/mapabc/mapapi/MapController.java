package com.mapabc.mapapi;

/**
 * Stand-in for the mapabc map SDK's MapController: sets the centre and zoom level of its
 * MapView at once (no animation). Zoom levels run from 3 to 19; 19 is the closest level that
 * the app's ZoomHelper asks for.
 */
public class MapController {
    private static final int MIN_ZOOM = 3;
    private static final int MAX_ZOOM = 19;

    private final MapView mMap;

    MapController(MapView map) {
        mMap = map;
    }

    public void setZoom(int zoom) {
        mMap.zoomTo(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
    }

    public boolean zoomIn() {
        if (mMap.mZoom >= MAX_ZOOM)
            return false;
        mMap.zoomTo(mMap.mZoom + 1);
        return true;
    }

    public boolean zoomOut() {
        if (mMap.mZoom <= MIN_ZOOM)
            return false;
        mMap.zoomTo(mMap.mZoom - 1);
        return true;
    }

    public void animateTo(GeoPoint point) {
        mMap.moveTo(point);
    }

    public void setCenter(GeoPoint point) {
        mMap.moveTo(point);
    }
}
