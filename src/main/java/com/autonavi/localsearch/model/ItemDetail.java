/*
 * Holds one item's details as a Serializable value: tags, image URLs, vote counts, coordinates and
 * a nested POIEntity. The copy constructor builds new strings and lists, and a new POIEntity
 * through that class's copy constructor, so list edits on a copy do not reach the source.
 * getItemSerialalbePara flattens chosen fields into an ampersand-joined key=value string. The
 * static setDistanceStr formats a distance from the app's current location as an approximate label
 * in metres or kilometres, and parseUserstateIntToString maps a numeric user state to a word.
 */
package com.autonavi.localsearch.model;

import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.search.net.POIEntity;
import com.autonavi.search.net.ParseEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ItemDetail implements Serializable{
	private static final long serialVersionUID = 1L;
	public String mTag1; //分类1
	public String mTag2; //分类2
	public String mTag3; //分类3
	public String mDistance;
	public String mTel;
	public String mUpdateTime;
	public List<String> mTags = new ArrayList<String>();
	public List<String> mImagePlainUrl = new ArrayList<String>();
	public List<String> mImageThumbUrl = new ArrayList<String>();
	public String mID;
	public String mTitle;
	public String mPoiName;
	public String mAddress;
	public String mImgs;
	public double X = 116.4811019897461;
	public double Y = 39.98659896850586;
	public String mPid;
	public String mTime;
	public int mFav=0;
	public int mGood=0;
	public int mCommon=0;
	public int mBad=0;
	public int mScore=0;
	public String mUid;
	public boolean mType = false;
	public String mUserState;
	public POIEntity mPOI = new POIEntity();
	public List<String> mLogeUrl = null;

	public ItemDetail(){
		
	}
	
	/**
	 * When a source field is null, this object keeps its own default: a fresh POIEntity, empty
	 * lists, or null for the other fields. mLogeUrl is never copied, so it is null in every copy.
	 */
	public ItemDetail(ItemDetail i){
		if(i.mPOI != null){
			this.mPOI = new POIEntity(i.mPOI);
		}
		if(i.mTag1 != null){
			this.mTag1 = new String(i.mTag1);
		}
		if(i.mTag2 != null){
			this.mTag2 = new String(i.mTag2);
		}
		if(i.mTag3 != null){
			this.mTag3 = new String(i.mTag3);
		}
		if(i.mDistance != null){
			this.mDistance = new String(i.mDistance);
		}
		if(i.mTel != null){
			this.mTel = new String(i.mTel);
		}
		
		if(i.mUpdateTime != null){
			this.mUpdateTime = new String(i.mUpdateTime);
		}
		
		if(i.mTags != null){
			this.mTags = new ArrayList<String>(i.mTags);
		}
		if(i.mImagePlainUrl != null){
			this.mImagePlainUrl = new ArrayList<String>(i.mImagePlainUrl);
		}
		if(i.mImageThumbUrl != null){
			this.mImageThumbUrl = new ArrayList<String>(i.mImageThumbUrl);
		}
		if(i.mID != null){
			this.mID = new String(i.mID);
		}
		if(i.mTitle != null){
			this.mTitle = new String(i.mTitle);
		}
		if(i.mPoiName != null){
			this.mPoiName = new String(i.mPoiName);
		}
		if(i.mAddress != null){
			this.mAddress = new String(i.mAddress);
		}
		if(i.mImgs != null){
			this.mImgs = new String(i.mImgs);
		}
		this.X = i.X;
		this.Y = i.Y;
		if(i.mPid != null){
			this.mPid = new String(i.mPid);
		}
		
		if(i.mTime != null){
			this.mTime = new String(i.mTime);
		}
		
		this.mFav=i.mFav;
		this.mGood=i.mGood;
		this.mCommon=i.mCommon;
		this.mBad=i.mBad;
		this.mScore=i.mScore;
		if(i.mUid != null){
			this.mUid = new String(i.mUid);
		}
		
		this.mType=i.mType;
		
		if(i.mUserState != null){
			this.mUserState = new String(i.mUserState);
		}
	}
	
	/**
	 * smallimage sends the number of thumbnail urls, not the urls; null fields appear as the text
	 * "null".
	 */
	public String getItemSerialalbePara(){
		String para="";
		para = para + "id="+mID;
		para = para + "&title="+mTitle;
		para = para + "&poiname="+mPoiName;
		para = para + "&smallimage="+mImageThumbUrl.size();
		// Lists are appended through their toString, so tags ["a","b"] become tags=[a, b].
		para = para + "&tags="+mTags;
		para = para + "&imgs="+mImgs;
		para = para + "&x="+X;
		para = para + "&y="+Y;
		para = para + "&pid="+mPid;
		para = para + "&time="+mTime;
		para = para + "&fav="+mFav;
		para = para + "&good="+mGood;
		para = para + "&common="+mCommon;
		para = para + "&bad="+mBad;
		para = para + "&value="+mScore;
		para = para + "&uid="+mUid;
		para = para + "&type="+mType;
		return para;
	}

	public static String setDistanceStr(Double x,Double y){
		//计算与当前位置的距离
		String dis_str = "";
		// curx receives the latitude and cury the longitude, both converted from micro-degrees by
		// dividing by 1E06. They are passed after x and y in the order cury, curx.
		double curx = LBSApp.getApp().mMapData.mMyLocation.getLatitudeE6()/1E06;
		double cury = LBSApp.getApp().mMapData.mMyLocation.getLongitudeE6()/1E06;
		Double distance = ParseEntity.distance(x, y, cury,curx);
		int dis = distance.intValue();
		// Values above 100 are truncated to whole hundreds. 1234 becomes 1200, exceeds 1000 and
		// gives 约1.2公里; 850 becomes 800 and gives 约800米; exactly 1000 is not above 1000 and gives
		// 约1000米.
		if(dis>100)
			dis = dis/100*100;
		if(dis > 1000){
			distance = (double) dis/1000;
			dis_str = "约"+distance +"公里";
		}else{
			dis_str = "约"+dis +"米";
		}
		return dis_str;
		
	}
	
	public static String parseUserstateIntToString(int state){
		// State 0 and any value outside 1 to 5 return null.
		String ret = null;
		switch(state){
		case 0:
			break;
		case 1:
			ret = "create";
			break;
		case 2:
			ret = "fav";
			break;
		case 3:
			ret = "good";
			break;
		case 4:
			ret = "common";
			break;
		case 5:
			ret = "bad";
			break;
		}
		return ret;
	}
}
