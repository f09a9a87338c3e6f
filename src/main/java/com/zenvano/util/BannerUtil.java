/*
 * Connects map data with the ad code. One method copies the map's current location into AdManager.
 * The other parses a POI JSON string and opens the map screen at the first entry.
 */
package com.zenvano.util;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.search.net.POIEntity;
import com.autonavi.search.net.ParseAdEntity;
import com.zenvano.ads.AdManager;

import java.util.ArrayList;

public class BannerUtil
{
	Context mContext;

	public BannerUtil(Context c)
	{
		mContext = c;
	}

	public static void setLastLocation()
	{
		Location mlocation = new Location("lbsa");
		double lat = LBSApp.mMapData.mMyLocation.getLatitudeE6();
		double lng = LBSApp.mMapData.mMyLocation.getLongitudeE6();
		// Map coordinates are integer microdegrees, so 39900000 becomes 39.9 degrees.
		mlocation.setLatitude(lat / 1E6);
		mlocation.setLongitude(lng / 1E6);
		AdManager.setLocation(mlocation);
	}

	public void addPOIsToMap(String pois)
	{
		ArrayList<POIEntity> poilist = new ArrayList<POIEntity>();
		ParseAdEntity.parseJsonToAdEntityEx(pois, poilist);
		// If parsing yields no POIs, no screen is opened.
		if (poilist.size() > 0)
		{
			Intent intent = new Intent(mContext, MapViewActivity.class);
			Bundle bd = new Bundle();
			bd.putString("from", "searchlistactivity");
			bd.putSerializable("pois", poilist);
			// Index 0 selects the first POI in the list.
			bd.putInt("idx", 0);
			intent.putExtras(bd);
			mContext.startActivity(intent);
		}
	}
}
