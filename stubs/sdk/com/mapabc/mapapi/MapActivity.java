package com.mapabc.mapapi;

import android.app.Activity;

/**
 * Stand-in for the mapabc map SDK's MapActivity: a plain Activity that hosts a MapView. It sets
 * no content view of its own.
 */
public class MapActivity extends Activity {
    public static final int MAP_MODE_VECTOR = 2;

    /** The stand-in renderer has one look, so the mode is not used. */
    public void setMapMode(int mode) {
    }
}
