package com.mapabc.mapapi;

import android.graphics.Point;

/**
 * Stand-in for the mapabc map SDK's Projection: converts between GeoPoints and pixels of its
 * MapView with plain Web-Mercator arithmetic, a world of 256 * 2^zoom pixels with the map
 * centre in the middle of the view.
 */
public class Projection {
    private static final double EQUATOR_METERS = 40075016.686;

    private final MapView mMap;

    Projection(MapView map) {
        mMap = map;
    }

    static double worldSize(int zoom) {
        return 256.0 * (1 << zoom);
    }

    private static double worldX(int lngE6, double world) {
        return (lngE6 / 1e6 + 180) / 360 * world;
    }

    private static double worldY(int latE6, double world) {
        double s = Math.sin(Math.toRadians(latE6 / 1e6));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
    }

    public Point toPixels(GeoPoint p, Point out) {
        GeoPoint c = mMap.mCenter;
        double world = worldSize(mMap.mZoom);
        if (out == null)
            out = new Point();
        out.x = (int) Math.round(worldX(p.getLongitudeE6(), world) - worldX(c.getLongitudeE6(), world)
                + mMap.width() / 2.0);
        out.y = (int) Math.round(worldY(p.getLatitudeE6(), world) - worldY(c.getLatitudeE6(), world)
                + mMap.height() / 2.0);
        return out;
    }

    public GeoPoint fromPixels(int x, int y) {
        GeoPoint c = mMap.mCenter;
        double world = worldSize(mMap.mZoom);
        double wx = worldX(c.getLongitudeE6(), world) + x - mMap.width() / 2.0;
        double wy = worldY(c.getLatitudeE6(), world) + y - mMap.height() / 2.0;
        double lng = wx / world * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world))));
        return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lng * 1e6));
    }

    public float metersToEquatorPixels(float meters) {
        return (float) (meters * worldSize(mMap.mZoom) / EQUATOR_METERS);
    }
}
