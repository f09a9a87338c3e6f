/*
 * Describes the point a search is centered on: how it was chosen, an optional keyword, and
 * latitude and longitude in degrees. The constructor and clear both set type INIT and -1
 * coordinates, and copy overwrites all four fields from another instance.
 */
package com.autonavi.localsearch.model;

import com.mapabc.mapapi.GeoPoint;

import java.io.Serializable;

public class QueryPoint implements Serializable {
	public enum QueryType {
		MYLOCATION, MAPSELECT, USEINPUT, PARAM, INIT
	}
	public QueryType mType;
	public String mKeyword;
	public double mLat;
	public double mLng;
	
	public QueryPoint() {
		mType = QueryType.INIT;
		mKeyword = null;
		mLat = -1;
		mLng = -1;
	}
	
	public void copy(QueryPoint queryPoint) {
		mType = queryPoint.mType;
		mKeyword = queryPoint.mKeyword;
		mLat = queryPoint.mLat;
		mLng = queryPoint.mLng;
	}
	
	public void clear() {
		mType = QueryType.INIT;
		mKeyword = null;
		mLat = -1;
		mLng = -1;
	}
	
	/**
	 * Accepts only strictly positive coordinates, so the -1 defaults and any zero or negative
	 * latitude or longitude are rejected.
	 */
	public boolean validate() {
		if ( mLat > 0 && mLng > 0) {
			return true;
		} 
		return false;
	}
	
	/**
	 * Converts degrees to integer microdegrees by truncating. For example, 39.9087654 becomes
	 * 39908765.
	 */
	public GeoPoint convertToGeoPoint() {
		int nLatitude = (int)( mLat * 1000000);
		int nLongitude = (int)( mLng * 1000000);
		GeoPoint geoPoint = new GeoPoint(nLatitude, nLongitude);
		return geoPoint;
	}
}
