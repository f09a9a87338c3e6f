/*
 * Plain holder for a data string, a float accuracy and an id stored in the poiid field. It has
 * getters and setters and no other logic.
 */
package com.lantevik.entity;

public class VoiceData {
	private String data;
	private float accuracy;
	private String poiid;
	
	public String getData() {
		return data;
	}
	public void setData(String data) {
		this.data = data;
	}
	public float getAccuracy() {
		return accuracy;
	}
	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}
	public void setPoiId(String poiId)
	{
		this.poiid = poiId;
	}
	
	public String getPoiId()
	{
		return poiid;
	}
	
	
}
