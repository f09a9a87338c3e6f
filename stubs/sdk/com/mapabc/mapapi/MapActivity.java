package com.mapabc.mapapi;

import android.app.Activity;

/**
 * Stand-in for the mapabc map SDK's MapActivity: a plain Activity that hosts a MapView. It sets
 * no content view of its own; the map mode is only kept, since the stand-in renderer has one
 * look.
 */
public class MapActivity extends Activity {
    public static final int MAP_MODE_VECTOR = 2;

    private int mMapMode;

    public void setMapMode(int mode) {
        mMapMode = mode;
    }
}
