/*
 * Singleton that collects the radio environment: the serving cell, neighbouring cells, Wi-Fi scan
 * results and the ApsItem's last fix. It renders all of this as single-quoted JSON-like text for
 * the locate request. Callers refresh first: refreshStationInfo reads the serving cell through
 * CDMA or GSM, rebuilds the neighbours and copies a new GPS fix. Then getInfoForLocate joins the
 * Wi-Fi, cell and aps fragments and clears the GPS fields. Most refresh and format methods lock
 * the instance, and the ApsItem is shared with the thread that parses server replies into it.
 */
package com.autonavi.search.location;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.NeighboringCellInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.search.log.LoggerWorker;

import java.util.ArrayList;
import java.util.List;

public class SMailLocationManager {
	LoggerWorker LOGGER = LoggerWorker.getLogger(SMailLocationManager.class);
	private static SMailLocationManager mInstance = null;
	/**
	 * Neighbour cells, emptied and rebuilt on every refreshAroundStations.
	 */
	private ArrayList<StationItem> mAroundStations;
	/**
	 * Starts with every field at -1 and is overwritten only when a read gives a cid other than -1
	 * with differing values.
	 */
	private StationItem mMainStation;
	/**
	 * Never replaced, so a reference from getApsItem stays current across parses.
	 */
	private ApsItem mApsItem;

	private SMailLocationManager() {
		mAroundStations = new ArrayList<StationItem>();
		mMainStation = new StationItem();
		mApsItem = new ApsItem();
	}

	public ApsItem getApsItem() {
		synchronized (this) {
			return mApsItem;
		}
	}

	/**
	 * Parsing under the lock; each reply updates this same object.
	 */
	public void setApsItem(String json) {
		synchronized (this) {
			if (mApsItem != null) {
				mApsItem.parse(json);
			}
		}
	}

	public synchronized void freshGpsForApsItem() {
		if (mApsItem != null) {
			mApsItem.refreshGps();
		}
	}

	public String getApsWithJsonFormat() {
		String ret = "";
		if (mApsItem != null) {
			ret = mApsItem.toJsonFormat();
		}
		return ret;
	}

	public static SMailLocationManager getInstance() {
		if (mInstance == null) {
			mInstance = new SMailLocationManager();
		}

		return mInstance;
	}

	public StationItem getMainStation() {
		return mMainStation;
	}

	public void addAroundStation(StationItem item) {
		if (mAroundStations != null) {
			mAroundStations.add(item);
		}
	}

	public void cleanAroundStations() {
		if (mAroundStations != null) {
			mAroundStations.clear();
		}
	}
	
	/**
	 * The GPS fields are cleared after formatting, so the fix appears in this output but not in
	 * the next. The result has no braces, for example
	 * 'wifi_towers':[...],'cell_towers':[...],'age':'3'.
	 */
	public synchronized String getInfoForLocate() {
		LOGGER.info("[getInfoForLocate:start]");
		String wifis;
		String stations;
		String aps;
		
		wifis = getWifiItemWithJsonFormat();
		stations = getStationsWithJsonFormat();
		aps = getApsWithJsonFormat();
		mApsItem.clearGpsInfo();
		LOGGER.info("[getInfoForLocate:end]");
		return "'wifi_towers':" + wifis + ",'cell_towers':" + stations + "," + aps;
	}


	/**
	 * Also clears the last X, Y and radius, so the next output carries only the age until a parse
	 * refills them.
	 */
	public String getInfoForLocateWrap() {
		String ret;

		ret = "{" + getInfoForLocate() + "}";
		mApsItem.clearAll();

		return ret;
	}

	/**
	 * The serving cell always comes first, even with default -1 values. Neighbours follow, each
	 * preceded by a comma; with two neighbours the result is [main,n0,n1].
	 */
	public String getStationsWithJsonFormat() {
		StationItem item;
		StringBuilder sb = new StringBuilder();
		int size;
		sb.append("[");
		sb.append(mMainStation.getJsonFormat());
		size = mAroundStations.size();
		for (int i = 0; i < size - 1; i++) {
			sb.append(",");
			item = mAroundStations.get(i);
			sb.append(item.getJsonFormat());
		}
		if (size > 0) {
			sb.append(",");
			item = mAroundStations.get(size - 1);
			sb.append(item.getJsonFormat());
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * startScan only requests a scan, so getScanResults may return results from an earlier scan.
	 */
	public String getWifiItemWithJsonFormat() {
		refreshWifiItems();

		List<ScanResult> items;
		WifiManager wm = LBSApp.getApp().getWifiManager();
		int size;
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		items = wm.getScanResults();
		if (items != null && items.size() > 0) {
			size = items.size();
			ScanResult item;
			// Every item but the last is followed by a comma. A null or empty list gives [].
			for (int i = 0; i < size - 1; i++) {
				item = items.get(i);
				sb.append("{'mac':'" + item.BSSID + "','rssi':'" + item.level + "'}");
				sb.append(",");
			}

			item = items.get(size - 1);
			sb.append("{'mac':'" + item.BSSID + "','rssi':'" + item.level + "'}");
		}
		sb.append("]");
		return sb.toString();
	}

	public void refreshWifiItems() {
		WifiManager wm = LBSApp.getApp().getWifiManager();
		wm.startScan();
	}



	public synchronized void refreshAroundStations() {
		LOGGER.info("[refreshAroundStations:start]");
		TelephonyManager tm;

		List<NeighboringCellInfo> stations;
		cleanAroundStations();
		tm = LBSApp.getApp().getTelManager();
		// A null list is treated as empty, so the neighbour list is simply cleared.
		stations = tm.getNeighboringCellInfo();
		if (stations == null) {
			stations = new ArrayList<NeighboringCellInfo>();
		}
		for (NeighboringCellInfo one : stations) {
			StationItem item = new StationItem();
			item.cid = one.getCid();
			item.lac = one.getLac();
			// An unknown value becomes -88; otherwise 15 becomes 15*2-113 = -83.
			if (one.getRssi() == NeighboringCellInfo.UNKNOWN_RSSI) {
				item.rssi = -88;
			} else {
				item.rssi = one.getRssi() * 2 - 113;
			}
			// The first three characters become mcc and the rest mnc, so "12345" gives 123 and 45.
			// Strings of three or fewer characters leave both at -1.
			String operator = tm.getNetworkOperator();
			if (operator != null && operator.length() > 3) {
				item.mcc = Integer.parseInt(operator.substring(0, 3));
				item.mnc = Integer.parseInt(operator.substring(3));
			}
			addAroundStation(item);
		}
		LOGGER.info("[refreshAroundStations:end]");
	}

	/**
	 * True when any of the five values differs from the stored serving cell.
	 */
	private boolean isMainStationChanged(int cid, int mnc, int mcc, int lac, int rssi) {
		boolean ret = true;
		ret &= mMainStation.cid == cid;
		ret &= mMainStation.mcc == mcc;
		ret &= mMainStation.lac == lac;
		ret &= mMainStation.mnc == mnc;
		ret &= mMainStation.rssi == rssi;
		return !ret;
	}

	/**
	 * Serving cell, then neighbours, then GPS, all under the lock also used by getInfoForLocate,
	 * so formatting never sees a half-done refresh. The nested synchronized calls reenter the same
	 * lock.
	 */
	public synchronized void refreshStationInfo() {
		LOGGER.info("[refreshStationInfo:start]");
		if (NetworkManager.getInstance().isCDMAPhone()) {
			refreshCDMALocationInfo();
		} else {
			refreshGSMLocationInfo();
		}
		refreshAroundStations();
		freshGpsForApsItem();
		LOGGER.info("[refreshStationInfo:end]");
	}

	private void resetMainStationInfo(int cid, int mnc, int lac, int mcc, int rssi) {
		mMainStation.cid = cid;
		mMainStation.mnc = mnc;
		mMainStation.lac = lac;
		mMainStation.mcc = mcc;
		mMainStation.rssi = rssi;
	}

	public synchronized void refreshCDMALocationInfo() {
		LOGGER.info("[refreshCDMALocationInfo:start]");
		TelephonyManager tm;
		int cid;
		int lac;
		int mnc;
		int mcc;
		int rssi;

		tm = LBSApp.getApp().getTelManager();
		// The cast relies on refreshStationInfo choosing this path only for CDMA phones.
		CdmaCellLocation ccl = (CdmaCellLocation) tm.getCellLocation();
		if (ccl != null) {
			cid = ccl.getBaseStationId();
			lac = ccl.getSystemId();
			// A non-numeric operator string, or one shorter than three characters, throws here and
			// leaves the serving cell unchanged.
			mcc = Integer.parseInt(tm.getNetworkOperator().substring(0, 3));
			mnc = Integer.parseInt(tm.getNetworkOperator().substring(3));
			SignalStrength ss = LBSApp.getApp().getSignalStrength();

			// Stays -1 when no signal-strength snapshot is available.
			rssi = -1;
			if (ss != null) {
				rssi = ss.getCdmaDbm();
				if (rssi == 99) {
					rssi = -88;
				}
			}

			// A cid of -1 means no usable cell, so the stored serving cell is kept.
			if (cid != -1 && isMainStationChanged(cid, mnc, lac, mcc, rssi)) {
				resetMainStationInfo(cid, mnc, lac, mcc, rssi);
			}
		}
		LOGGER.info("[refreshCDMALocationInfo:end]");
	}

	public synchronized void refreshGSMLocationInfo() {
		LOGGER.info("[refreshGSMLocationInfo:start]");
		TelephonyManager tm;
		int cid;
		int lac;
		int mnc;
		int mcc;
		int rssi;

		tm = LBSApp.getApp().getTelManager();
		GsmCellLocation gcl = (GsmCellLocation) tm.getCellLocation();
		if (gcl != null) {
			cid = gcl.getCid();
			lac = gcl.getLac();
			mcc = Integer.parseInt(tm.getNetworkOperator().substring(0, 3));
			mnc = Integer.parseInt(tm.getNetworkOperator().substring(3));
			SignalStrength ss = LBSApp.getApp().getSignalStrength();
			rssi = -1;
			if (ss != null) {
				// 99 becomes -88; any other value v becomes v*2-113, so 31 gives -51.
				rssi = ss.getGsmSignalStrength();
				if (rssi == 99) {
					rssi = -88;
				} else {
					rssi = rssi * 2 - 113;
				}
			}

			if (cid != -1 && isMainStationChanged(cid, mnc, lac, mcc, rssi)) {
				resetMainStationInfo(cid, mnc, lac, mcc, rssi);
			}
		}
		LOGGER.info("[refreshGSMLocationInfo:end]");
	}

}
