/*
 * Performs one fetch of up to 100 POIs for a tile, keyword and zoom level. It posts a gzip
 * request, lets the manager parse the reply into a list, and stores the list in the tile cache. An
 * empty reply records a count of -1, while a failed connection updates nothing. Instances run on
 * the TaskStackEx worker thread.
 */
package com.autonavi.search.instantsearchimp;

import android.os.Bundle;
import android.text.TextUtils;

import com.autonavi.search.net.ANServer;

import java.util.Vector;

public class InstantSearchTask implements Runnable {
	/**
	 * Four semicolon-separated integers in microdegrees. Together with keyword and level, it names
	 * the tile and the waiting-list entry.
	 */
	public String mGeo;
	public int mZoomLevel;
	public String mKeyword;

	private InstantManager mManager;
	/**
	 * Paging offset; 0 means start after whatever is already cached for the tile.
	 */
	private int mStart = 0;


	public InstantSearchTask(InstantManager mgr, String geo, String keyword, int zoomLevel) {
		mManager = mgr;
		mKeyword = keyword;
		mGeo = geo;
		mZoomLevel = zoomLevel;
	}


	public InstantSearchTask(InstantManager mgr, String geo, String keyword, int zoomLevel, int start) {
		mManager = mgr;
		mKeyword = keyword;
		mGeo = geo;
		mZoomLevel = zoomLevel;
		mStart = start;
	}

	/**
	 * Turns "116300000;39900000;116310000;39910000" into "116.3;39.9;116.31;39.91". Fewer than
	 * four parts, or a non-integer part, throws.
	 */
	public String convertGeo(String string) {
		String geoCode = string;
		String[] strs = string.split(";");
		double x1 = Integer.parseInt(strs[0]);
		double y1 = Integer.parseInt(strs[1]);
		double x2 = Integer.parseInt(strs[2]);
		double y2 = Integer.parseInt(strs[3]);
		x1 /= 1000000;
		y1 /= 1000000;
		x2 /= 1000000;
		y2 /= 1000000;
		geoCode = x1 + ";";
		geoCode += y1 + ";";
		geoCode += x2 + ";";
		geoCode += y2;
		return geoCode;
	}

	public String getQuery() {
		String base = "keywords=" + mKeyword;
		String geoobj = convertGeo(mGeo);
		String geo = "&geoobj=" + geoobj;
		int lv = mZoomLevel;
		String zoomLevel = "&level=" + lv;
		int curentTotoal = mStart;
		// continue after the POIs already cached for this tile
		if (mStart == 0) {
			PoiTileEntity tile = mManager.queryTileEntity(mGeo, mKeyword, mZoomLevel);
			if (tile != null) {
				curentTotoal = tile.mTotal;
			}

		}
		// A tile that already caches 100 POIs asks for start=100&count=100.
		String limit = "&start=" + curentTotoal + "&count=" + 100;
		String tmpQuery = base + geo + zoomLevel + limit;
		return tmpQuery;
	}

	public void run() {
		String quireServer = "http://203.0.113.10/instantpoi";
		ANServer server = new ANServer(quireServer, "POST");
		boolean con = server.connectGzip();
		Bundle bd = new Bundle();

		if (con) {
			String query = getQuery();
			if (!TextUtils.isEmpty(query)) {
				String result = server.requestServerGzip(query);
				int poicount = 0;
				Vector<InstantPoi> poilist = new Vector<InstantPoi>();
				if (!TextUtils.isEmpty(result)) {
					// The returned count is stored with the list, so the cache records how many
					// POIs the reply held.
					poicount = mManager.parseTilePoi(poilist, mKeyword, result, mZoomLevel);
					mManager.updateTile(poilist, mZoomLevel, mGeo, mKeyword, poicount);

				} else {

					mManager.updateTile(null, mZoomLevel, mGeo, mKeyword, -1);
				}
			}
		}
	}
}
