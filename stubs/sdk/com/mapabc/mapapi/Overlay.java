package com.mapabc.mapapi;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Stand-in for the mapabc map SDK's Overlay: a layer that the MapView draws on every frame and
 * hands every touch and single tap. The base layer draws nothing and takes no event.
 */
public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        draw(canvas, mapView, shadow);
        return false;
    }

    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }

    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }
}
