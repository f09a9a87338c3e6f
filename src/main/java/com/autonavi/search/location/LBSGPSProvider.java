/*
 * Picks a location provider once and subscribes to its updates, exposing the newest fix through
 * fields that other code polls. run tries a fine-accuracy provider when fine permission is
 * granted, then a coarse one, and returns with mWorking false if neither yields an enabled
 * provider. Updates are delivered on the main looper to the inner listener, which stores the fix
 * and raises hasChanged. Consumers read getLocation, check hasChanged, and call
 * resetChangedStatus. The thread itself ends right after registering.
 */
package com.autonavi.search.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.autonavi.localsearch.map.LBSApp;

/**
 * To provide gps service
 */
public class LBSGPSProvider extends Thread {
	/**
	 * Raised only by the listener; the last-known fix stored in run does not raise it.
	 */
	private boolean hasChanged;
	private Context mContext;
	public Location mLoc;
	/**
	 * True only once registration has happened; false before run finishes or when no provider was
	 * found.
	 */
	private boolean mWorking;

	public LBSGPSProvider(Context context) {
		super();
		mContext = context;
		hasChanged = false;
		mLoc = null;
		mWorking = false;
	}

	public boolean isWorking() {
		return mWorking;
	}

	public Location getLocation() {
		return mLoc;
	}

	public boolean hasChanged() {
		return hasChanged;
	}

	public void resetChangedStatus() {
		hasChanged = false;
	}

	@Override
	public void run() {
		LocationManager lm = LBSApp.getApp().getLocationManager();
		String provider = null;
		Location loc;
		Criteria cri;

		if (mContext.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
			cri = new Criteria();
			cri.setAccuracy(Criteria.ACCURACY_FINE);
			cri.setAltitudeRequired(false);
			cri.setBearingRequired(false);
			cri.setCostAllowed(true);
			// With enabledOnly true, only an enabled provider can be returned, otherwise null.
			provider = lm.getBestProvider(cri, true);
		}
		// Also reached when fine permission was granted but no fine provider matched.
		if (provider == null
				&& mContext
						.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
			cri = new Criteria();
			cri.setAccuracy(Criteria.ACCURACY_COARSE);
			cri.setAltitudeRequired(false);
			cri.setBearingRequired(false);
			cri.setCostAllowed(true);
			provider = lm.getBestProvider(cri, true);
		}

		if (provider == null) {
			mWorking = false;
			return;
		}
		loc = lm.getLastKnownLocation(provider);
		mLoc = loc;
		// Minimum time 0 and minimum distance 10 metres. Passing the main looper makes callbacks
		// run on the UI thread, which is why this thread can return right away.
		lm.requestLocationUpdates(provider, 0, 10, new LocationUpdateListener(),
				mContext.getMainLooper());

		mWorking = true;
	}

	class LocationUpdateListener implements LocationListener {

		/**
		 * Replaces the fix and flags it, so the next refreshGps copies it.
		 */
		public void onLocationChanged(Location location) {
			mLoc = location;
			hasChanged = true;
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
}
