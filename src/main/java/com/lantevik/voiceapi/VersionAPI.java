/*
 * Returns a fixed version string taken from the literal in getVersion.
 */
package com.lantevik.voiceapi;

/**
 * 获得版本号的类
 */
public class VersionAPI{
	public static  String getVersion()
	{
		return "V1.4.0.111216";
	} 
}
