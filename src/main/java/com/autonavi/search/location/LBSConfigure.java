/*
 * Returns the application's preferences file "LBSA.conf", opened with mode 0 on every call.
 */
package com.autonavi.search.location;

import android.content.SharedPreferences;

import com.autonavi.localsearch.map.LBSApp;

public class LBSConfigure {
	/*
	 * <p>Gets the shared preferences holding the application configuration.</p>
	 */
	public static SharedPreferences getSettings() {
		SharedPreferences settings = LBSApp.getApp().getSharedPreferences("LBSA.conf", 0);
		return settings;
	}
}
