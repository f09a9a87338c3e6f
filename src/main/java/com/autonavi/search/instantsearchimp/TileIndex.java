/*
 * Keys the tile cache by geo string, keyword and zoom level. equals compares all three, and
 * hashCode hashes their concatenation, so equal keys always hash alike.
 */
package com.autonavi.search.instantsearchimp;

public class TileIndex {
	public TileIndex(String geo, String key, int zoomlevel) {
		mGeo = geo;
		mCate = key;
		mZoomLevel = zoomlevel;
	}


	public String mGeo;
	public String mCate;
	public int mZoomLevel;

	@Override
	public boolean equals(Object o) {
		if (o instanceof TileIndex) {
			return ((TileIndex) o).mCate.equals(mCate) && ((TileIndex) o).mGeo.equals(mGeo)
					&& ((TileIndex) o).mZoomLevel == mZoomLevel;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		String s=mGeo+mCate+mZoomLevel;
		return s.hashCode();
	}
}
