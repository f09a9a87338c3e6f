/*
 * Decides when to fetch ads, fetches them on a background thread and reports the result to a
 * listener. isRequestNewAds stores the context and returns true when no request is in flight and
 * either 5 minutes have passed or the device has moved 5000 m since the last success. start then
 * runs the request on an AdThread. A 200 status passes the data to AdUtil and records the time and
 * location that later checks measure from.
 */
package com.zenvano.download;

import android.content.Context;
import android.location.Location;

import com.zenvano.ads.AdManager;
import com.zenvano.ads.AdRequester;
import com.zenvano.ads.AdUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AdThreadManager
{
	static Context ctx;
	private static AdNetworkListener listener = null;
	private static AdThreadManager adThreadManger = null;
	private static boolean isRequestingAds = false;

	long LAST_TIME_GET_AD = 0;
	double lat = 0;
	double lng = 0;
	static long MINUTES = 60 * 1000;

	Location locTmp;

	public AdThreadManager(AdNetworkListener l)
	{
		listener = l;
		LAST_TIME_GET_AD = 0;
		lat = 0;
		lng = 0;
	}

	/**
	 * Returns the single shared instance, so the listener passed on later calls is ignored once
	 * the instance exists.
	 */
	public static AdThreadManager getAdThreadManager(AdNetworkListener l)
	{
		if (adThreadManger == null)
		{
			adThreadManger = new AdThreadManager(l);
		}
		return adThreadManger;
	}

	public boolean isRequestNewAds(Context c)
	{
		ctx = c;
		return (distanceMoreThan() || timeMoreThan()) && !isRequestingAds;
	}

	private boolean timeMoreThan()
	{
		// Integer division truncates, so 299999 ms gives 4 (false) and 300000 ms gives 5 (true).
		long min = (System.currentTimeMillis() - LAST_TIME_GET_AD) / MINUTES;
		if (min >= 5)
			return true;
		return false;
	}

	private boolean distanceMoreThan()
	{
		Location loc = AdManager.getLocation();

		float dist[] = { 0 };
		// lat and lng stay 0,0 until a fetch succeeds, so the first check compares against that
		// point.
		Location.distanceBetween(lat, lng, loc.getLatitude(), loc.getLongitude(), dist);
		locTmp = loc;
		if (dist[0] >= 5000)
			return true;
		return false;
	}

	public void start()
	{
		AdThread thread = new AdThread();
		thread.start();
		isRequestingAds = true;
	}

	class AdThread extends Thread
	{
		@Override
		public void run()
		{
			String ads = AdRequester.httpRequest(AdManager.AD_GET_URL, AdRequester.buildParamString(ctx));
			this.interrupt();
			handlerAds(ads);
			// The flag is cleared only after the listener callbacks return, so a new request can
			// start only after that.
			isRequestingAds = false;
		}
	}

	private void handlerAds(String ads)
	{
		if (ads == null || "".equals(ads.trim()))
		{
			listener.getAdsFailedhandler();
			return;
		}
		try
		{
			JSONObject adObj = new JSONObject(ads);
			if (adObj.getInt("Status") == 200)
			{
				AdUtil.getAllAds(ctx, adObj.getJSONArray("data"));
				setLastValues();
				listener.getAdsSuccesshandler();
			}
			else
			{
				listener.getAdsFailedhandler();
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			listener.getAdsFailedhandler();
		}
	}

	private void setLastValues()
	{
		LAST_TIME_GET_AD = System.currentTimeMillis();
		// Stores the location read during the last distance check, not a fresh one.
		lat = locTmp != null ? locTmp.getLatitude() : 0;
		lng = locTmp != null ? locTmp.getLongitude() : 0;
	}
}
