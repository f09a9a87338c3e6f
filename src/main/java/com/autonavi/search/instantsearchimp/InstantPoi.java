/*
 * Holds one search-result POI, built from a JSON object or from raw id and name bytes with x/y
 * coordinates. Coordinates are kept both as decimal strings and as microdegree ints.
 */
package com.autonavi.search.instantsearchimp;

import android.text.TextUtils;

import com.mapabc.mapapi.GeoPoint;

import java.io.Serializable;

import org.json.JSONObject;

public class InstantPoi implements Serializable {
	/**
	 * mLng holds the x value and mLat holds the y value.
	 */
	public String mName, mLat, mLng, mCateg, mId;

	/**
	 * These are degrees times 1,000,000 with truncation, so 116.3974561 becomes 116397456.
	 */
	public int mIntLat, mIntLng;

	/**
	 * A bit mask that the overlay tests against 1 << zoomLevel to decide visibility.
	 */
	public int mExtendLevel = 0;

	public int mZoomLevel;

	/**
	 * Returns null for empty text or text that is not valid JSON.
	 */
	public static InstantPoi parse(String jstr) {
		InstantPoi poi = null;
		if (!TextUtils.isEmpty(jstr)) {
			JSONObject jj = null;
			try {
				jj = new JSONObject(jstr);
				poi = parse(jj);
			} catch (Exception e) {
			}
		}

		return poi;
	}

	/**
	 * The id bytes use the platform default charset, and only the first length bytes of name are
	 * decoded. A failure after construction returns the partly filled object rather than null.
	 */
	public static InstantPoi get(byte[] bid, double x, double y, byte[] name, short length, String charset) {
		InstantPoi poi = null;
		try {
			poi = new InstantPoi();
			String poiid = new String(bid);
			String poiname = new String(name, 0, length, charset);
			poi.mId = poiid;
			poi.mName = poiname;
			poi.mLat = "" + y;
			poi.mLng = "" + x;
			double pdLat = Double.parseDouble(poi.mLat);
			double pdLng = Double.parseDouble(poi.mLng);
			poi.mIntLat = (int) (pdLat * 1000000);
			poi.mIntLng = (int) (pdLng * 1000000);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return poi;
	}

	public static InstantPoi parse(JSONObject jb) throws Exception {
		InstantPoi poi = null;

		// All four keys are required; if any is missing the result is null.
		if (jb == null || !jb.has("x") || !jb.has("y") || !jb.has("name") || !jb.has("id")) {
			return null;
		}

		poi = new InstantPoi();
		poi.mLat = jb.getString("y");
		poi.mLng = jb.getString("x");
		poi.mName = jb.getString("name");
		poi.mId = jb.getString("id");

		// Unparsable coordinates leave both ints at 0, but the POI is still returned.
		try {
			double pdLat = Double.parseDouble(poi.mLat);
			double pdLng = Double.parseDouble(poi.mLng);
			poi.mIntLat = (int) (pdLat * 1000000);
			poi.mIntLng = (int) (pdLng * 1000000);
		} catch (Exception e) {

		}
		return poi;
	}

	/**
	 * Uses the stored ints, whereas getGeoPoint reparses the strings and returns null on failure.
	 */
	public GeoPoint geoPoint() {
		return new GeoPoint(mIntLat, mIntLng);
	}

	public GeoPoint getGeoPoint() {
		GeoPoint geoPoint = null;
		try {
			double pdLat = Double.parseDouble(mLat);
			double pdLng = Double.parseDouble(mLng);
			int plat = (int) (pdLat * 1000000);
			int plon = (int) (pdLng * 1000000);
			geoPoint = new GeoPoint(plat, plon);
		} catch (Exception e) {
		}

		return geoPoint;
	}
}
