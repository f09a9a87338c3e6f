/*
 * Holds the position returned by the locate server and the latest GPS fix, and turns both back
 * into single-quoted key/value text for the next request. parse fills the last coordinates and
 * radius from a reply and stamps mBorn when any key was found. refreshGps copies a fix from the
 * app's GPS provider only when the provider reports a change. toJsonFormat writes only positive
 * fields plus ages in seconds, so the clear methods, which set fields to -1, remove them from the
 * next output.
 */
package com.autonavi.search.location;

import android.location.Location;
import android.text.TextUtils;

import com.autonavi.localsearch.map.LBSApp;

import org.json.JSONObject;

/**
 * ApsItem
 * Aps service relative information
 *
 */
public class ApsItem {
	/**
	 * Starts at construction time, so getAge counts from creation until a parse finds a key.
	 */
	public long mBorn = System.currentTimeMillis();
	public long mBornGps;
	public double mLat;
	public double mLng;
	public double mLastX;
	public double mLastY;
	public double mGpsX;
	public double mGpsY;
	public double mGpsZ;
	public double mLastR;
	/**
	 * Reset at the start of every parse and set by any recognised key.
	 */
	public boolean mValidate = false;

	/**
	 * Each key that is present overwrites its field, and absent keys keep their previous values. A
	 * malformed string throws inside the try and is swallowed, keeping whatever was set before the
	 * failure. Example: {"lat":39.9} sets only mLat, makes mValidate true and restamps mBorn.
	 */
	public void parse(String json) {
		mValidate = false;
		if (!TextUtils.isEmpty(json)) {
			JSONObject jobj;
			try {
				jobj = new JSONObject(json);
				if (jobj.has("gpsx")) {
					mLastX = jobj.getDouble("gpsx");
					mValidate = true;
				}
				if (jobj.has("gpsy")) {
					mLastY = jobj.getDouble("gpsy");
					mValidate = true;
				}
				if (jobj.has("radius")) {
					mLastR = jobj.getDouble("radius");
					mValidate = true;
				}
				if (jobj.has("lat")) {
					mLat = jobj.getDouble("lat");
					mValidate = true;
				}
				if (jobj.has("lon")) {
					mLng = jobj.getDouble("lon");
					mValidate = true;
				}
			} catch (Exception e) {
			}
		}

		// Only a parse that found a key restamps the age, so a failed reply leaves getAge
		// measuring from the previous good one.
		if (mValidate) {
			mBorn = System.currentTimeMillis();
		}
	}
	
	/**
	 * The changed flag is always reset, even when no location is present, so a fix is copied at
	 * most once per provider update. Latitude goes to Y and longitude to X.
	 */
	public void refreshGps() {
		LBSGPSProvider lp;
		Location loc;
		lp = LBSApp.getApp().getGPSProvider();
		if (lp != null) {
			loc = lp.getLocation();
			if (loc != null && lp.hasChanged()) {
				mGpsY = loc.getLatitude();
				mGpsX = loc.getLongitude();
				mGpsZ = loc.getAltitude();
				mBornGps = loc.getTime();
			}
			lp.resetChangedStatus();
		}
	}
	
	/**
	 * Whole seconds, truncated: a value born 2500 ms ago gives 2. Returns -1 when mBorn is not
	 * positive or not in the past.
	 */
	public long getAge() {		
		long current = System.currentTimeMillis();
		return (mBorn < current && mBorn > 0 ? (current - mBorn) / 1000 : -1);
	}
	
	/**
	 * mBornGps is the fix's own timestamp, so after clearGpsInfo this returns -1.
	 */
	public long getGpsAge() {
		long current = System.currentTimeMillis();
		return (mBornGps < current && mBornGps > 0 ? (current - mBornGps) / 1000 : -1);
	}
	
	public void clearGpsInfo() {
		mGpsX = mGpsY = mGpsZ = -1;
		mBornGps = -1;
	}

	public void clearAll() {
		mLastY = mLastX = mLastR = -1;
		clearGpsInfo();
	}

	/**
	 * The result has no braces. Every entry ends with a comma except 'age', which is always last.
	 * Fields at or below zero are left out. Example: with only mLastX = 116.3 and mBorn 5 s ago
	 * the result is 'lastx':'116.3','age':'5'.
	 */
	public String toJsonFormat() {
		StringBuilder sb = new StringBuilder();
		if (mLastX > 0) {
			sb.append("'lastx':");
			sb.append("'" + Double.toString(mLastX) + "'");
			sb.append(",");
		}
		if (mLastY > 0) {
			sb.append("'lasty':");
			sb.append("'" + Double.toString(mLastY) + "'");
			sb.append(",");
		}
		if (mLastR > 0) {
			sb.append("'lastr':");
			sb.append("'" + Double.toString(mLastR) + "'");
			sb.append(",");
		}
		// Altitude and GPS age are written only with a positive X and Y pair; altitude itself is
		// not checked.
		if (mGpsX > 0 && mGpsY > 0) {
			sb.append("'gpsx':");
			sb.append("'" + Double.toString(mGpsX) + "'");
			sb.append(",");
			sb.append("'gpsy':");
			sb.append("'" + Double.toString(mGpsY) + "'");
			sb.append(",");
			sb.append("'gpsz':");
			sb.append("'" + Double.toString(mGpsZ) + "'");
			sb.append(",");
			sb.append("'gpsage':");
			sb.append("'" + getGpsAge() + "'");
			sb.append(",");
		}
		sb.append("'age':");
		sb.append("'" + getAge() + "'");
		return sb.toString();
	}

}
