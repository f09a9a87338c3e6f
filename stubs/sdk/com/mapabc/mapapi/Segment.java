/*
 * Holds a walking step whose length is the great-circle sum over its shape points, rounded to
 * whole metres.
 */
package com.mapabc.mapapi;

/**
 * Stand-in for the mapabc map SDK's route Segment. A plain Segment is a walk; its length in
 * metres is worked out from its shape points.
 */
public class Segment {
    final GeoPoint[] mShape;
    private final int mLength;
    Segment mNext;

    Segment(GeoPoint[] shape) {
        mShape = shape;
        double len = 0;
        for (int i = 1; i < shape.length; i++) {
            len += distance(shape[i - 1], shape[i]);
        }
        mLength = (int) Math.round(len);
    }

    public int getLength() {
        return mLength;
    }

    public Segment getNext() {
        return mNext;
    }

    /** The text of this step in a route popup. */
    String describe() {
        return "步行" + mLength + "米";
    }

    /** Great-circle distance in metres. */
    static double distance(GeoPoint a, GeoPoint b) {
        double lat1 = Math.toRadians(a.getLatitudeE6() / 1e6);
        double lat2 = Math.toRadians(b.getLatitudeE6() / 1e6);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians((b.getLongitudeE6() - a.getLongitudeE6()) / 1e6);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
