/*
 * Holds one cell's identifiers and signal, all -1 until set, and renders them as a single-quoted
 * object for the locate request or as one of two query strings that differ only in the cell id
 * key. mcc appears in none of them.
 */
package com.autonavi.search.location;

public class StationItem {
	public int cid;
	public int lac;
	public int mcc;
	public int mnc;
	public int rssi;

	public StationItem() {
		cid = -1;
		lac = -1;
		mcc = -1;
		mnc = -1;
		rssi = -1;
	}

	public void clone(StationItem item) {
		cid = item.cid;
		lac = item.lac;
		mcc = item.mcc;
		mnc = item.mnc;
		rssi = item.rssi;
	}

	public String getJsonFormat() {
		return "{'mnc':'" + mnc + "','lac':'" + lac + "','cellid':'" + cid + "',"
				+ "'rssi':'" + rssi + "'}";
	}

	public String getPostFormat() {
		return "cid=" + cid + "&lac=" + lac + "&mnc=" + mnc + "&rssi=" + rssi;
	}

	public String getPostFormatEx() {
		return "cellid=" + cid + "&lac=" + lac + "&mnc=" + mnc + "&rssi=" + rssi;
	}
}
