package com.mapabc.mapapi;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the mapabc map SDK's OverlayItem: a point with a title, a snippet and an optional
 * marker of its own (drawn with its bounds placed at the point).
 */
public class OverlayItem {
    private final GeoPoint mPoint;
    private final String mTitle;
    private final String mSnippet;
    Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        mPoint = point;
        mTitle = title;
        mSnippet = snippet;
    }

    public void setMarker(Drawable marker) {
        mMarker = marker;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }
}
