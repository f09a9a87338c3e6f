/*
 * Serializable container for a batch of POIs plus the bounding box that encloses them. build asks
 * ZoomHelper for a zoom level and a center point derived from the four bounds, so the bounds must
 * be set before it runs. clear resets count, bounds and zoom level to -1 and sets center and query
 * type to null, so the same object can be refilled.
 */
package com.autonavi.localsearch.model;

import com.autonavi.search.net.POIEntity;
import com.autonavi.search.util.ZoomHelper;

import java.io.Serializable;
import java.util.ArrayList;

public class PoiSet implements Serializable {
	private static final long serialVersionUID = -347307939872318400L;
	public ArrayList<POIEntity> mPoiList = new ArrayList<POIEntity>();
	public int mCount;
	public double mMaxY;
	public double mMaxX;
	public double mMinY;
	public double mMinX;
	public int[] mCenter;
	public int mZoomLevel;
	public String mQueryType;

	public void calZoomLevel() {
		mZoomLevel = ZoomHelper.getZoomLevel(mMaxY, mMinY, mMaxX, mMinX);
	}
	
	public void calCenter() {
		mCenter = ZoomHelper.getCenter(mMaxY, mMinY, mMaxX, mMinX);
	}
	
	/**
	 * Both steps read only the four bounds, so their order does not change the result.
	 */
	public void build() {
		calZoomLevel();
		calCenter();
	}
	
	/**
	 * Empties the existing list in place rather than replacing it, so anyone holding a reference
	 * to mPoiList sees it empty too.
	 */
	public void clear() {
		mCount = -1;
		mMaxY = -1;
		mMaxX = -1;
		mMinY = -1;
		mMinX = -1;
		mZoomLevel = -1;
		mCenter = null;
		mQueryType = null;
		mPoiList.clear();
	}
}
