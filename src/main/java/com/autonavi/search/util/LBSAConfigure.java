/*
 * Gives app-wide access to the private "lbsa.conf" SharedPreferences, opened through the LBSApp
 * application instance so every caller gets the same store.
 */
package com.autonavi.search.util;

import android.content.SharedPreferences;

import com.autonavi.localsearch.map.LBSApp;

public class LBSAConfigure {
		/**
		 * @return the "lbsa.conf" SharedPreferences
		 */
		public static SharedPreferences getSettings() {
			SharedPreferences configure = LBSApp.getApp().getSharedPreferences(
					"lbsa.conf", android.content.Context.MODE_PRIVATE);
			return configure;
		}
}
