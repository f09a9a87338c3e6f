/*
 * Carries keyword, geo object, city code, coordinates and result text as strings, and getIntent
 * wraps the whole object into an Intent for the target class.
 */
package com.autonavi.localsearch.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

//应用内部各个activity间传递数据的对象
public class IntentData implements Serializable {
	public IntentData(){
	}
	public IntentData(String keyword, String geobj, String citycode,String lat,String lng,String result){
		mKeyWord = keyword;
		mGeoObj = geobj;
		mCityCode = citycode;
		mLat=lat;
		mLng = lng;
		mResult = result;
	}
	/**
	 * mNeedtoMap is left as it was.
	 */
	public void clear(){
		mKeyWord = null;
		mGeoObj = null;
		mCityCode = null;
		mLat=null;
		mLng = null;
		mResult = null;
	}
	public Intent getIntent(Context context,Class c){
		Intent intent = new Intent(context,c);
		Bundle bundle = new Bundle();
		// The receiving activity must read it back with getSerializable and the same "intentdata"
		// key.
		bundle.putSerializable("intentdata", this);
		intent.putExtras(bundle);
		return intent;
	}
	private static final long serialVersionUID = 3274177090602772752L;
	public String mKeyWord;
	public String mGeoObj;
	public String mCityCode;
	public String mLat;
	public String mLng;	
	public String mResult;
	public boolean mNeedtoMap;
}
