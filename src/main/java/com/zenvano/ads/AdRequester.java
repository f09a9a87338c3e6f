/*
 * Records ad events in a JSON array kept in shared preferences and posts them to a server in
 * batches, and builds the form parameters for those posts and for ad requests. uploadLogs is the
 * entry point: it either appends one entry through addAnlog or hands the stored array to a
 * background thread that clears it and sends it with httpRequest. The static settings field is
 * filled from the first Context passed in and shared by later calls, and a stored first-entry time
 * decides when a batch is due.
 */
package com.zenvano.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdRequester {
	/**
	 * Milliseconds, applied to both connecting and reading.
	 */
	private static int REQUEST_TIMEOUT = 5000;
	/**
	 * Preference keys: the first holds the pending log array as a JSON string, the second the time
	 * in ms when the first pending entry was stored.
	 */
	private static String ADLODS = "adlogs";
	private static String LASTTIME = "lasttime";

	private static SharedPreferences settings;

	/**
	 * A batch is sent only when at least one whole minute has passed since the stored time and
	 * more than 3 entries are waiting; e.g. 4 entries stored 90000 ms ago gives 90000/60000 = 1,
	 * so they are sent, while 30000 ms ago gives 0. Otherwise the new entry is appended only while
	 * fewer than 15 are stored; the event passed in is not recorded when a batch is sent or once
	 * 15 are waiting.
	 */
	public static void uploadLogs(String adid,final Context ctx,String logtype) {

		if (settings == null) {
			settings = ctx.getSharedPreferences(AdManager.PREFS_NAME, 0);
		}
		
		try {			
			String adlogs =  settings.getString(ADLODS, null);
			
			long curTime = System.currentTimeMillis();
			// With no stored time the default is now, so the difference is 0 and no batch is sent.
			long lastTime = settings.getLong(LASTTIME ,curTime);
			
			JSONArray logArray;
			if(adlogs == null){
				logArray = new JSONArray(); 
			}
			else{
				logArray = new JSONArray(adlogs); 
			}
			
			if((curTime - lastTime) / (60*1000) >= 1  && logArray != null && logArray.length() > 3){
				final JSONArray array = logArray;
				Thread displayLogTask = new Thread(new Runnable() {
					@Override
					public void run() {
						// The stored array and time are removed before the post, whether or not it
						// succeeds, so the next call starts a fresh batch.
						SharedPreferences.Editor editor = settings.edit();
						editor.remove(ADLODS);
						editor.remove(LASTTIME);
						
						editor.commit();
						httpRequest(AdManager.AD_SUCCESS_LOG, buildParamString2(ctx,array.toString(),"0"));
					}
				});

				displayLogTask.start();						
			}	
			
			else if(logArray != null && logArray.length()< 15){
				addAnlog(ctx,adid,logtype, logArray);
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Builds one entry with the ad id, location (0 for both when none is known), event type, local
	 * time as text and the mobile network type, appends it at the current length and writes the
	 * whole array back.
	 */
	private static void addAnlog(Context ctx,String adid,String logtype, JSONArray logArray) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		if (settings == null) {
			settings = ctx.getSharedPreferences(AdManager.PREFS_NAME, 0);
		}

		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

			int activNetType = -1;
			if (activeNetInfo == null) {
				activNetType = -1;
			} else {
				activNetType = activeNetInfo.getType();
			}
			TelephonyManager telMan = (TelephonyManager) ctx
					.getSystemService(Context.TELEPHONY_SERVICE);
			// netType stays -1 unless the active network is mobile, including when there is no
			// active network at all.
			int netType = -1;
			if (activNetType == ConnectivityManager.TYPE_MOBILE) {
				netType = telMan.getNetworkType();
			}

			int i = logArray != null ? logArray.length() : 0;

			Location latlng = AdManager.getLocation();

			JSONObject log = new JSONObject();
			log.put("adid", adid);			
			log.put("lat", latlng == null ? 0d : latlng.getLatitude());
			log.put("lng", latlng == null ? 0d : latlng.getLongitude());
			log.put("type", logtype);
			log.put("showdate", sdf.format(Calendar.getInstance().getTime()));
			log.put("netword", netType);

			logArray.put(i, log);

			SharedPreferences.Editor editor = settings.edit();
			editor.putString(ADLODS, logArray.toString());	
			
			// The time is set only when none is stored, so the one-minute window counts from the
			// oldest pending entry, not the newest.
			if(settings.getLong(LASTTIME,0) == 0){
				editor.putLong(LASTTIME, System.currentTimeMillis());
			}
			
			editor.commit();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static HttpURLConnection getURLConnection(String url)
			throws Exception {
		return (HttpURLConnection) new URL(url).openConnection();
	}

	/**
	 * Sends params as a form POST and returns the response lines joined with no separators. Any
	 * failure is logged and whatever was read so far is returned, which is an empty string if
	 * connecting or writing failed.
	 */
	public static String httpRequest(String url, String params) {
		StringBuffer contents = new StringBuffer();
		@SuppressWarnings("resource")
		BufferedWriter writer = null;
		BufferedReader reader = null;
		try {
			HttpURLConnection connection = getURLConnection(url);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("User-Agent", AdManager.getUserAgent());
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			connection.setRequestProperty("Content-Length",
					Integer.toString(params.length()));
			connection.setConnectTimeout(REQUEST_TIMEOUT);
			connection.setReadTimeout(REQUEST_TIMEOUT);

			OutputStream out = connection.getOutputStream();
			writer = new BufferedWriter(new OutputStreamWriter(out));
			writer.write(params);
			writer.flush();
			writer.close();
			connection.connect();

			reader = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				contents.append(line);
			}
		} catch (Exception e) {
			Log.w("zenvaNo", "Log error.", e);
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
			}
		}
		return contents.toString();
	}

	/**
	 * Produces actid=amap followed by &key=value pairs in a fixed order, each key and value UTF-8
	 * URL-encoded; pairs with a null or empty value are dropped, e.g. an empty operator omits
	 * clecs. A null logArray yields an empty string.
	 */
	public static String buildParamString2(Context context, String logArray, String clicktype) {
		String publisherID = "amap";
		String hwname = Build.MODEL.replace(" ", "").replace("-", "");
		TelephonyManager telMan = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = telMan.getNetworkOperator();
		
		StringBuilder post = new StringBuilder();		
		try {	
			
			if(logArray != null){
				String ACTID = "actid";
				String V = "v";
				String LOGS = "logs";
				String H_NAME_PARAM = "h";
				String H_OS_PARAM = "h_os";
				String H_K = "h_k";
				String CLECS = "clecs";
				String CLICKTYPE="clicktype";
				
				
				post.append(ACTID).append("=").append(publisherID);				
				appendParams(post, V, "1.1");
				appendParams(post, LOGS, logArray);				
				appendParams(post, H_NAME_PARAM, hwname);
				appendParams(post, H_OS_PARAM, "Android" + Build.VERSION.RELEASE);
				appendParams(post, H_K, AdManager.getUserId(context));
				appendParams(post, CLECS, networkOperator);
				appendParams(post, CLICKTYPE,clicktype);
			}
		} catch (Exception e) {			
			e.printStackTrace();
		}
		return post.toString();
	}	
	
	/**
	 * Wraps device, location, network and screen details in a msg object inside a JSON envelope
	 * and returns it as poi= followed by the JSON, without URL-encoding; if a put fails, the
	 * partly built object is still returned.
	 */
	public static String buildParamString(Context context) {
		String hwname = Build.MODEL.replace(" ", "").replace("-", "");
		
		ConnectivityManager connectivityManager = (ConnectivityManager) context
		.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager
		.getActiveNetworkInfo();
		
		int activNetType = -1;
		if( activeNetInfo == null )
				activNetType = -1;
		else
			activNetType = activeNetInfo.getType();
		
		TelephonyManager telMan = (TelephonyManager) context
		.getSystemService(Context.TELEPHONY_SERVICE);
		String networkOperator = telMan.getNetworkOperator();
		
		int netType = -1;
		if (activNetType == ConnectivityManager.TYPE_MOBILE) {
			netType = telMan.getNetworkType();
		}

		JSONObject post = null;
		try {

			post = new JSONObject();
			post.put("mid", "1000");
			post.put("tag", "ad");
			Location latlng = AdManager.getLocation();

			JSONObject msg = new JSONObject();
			msg.put("Actid", "zenvano");
			msg.put("Ad_V", "1.1");
			msg.put("Lat", latlng == null ? 0d : latlng.getLatitude());
			msg.put("Lng", latlng == null ? 0d : latlng.getLongitude());
			msg.put("H", hwname);
			msg.put("H_K", AdManager.getUserId(context));
			msg.put("H_Os", "Android" + Build.VERSION.RELEASE);			
			msg.put("Clecs", networkOperator);
			msg.put("NetType", "" + netType);
			msg.put("H_Wide", AdManager.SCREEN_WIDTH);
			msg.put("H_High", AdManager.SCREEN_HEIGHT);
			msg.put("S", "");
			msg.put("C_Name", "");
			msg.put("C_Code", "0");
			post.put("msg", msg);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return post == null ? "" : "poi="+post.toString();
	}

	/**
	 * Each pair is prefixed with &, so the caller must write the first pair itself, as
	 * buildParamString2 does.
	 */
	private static void appendParams(StringBuilder param, String key,
			String val) {
		if (val != null && val.length() > 0) {
			try {
				param.append("&").append(URLEncoder.encode(key, "UTF-8"))
						.append("=")
						.append(URLEncoder.encode(val, "UTF-8"));
			} catch (UnsupportedEncodingException wontHappen) {
				Log.e("zenvaNo",
						"UTF-8 encoding is not supported on this device.  Ad requests are impossible.",
						wontHappen);
			}
		}
	}	
}
