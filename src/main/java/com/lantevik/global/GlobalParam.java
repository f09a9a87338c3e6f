/*
 * Holds the voice settings as mutable static fields shared across the program, together with the
 * Context used for every stored-configuration access. initParam stores that Context first. It then
 * reads each setting through ConfigsAPI.getConfig, parses it, and falls back to a built-in default
 * when the read comes back empty. The -1 and empty-string initializers stay in effect until
 * initParam or a ConfigsAPI setter assigns the field. ConfigsAPI's setters write these same fields
 * directly, so the most recent setter call wins until initParam runs again.
 */
package com.lantevik.global;

import android.content.Context;
import android.os.Environment;

import com.lantevik.voiceapi.ConfigsAPI;

public class GlobalParam {

	/**
	 * Context
	 */
	public static Context mContext;

	/**
	 * 语音文件全路径
	 */
	private static String filefullpath = "";

	/**
	 * 拾取的超时时间silence，单位ms
	 */
	public static int pickOutTime = -1;
	/**
	 * 识别的超时时间length，单位ms
	 */
	public static int identifyOutTime = -1;
	/**
	 * 拾取的有效语音的长度duration，单位ms
	 */
	public static int recordTimeLength = -1;
	/**
	 * 音量下限level
	 */
	public static double decibel = -1;

	public static String city = "";

	/**
	 * 语言类型
	 */
	public static String Langtype = "";

	/**
	 * 超时时间
	 */
	public static int timeout = -1;

	public static String poi_location = "";

	public static int maptype = -1;

	public static int resulttype = -1;
	
	public static int dialog = -1;

	/**
	 * 获取本机语音文件存储的全路径
	 */
	public static String getAudioFileFullPath() {
		// Built once on the first call and then cached, so later calls return the same path even
		// if the storage directory changes.
		if ((filefullpath.equals(""))) {
			filefullpath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/lantevik_audio_temp.pcm";
		}
		return filefullpath;
	}

	public static void initParam(Context context) {

		// Must come first: getConfig and setConfig pass GlobalParam.mContext to every ConfigHelper
		// read and write.
		GlobalParam.mContext = context;
		
		// getConfig already writes and returns a default when the stored text is empty, so each
		// else branch is reached only if the re-read is still empty. A non-numeric stored value
		// makes Integer.valueOf throw NumberFormatException, which stops initialization and leaves
		// the later fields at -1 or empty.
		if (!ConfigsAPI.getConfig(ConfigsAPI.KEY_PICKOUTTIME).equals("")) {
			pickOutTime = Integer.valueOf(String.valueOf(ConfigsAPI
					.getConfig(ConfigsAPI.KEY_PICKOUTTIME)));
		} else {
			pickOutTime = 5000;
		}
		
		if (!ConfigsAPI.getConfig(ConfigsAPI.KEY_IDENTIFYOUTTIME).equals("")) {
			identifyOutTime = Integer.valueOf(String.valueOf(ConfigsAPI
					.getConfig(ConfigsAPI.KEY_IDENTIFYOUTTIME)));
		} else {
			identifyOutTime =10000;
		}
		
		if (!ConfigsAPI.getConfig(ConfigsAPI.KEY_RECORDTIMELENGTH).equals("")) {
			recordTimeLength = Integer.valueOf(String.valueOf(ConfigsAPI
					.getConfig(ConfigsAPI.KEY_RECORDTIMELENGTH)));
		} else {
			recordTimeLength = 15000;
		}
		
		if (!ConfigsAPI.getConfig(ConfigsAPI.KEY_DECIBEL).equals("")) {
			decibel = Double.valueOf(String.valueOf(ConfigsAPI
					.getConfig(ConfigsAPI.KEY_DECIBEL)));
		} else {
			decibel = 80;
		}

		if (!ConfigsAPI.getConfig(ConfigsAPI.KEY_LANGTYPE).equals("")) {
			Langtype = String.valueOf(ConfigsAPI
					.getConfig(ConfigsAPI.KEY_LANGTYPE));
		} else {
			Langtype = "putong";
		}

		if (!ConfigsAPI.getConfig(ConfigsAPI.KEY_TIMEOUT).equals("")) {
			timeout = Integer.valueOf(String.valueOf(ConfigsAPI
					.getConfig(ConfigsAPI.KEY_TIMEOUT)));
		} else {
			timeout = 60000;
		}
		
		if (!ConfigsAPI.getConfig(ConfigsAPI.KEY_POI_LOCATION).equals("")) {
			poi_location = String.valueOf(ConfigsAPI
					.getConfig(ConfigsAPI.KEY_POI_LOCATION));
		} else {
			poi_location = ",,110000";
		}
		
		if (!ConfigsAPI.getConfig(ConfigsAPI.KEY_MAPTYPE).equals("")) {
			maptype = Integer.valueOf(String.valueOf(ConfigsAPI
					.getConfig(ConfigsAPI.KEY_MAPTYPE)));
		} else {
			maptype = 1;
		}
		
		if (!ConfigsAPI.getConfig(ConfigsAPI.KEY_RESULT_TYPE).equals("")) {
			resulttype = Integer.valueOf(String.valueOf(ConfigsAPI
					.getConfig(ConfigsAPI.KEY_RESULT_TYPE)));
		} else {
			resulttype = 0;
		}
		
		if (!ConfigsAPI.getConfig(ConfigsAPI.KEY_DIALOG).equals("")) {
			dialog = Integer.valueOf(String.valueOf(ConfigsAPI
					.getConfig(ConfigsAPI.KEY_DIALOG)));
		} else {
			dialog = 1;
		}
	}
}
