/*
 * Process-wide static settings for the ad code: the server base and the two endpoint URLs derived
 * from it, the screen size, a click logging delay, and the location to report. It also supplies
 * fallbacks for the location and the user id.
 */
package com.zenvano.ads;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.autonavi.localsearch.map.LBSApp;

/**
 * Static settings of the ad code: the ad server's addresses, the screen size and the location
 * sent with each request.
 */
public class AdManager {

    /** Default (test) ad server; a layout's "server" attribute replaces it through setCommonUrl. */
    public static String commonUrl = "http://ads.example";
    /**
     * Computed once at class load from the default; only setCommonUrl keeps these two in step with
     * the base, so writing commonUrl directly leaves them on the old server.
     */
    public static String AD_GET_URL = commonUrl + "/adapi/getAds";
    public static String AD_SUCCESS_LOG = commonUrl + "/adapi/adLogs";

    public static final String PREFS_NAME = "zenvano_ads";

    /**
     * Zero until some caller stores the screen size; nothing here fills them.
     */
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;

    /** Milliseconds between a click and its log entry. */
    public static long delayTime = 1000;

    private static Location location;

    public static void setCommonUrl(String url) {
        commonUrl = url;
        AD_GET_URL = commonUrl + "/adapi/getAds";
        AD_SUCCESS_LOG = commonUrl + "/adapi/adLogs";
    }

    public static void setLocation(Location loc) {
        location = loc;
    }

    /**
     * The location set last; else the app's own position; else 0,0. Never null.
     */
    public static Location getLocation() {
        // Once a location is set it is returned from then on; the app's position is read only
        // while none has been set.
        if (location != null) {
            return location;
        }
        Location loc = new Location("zenvano");
        if (LBSApp.mMapData != null && LBSApp.mMapData.mMyLocation != null) {
            // E6 values are degrees times a million, e.g. 39984000 becomes 39.984.
            loc.setLatitude(LBSApp.mMapData.mMyLocation.getLatitudeE6() / 1E6);
            loc.setLongitude(LBSApp.mMapData.mMyLocation.getLongitudeE6() / 1E6);
        }
        return loc;
    }

    public static String getUserAgent() {
        return "zenvano/1.1 (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * The device id, or the Android id where the device gives none.
     */
    public static String getUserId(Context ctx) {
        String id = null;
        try {
            // getDeviceId throws SecurityException without the phone-state permission; that case
            // and a null id both fall back to ANDROID_ID.
            id = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (SecurityException e) {
        }
        if (id == null) {
            id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id;
    }
}
