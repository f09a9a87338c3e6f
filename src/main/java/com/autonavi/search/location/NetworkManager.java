/*
 * Lazily created singleton that answers connectivity and telephony questions through the
 * application's system service managers, and shows UI when no network is present.
 * checkNetworkState combines isNetworkAvailable with a dialog whose positive button opens wireless
 * settings. Most checks return false, rather than failing, when a manager or its network info is
 * null.
 */
package com.autonavi.search.location;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.autonavi.localsearch.map.LBSApp;

/**
 * 网络管理器
 * 
 * 
 */
public class NetworkManager {
	private static NetworkManager mInstance = null;

	private NetworkManager() {
	}

	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static NetworkManager getInstance() {
		if (mInstance == null) {
			mInstance = new NetworkManager();
		}
		return mInstance;
	}

	/**
	 * The dialog is built on the given context, so that context must be one that can show a
	 * dialog.
	 */
	public boolean checkNetworkState(Context context) {
		if (!getInstance().isNetworkAvailable()) {
			showNetworkFailedDialog(context);
			return false;
		}

		return true;
	}

	public void showNetworkFailedDialog(Context context) {
		Dialog dialog = new AlertDialog.Builder(context).setTitle("没有可用的网络")
				.setMessage("请开启GPRS或WIFI网络连接").setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The new-task flag is needed because the activity is started from
								// the application object, not from an activity.
								Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								LBSApp.getApp().startActivity(i);
							}
						}).setNegativeButton("取消", null).create();
		dialog.show();
	}

	public void showNetworkFailedToast() {
		Toast.makeText(LBSApp.getApp(), "网络连接不可用，请检查您的网络",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Checks every known network, not only the active one: any CONNECTED entry gives true.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager con;

		con = LBSApp.getApp().getNetManager();
		if (con == null) {
			return false;
		}
		NetworkInfo[] info;
		info = con.getAllNetworkInfo();
		if (info == null) {
			return false;
		}
		for (int i = 0; i < info.length; i++) {
			if (info[i].getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return false;
	}

	public boolean isCMWap() {
		ConnectivityManager con;

		con = LBSApp.getApp().getNetManager();
		if (con == null) {
			return false;
		}
		NetworkInfo[] info;
		info = con.getAllNetworkInfo();
		if (info == null) {
			return false;
		}
		for (int i = 0; i < info.length; i++) {
			// Type, connection state and extra info must all match on the same entry; the name is
			// compared ignoring case.
			if (info[i].getType() == 0 && info[i].getState() == NetworkInfo.State.CONNECTED
					&& "cmwap".equalsIgnoreCase(info[i].getExtraInfo())) {
				return true;
			}
		}
		return false;
	}

	public static final int ALERT_DIALOG = 0;
	public static final int ALERT_TOAST = 1;

	/**
	 * Looks only at the active network, so the result is false when nothing is active.
	 */
	private boolean checkNetType(int type) {
		ConnectivityManager con = LBSApp.getApp().getNetManager();
		if (con == null) {
			return false;
		}

		NetworkInfo info;
		info = con.getActiveNetworkInfo();
		if (info == null) {
			return false;
		}
		int activeType = info.getType();

		return (activeType == type);
	}

	public boolean isWifiNet() {
		return checkNetType(ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * Reads the radio technology from the telephony manager, not the active data link, so it can
	 * be true while Wi-Fi carries traffic.
	 */
	public boolean isGprsNet() {
		TelephonyManager tel;
		tel = LBSApp.getApp().getTelManager();
		if (tel == null) {
			return false;
		}

		return (tel.getNetworkType() == TelephonyManager.NETWORK_TYPE_GPRS);
	}

	public boolean isGSMPhone() {
		return checkPhoneType(TelephonyManager.PHONE_TYPE_GSM);
	}

	public boolean isCDMAPhone() {
		return checkPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
	}

	/**
	 * False when the telephony manager is missing.
	 */
	private boolean checkPhoneType(int type) {
		TelephonyManager tel;
		tel = LBSApp.getApp().getTelManager();
		if (tel == null) {
			return false;
		}

		if (tel.getPhoneType() == type) {
			return true;
		}

		return false;
	}

	/**
	 * Uses the passed context's services instead of the app's. True only when the active network
	 * is mobile and telephony reports roaming.
	 */
	public boolean isNetworkRoaming(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			return false;
		} else {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
				TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm.isNetworkRoaming()) {
					return true;
				}
			}
		}
		return false;
	}
}
