/*
 * Reports whether the device has an active network that is connected. It returns false when the
 * connectivity service or the active network is missing.
 */
package com.autonavi.localsearch.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * 当前是否有已连接的网络
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager con = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (con == null) {
            return false;
        }
        // This is null when there is no default network, and the null check covers that case.
        NetworkInfo info = con.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
