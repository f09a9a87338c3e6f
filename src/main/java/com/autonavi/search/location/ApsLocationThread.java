/*
 * Runs one locate round trip on a background thread. It opens a POST connection, refreshes cell,
 * neighbour and GPS data through SMailLocationManager, and sends the gathered fragments together
 * with client info. A reply with both lat and lon is parsed into the shared ApsItem, and the
 * resulting point and radius go into the app's map data and saved preferences. The handler, if one
 * was given, always gets a message with what 256, whether or not the request succeeded.
 */
package com.autonavi.search.location;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.search.net.ANServer;
import com.autonavi.search.util.ClientInfoUtil;
import com.mapabc.mapapi.GeoPoint;

import org.json.JSONObject;

public class ApsLocationThread extends Thread {
	private Handler mHandler;
	
	public ApsLocationThread(Handler handler) {
		mHandler = handler;
	}
	
	public void run() {
		Looper.prepare();
		boolean networking;
		String url = "http://203.0.113.1/aps";
		ANServer server = new ANServer(url, "POST");
		networking = server.connect();
		SMailLocationManager lm = SMailLocationManager.getInstance();
		// Runs even when connect failed, so the shared station state is updated either way.
		lm.refreshStationInfo();
		String ret = null;
		if (networking) {
			// getInfoForLocate also clears the ApsItem GPS fields, so a given fix is sent only
			// once.
			String query = "{" + lm.getInfoForLocate() + "," + ClientInfoUtil.getInstance().toPostJsonString() + "}";
			if (TextUtils.isEmpty(query)) {
				query = lm.getMainStation().getPostFormatEx();
			}
			LBSApp.LOGGER.debug("request:thread run init GeoObj" + server.getUrl() + query);
			ret = server.requestServer(query);
			LBSApp.LOGGER.debug("response: init geoObj = " + ret);
		}
		server.closeConnection();
		
		JSONObject jobj;
		if (ret != null) {
			try {
				jobj = new JSONObject(ret);
				if (jobj.has("lat") && jobj.has("lon")) {
					lm.setApsItem(ret);
					ApsItem item = lm.getApsItem();
					// Both coordinates must be above 1. GeoPoint takes millionths of a degree, so
					// 39.9 becomes 39900000. The radius is truncated to int.
					if (item.mValidate && item.mLat > 1 && item.mLng > 1) {
						GeoPoint gp = new GeoPoint((int) (item.mLat * 1e6),
								(int) (item.mLng * 1e6));
						int raduis = (int) item.mLastR;
						if (gp != null) {
							LBSApp.getApp().mMapData.mMyLocation = gp;
						}
						LBSApp.getApp().mMapData.mRaduis = raduis;
						LBSApp.getApp().setMyLocationSharedPreference(gp, raduis);
					}

				}
			} catch (Exception e) {
			}
		}
		// Sent on success and on failure alike, so the receiver must read the shared state to
		// learn the outcome.
		if (mHandler != null) {
			Message msg = new Message();
			msg.what = 256;
			mHandler.sendMessage(msg);
		}
	}
}
