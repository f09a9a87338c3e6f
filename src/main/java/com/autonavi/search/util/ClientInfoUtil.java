/*
 * Builds query strings that describe this device for network requests: build fields, network type,
 * telephony identifiers and a device ID read from LBSApp. A lazily created singleton holds no
 * state besides the last device ID copied into the static mDeviceID. Every builder concatenates
 * values as they are, without URL encoding, so a null telephony value appears as the text "null".
 */
package com.autonavi.search.util;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.autonavi.localsearch.map.LBSApp;

import java.util.Random;

public class ClientInfoUtil {
	private static ClientInfoUtil instance = null;
	public static ClientInfoUtil getInstance() {
		if (instance == null) {
			instance = new ClientInfoUtil();
		}
		return instance;
	}
	
	private ClientInfoUtil() {
	}
	
	public String toPostString()
	{
		// getDeviceId prefixes a fresh random integer, so uid differs on every call: r = -42 and
		// ID "abc" give uid='-42abc'.
		String uid = "'" + getDeviceId() + "'";
		return "uid=" + uid +
				"&sys_ver=" + getSysVersion() +
				"&model=" + getModel() +
				"&ntt=" + getNetworkType() +
				"&bid=" + getBuildID();
	}
	
	public String toStringForInitUsr() {
		StringBuilder ret = new StringBuilder();
		TelephonyManager telm = LBSApp.getApp().getTelManager();
		// Despite the key names, imei carries the SIM serial number and imsi the subscriber ID.
		String imei = telm.getSimSerialNumber();
		String imsi = telm.getSubscriberId();
		ret.append("imei=" + imei);
		ret.append("&imsi=" + imsi);
		ret.append("&model=");
		ret.append(getModel());
		ret.append("&sys=");
		ret.append(getSysVersion());
		ret.append("&nettype=");
		ret.append(getNetworkType());
		String operatorName = telm.getSimOperatorName();
		ret.append("&netprovider=");
		ret.append(operatorName);
		
		Log.d("inituser net", "init user params built");

		return ret.toString();
	}
	public String toStringForAd() {
		StringBuilder ret = new StringBuilder();
		TelephonyManager telm = LBSApp.getApp().getTelManager();
		String imei = telm.getSimSerialNumber();
		String imsi = telm.getSubscriberId();
		ret.append("imei=" + imei);
		ret.append("&model_number=");
		ret.append(getModel().trim());
		// os is "Android" immediately followed by the release version, with no separator.
		ret.append("&os=Android");
		ret.append(getSysVersion());
		ret.append("&connection_type=");
		// connection_type is an int: the TelephonyManager network type on mobile data, otherwise
		// -1.
		ret.append(getNetWorkWifiOrMobile());
		String operator = telm.getSimOperator();
		ret.append("&operator_code=");
		ret.append(operator);
		ret.append("&api_version=1&api_key=YOUR_API_KEY");
		
		Log.d("inituser net", "ad params built");

		return ret.toString();
	}

	public String toPostJsonString()
	{
		String uid = "'" + getDeviceId() + "'";
		return "'uid':" + uid;
	}
	
	public String getSysVersion()
	{
		return Build.VERSION.RELEASE;
	}
	
	public String  getModel()
	{
		return Build.MODEL;
	}
	
	public String  getBuildID()
	{
		return Build.ID;
	}

	public String getNetworkType()
	{
		// Returns an empty string when ACCESS_NETWORK_STATE is not granted, no ConnectivityManager
		// exists, or no network is active; otherwise the active network's type name.
		String networkInfoName = "";
		if (LBSApp.getApp().checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
		{
			return networkInfoName;
		}
		
		ConnectivityManager connectManager = LBSApp.getApp().getNetManager();
		if (connectManager == null)
		{
			return networkInfoName;
		}
		
		NetworkInfo networkInfo = connectManager.getActiveNetworkInfo();
		if ( networkInfo != null )
		{
			networkInfoName = networkInfo.getTypeName();
		}
		return networkInfoName;
	}
	
	public int  getNetWorkWifiOrMobile()
	{		    
		int netWorkType = -1; 
		ConnectivityManager connectivityManager = LBSApp.getApp().getNetManager();

		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();   
		int type = -1;	    
		
		if (networkInfo != null){
		type = networkInfo.getType();	 	
		}
		TelephonyManager mTelMan = LBSApp.getApp().getTelManager();
		
		// Only an active mobile network yields a telephony network type; Wi-Fi, other types and no
		// connection all give -1.
		if (type == ConnectivityManager.TYPE_MOBILE){
			netWorkType = mTelMan.getNetworkType();	    
		}
		else{
		netWorkType = -1; 
		}
		return netWorkType;
	}

	
	private static String mDeviceID = null;
	public String getDeviceIdEx()
	{
		Random rd = new Random();
		int r = rd.nextInt();
		
		// Same result as getDeviceId but leaves the static mDeviceID untouched.
		String sRet = r + LBSApp.getApp().mDeviceID;
		return sRet;
	}
	
	public String getDeviceId()
	{
		Random rd = new Random();
		int r = rd.nextInt();
		String sRnd = "";
		sRnd += r;

		// Copies the app's device ID into the static field on each call, then prefixes a random
		// int that may be negative, e.g. r = -7 gives "-7" followed by the ID.
		mDeviceID = LBSApp.getApp().mDeviceID;

		return sRnd + mDeviceID;
	}
}
