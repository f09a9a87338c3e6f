package com.mapabc.mapapi;

/**
 * Stand-in for the mapabc map SDK's GeoPoint: a point in whole millionths of a degree, latitude
 * first. Two points with the same values are equal.
 */
public class GeoPoint {
    private final int mLat;
    private final int mLng;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        mLat = latitudeE6;
        mLng = longitudeE6;
    }

    public int getLatitudeE6() {
        return mLat;
    }

    public int getLongitudeE6() {
        return mLng;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GeoPoint && ((GeoPoint) o).mLat == mLat && ((GeoPoint) o).mLng == mLng;
    }

    @Override
    public int hashCode() {
        return mLat * 31 + mLng;
    }

    @Override
    public String toString() {
        return mLat + "," + mLng;
    }
}
