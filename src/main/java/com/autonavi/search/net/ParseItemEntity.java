/*
 * Turns JSON response text from the search server into app model objects: a login code and
 * credential string, user profile fields, custom search entries, item detail lists, tag lists,
 * comment counters and recommended tags. Each parser reads a top-level object whose "data" member
 * holds the payload, and only parseJsonToUid checks the "code" member first, through
 * parseJsonHttpRequestCode. The list parsers other than parseJsonToUserInfo append to a list the
 * caller passes in, so entries parsed before a failure stay in that list. The three item parsers
 * share one mapping from a JSON object onto ItemDetail and its mPOI.
 */
package com.autonavi.search.net;

import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.model.CustomSearchItem;
import com.autonavi.localsearch.model.ItemDetail;
import com.autonavi.localsearch.model.TagDetail;
import com.autonavi.localsearch.model.UserCommentInfo;
import com.autonavi.search.log.LoggerWorker;
import com.autonavi.search.util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseItemEntity {
	private static LoggerWorker LOGGER = LoggerWorker.getLogger(ParseItemEntity.class);
	
	/**
	 * Returns null unless the response code is 0, otherwise "uid;password" built from the data
	 * object, for example {"code":0,"data":{"uid":"u7","password":"x"}} gives "u7;x".
	 */
	public static String parseJsonToUid(String rdata){
		LOGGER.info("parseJsonToUid");
		int code = parseJsonHttpRequestCode(rdata);
		// A missing code or unparseable text yields -1 here, so it also gives null.
		if(code != 0){
			return null;
		}else{
			String uid ="";
			try{
				JSONObject resource = new JSONObject(rdata).getJSONObject("data");
				// With only uid the result is "u7;", with only password it is just the password,
				// and with neither it is "".
				if (resource.has("uid"))uid += resource.getString("uid")+";";
				if (resource.has("password"))uid += resource.getString("password");
				LOGGER.info("parseJsonToUid: uid parsed");
			}catch(JSONException e){
				// If "data" is absent or not an object, whatever was built so far is returned,
				// which is "" when nothing was read.
				return uid;
			}
			return uid;
		}
	}
	
	/**
	 * Reads the integer "code" member, keeping -1 when the text is not a JSON object or has no
	 * code; parse errors are printed, not thrown.
	 */
	public static int parseJsonHttpRequestCode(String rdata){
		int code = -1;
		try{
			JSONObject obj2 = new JSONObject(rdata);
			if (obj2.has("code"))code = obj2.getInt("code");
			LOGGER.info("parseJsonToUid: the uid="+code);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return code;
	}
	
	/**
	 * Fills the list in the fixed order uid, nickname, password, mail, gender, birth, phone,
	 * skipping absent keys, so a value's index shifts when an earlier key is missing. A JSON error
	 * returns the entries read so far.
	 */
	public static List<String> parseJsonToUserInfo(String rdata){
		LOGGER.info("parseJsonToUid");
		List<String> userinfo = new ArrayList<String>();
		try{
			
			JSONObject resource = new JSONObject(rdata).getJSONObject("data");
			if (resource.has("uid"))userinfo.add( resource.getString("uid"));
			if (resource.has("nickname"))userinfo.add( resource.getString("nickname"));
			if (resource.has("password"))userinfo.add(resource.getString("password"));
			if (resource.has("mail"))userinfo.add(resource.getString("mail"));
			if (resource.has("gender"))userinfo.add(resource.getString("gender"));
			if (resource.has("birth"))userinfo.add(resource.getString("birth"));
			if (resource.has("phone"))userinfo.add(resource.getString("phone"));

		}catch(JSONException e){
			return userinfo;
		}
		return userinfo;
	}
	
	/**
	 * Appends one CustomSearchItem per element of the "data" array; absent fields keep the item's
	 * defaults.
	 */
	public static void parseJsonToCoustomSearch(String rdata, List<CustomSearchItem> searchs){
		LOGGER.info("parseJsonToCoustomSearch:"+rdata);
		try{
			JSONObject obj = new JSONObject(rdata);
			JSONArray array = obj.getJSONArray("data");
			for(int i=0;i<array.length();i++){
				// Any exception, including this cast failing on a non-object element, is caught
				// below and ends the loop, keeping items already added.
				JSONObject jso = (JSONObject)array.get(i);
				CustomSearchItem item = new CustomSearchItem();
				if(jso.has("keyword"))item.keyword = jso.getString("keyword");
				if(jso.has("type"))item.type = jso.getInt("type");
				if(jso.has("pos"))item.pos = jso.getInt("pos");
				searchs.add(item);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the array stored under keystr inside the "data" object, so one response can hold
	 * several named lists; if keystr is absent, nothing is added.
	 */
	public static void parseJsonToItemListWithKey(String rdata, List<ItemDetail> list ,String keystr) throws JSONException{
		LOGGER.debug("parseJsonToItemListWithKey: "+rdata);
		try{
			JSONObject obj = new JSONObject(rdata);
			JSONObject obj2 = obj.getJSONObject("data");
			// Each array element becomes one ItemDetail appended to the caller's list.
			if(obj2 != null && obj2.has(keystr)){
				JSONArray array = obj2.getJSONArray(keystr);
				for(int i=0;i<array.length();i++){
					JSONObject jso = array.getJSONObject(i);
					ItemDetail item = new ItemDetail();
					if(jso.has("title"))item.mTitle = jso.getString("title");
					if(jso.has("poiname"))item.mPoiName = jso.getString("poiname");
					if(jso.has("tags")){
						JSONArray tmpArray = jso.getJSONArray("tags");
						for(int j=0;j<tmpArray.length();j++){
							item.mTags.add(tmpArray.getString(j));
						}
					}
					if(jso.has("fav"))item.mFav = jso.getInt("fav");
					if(jso.has("good"))item.mGood = jso.getInt("good");
					if(jso.has("common"))item.mCommon = jso.getInt("common");
					if(jso.has("bad"))item.mBad = jso.getInt("bad");
					// loc is [X, Y]; an array with fewer than two entries throws a JSONException.
					if(jso.has("loc")){
						JSONArray tmparray = jso.getJSONArray("loc");
						item.X = tmparray.getDouble(0);
						item.Y = tmparray.getDouble(1);
					}
					if(jso.has("_id"))item.mID = jso.getString("_id");
					if(jso.has("address"))item.mAddress = jso.getString("address");
					if(jso.has("poiid"))item.mPOI.poiid = jso.getString("poiid");
					if(jso.has("score"))item.mScore = jso.getInt("score");
					if(jso.has("smallimage"))item.mImageThumbUrl.add(jso.getString("smallimage"));
					if(jso.has("bigimage")){
						JSONArray tmpArray = jso.getJSONArray("bigimage");
						for(int j=0;j<tmpArray.length();j++){
							item.mImagePlainUrl.add(tmpArray.getString(j));
						}
					}
					if(jso.has("userstate"))item.mUserState = ItemDetail.parseUserstateIntToString(jso.getInt("userstate"));
					// The value is read as text, parsed as a double and truncated, so "1234.9"
					// becomes 1234. A non-numeric value throws NumberFormatException, which the
					// JSONException handler does not catch.
					if(jso.has("updatetime")){
						item.mUpdateTime = DateUtil.getStringCompareTime((long)Double.parseDouble(jso.getString("updatetime")));
					}
					// Copies up to the first three tags into the single-tag fields, so three tags
					// fill mTag1 to mTag3 and one tag fills only mTag1.
					if(item.mTags.size()>0)item.mTag1 = item.mTags.get(0);
					if(item.mTags.size()>1)item.mTag2 = item.mTags.get(1);
					if(item.mTags.size()>2)item.mTag3 = item.mTags.get(2);
					
					// Computed even when loc is absent, from whatever X and Y the new item already
					// held.
					item.mDistance = ItemDetail.setDistanceStr(item.X,item.Y);
					
					// Mirrors the parsed fields into mPOI. mTel is never read from JSON here, so
					// mPOI.tel gets the item's existing value.
					item.mPOI.address = item.mAddress;
					item.mPOI.name = item.mPoiName;
					item.mPOI.tel = item.mTel;
					item.mPOI.X = item.X;
					item.mPOI.Y = item.Y;
					item.mPOI.distance = item.mDistance;
					list.add(item);
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
			// The error is rethrown after printing, and items appended before it remain in the
			// list.
			throw e;
		}
	}
	
	/**
	 * Same per-item mapping as parseJsonToItemListWithKey, but "data" is the item array itself,
	 * and a missing "data" array throws.
	 */
	public static void parseJsonToItemList(String rdata, List<ItemDetail> list) throws JSONException{
		LOGGER.debug("parseJsonToItemList:"+rdata);
		try{
			JSONObject obj = new JSONObject(rdata);
			JSONArray array = obj.getJSONArray("data");
			for(int i=0;i<array.length();i++){
				JSONObject jso = array.getJSONObject(i);
				ItemDetail item = new ItemDetail();
				if(jso.has("title"))item.mTitle = jso.getString("title");
				if(jso.has("poiname"))item.mPoiName = jso.getString("poiname");
				if(jso.has("tags")){
					JSONArray tmpArray = jso.getJSONArray("tags");
					for(int j=0;j<tmpArray.length();j++){
						item.mTags.add(tmpArray.getString(j));
					}
				}
				if(jso.has("fav"))item.mFav = jso.getInt("fav");
				if(jso.has("good"))item.mGood = jso.getInt("good");
				if(jso.has("common"))item.mCommon = jso.getInt("common");
				if(jso.has("bad"))item.mBad = jso.getInt("bad");
				if(jso.has("loc")){
					JSONArray tmparray = jso.getJSONArray("loc");
					item.X = tmparray.getDouble(0);
					item.Y = tmparray.getDouble(1);
				}
				if(jso.has("_id"))item.mID = jso.getString("_id");
				if(jso.has("address"))item.mAddress = jso.getString("address");
				if(jso.has("poiid"))item.mPOI.poiid = jso.getString("poiid");
				if(jso.has("score"))item.mScore = jso.getInt("score");
				if(jso.has("smallimage"))item.mImageThumbUrl.add(jso.getString("smallimage"));
				if(jso.has("bigimage")){
					JSONArray tmpArray = jso.getJSONArray("bigimage");
					for(int j=0;j<tmpArray.length();j++){
						item.mImagePlainUrl.add(tmpArray.getString(j));
					}
				}
				if(jso.has("userstate"))item.mUserState = ItemDetail.parseUserstateIntToString(jso.getInt("userstate"));
				if(jso.has("updatetime")){
					item.mUpdateTime = DateUtil.getStringCompareTime((long)Double.parseDouble(jso.getString("updatetime")));
				}
				if(item.mTags.size()>0)item.mTag1 = item.mTags.get(0);
				if(item.mTags.size()>1)item.mTag2 = item.mTags.get(1);
				if(item.mTags.size()>2)item.mTag3 = item.mTags.get(2);
				item.mDistance = ItemDetail.setDistanceStr(item.X,item.Y);
				
				item.mPOI.address = item.mAddress;
				item.mPOI.name = item.mPoiName;
				item.mPOI.tel = item.mTel;
				item.mPOI.X = item.X;
				item.mPOI.Y = item.Y;
				item.mPOI.distance = item.mDistance;
				list.add(item);
			}
		}catch(JSONException e){
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Appends a TagDetail per element of the "data" array; any exception is printed and swallowed,
	 * leaving tags added so far.
	 */
	public static void parseJsonToTagList(String rdata, List<TagDetail> searchs){
		LOGGER.debug("parseJsonToTag:"+rdata);
		try{
			JSONArray array = new JSONObject(rdata).getJSONArray("data");
			for(int i=0;i<array.length();i++){
				JSONObject jso = (JSONObject)array.get(i);
				TagDetail tag = new TagDetail();
				if(jso.has("name"))tag.mTagName = jso.getString("name");
				if(jso.has("score"))tag.mScore = jso.getInt("score");
				if(jso.has("count"))tag.mCount = jso.getInt("count");
				searchs.add(tag);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Overwrites only the counters whose keys are present in "data", so the others keep their
	 * previous values.
	 */
	public static void parseJsonToUserComments(String rdata, UserCommentInfo userinfo) throws JSONException{
		try{
			LBSApp.LOGGER.debug("parseJsonToUserComments"+rdata);
			JSONObject obj = new JSONObject(rdata).getJSONObject("data");
			if(obj == null)return;
			// The "create" count is stored as mPrivateCount.
			if(obj.has("create"))userinfo.mPrivateCount =obj.getInt("create");
			if(obj.has("good"))userinfo.mGoodCount = obj.getInt("good");
			if(obj.has("bad"))userinfo.mBadCount = obj.getInt("bad");
			if(obj.has("fav"))userinfo.mFavCount = obj.getInt("fav");
			if(obj.has("common"))userinfo.mCommonCount = obj.getInt("common");
			if(obj.has("userscore"))userinfo.mScore = obj.getInt("userscore");
		}catch(JSONException e){
			e.printStackTrace();
			throw e;
		}
	}
	
	public static void parseJsonToTagRecommend(String rdata, List<String> tags) throws JSONException{
		LBSApp.LOGGER.debug("parseJsonToTagRecommend"+rdata);
		// A null response leaves the list unchanged.
		if(rdata == null) return;
		try{
			JSONObject obj = new JSONObject(rdata);
			JSONArray array = obj.getJSONArray("data");
			if(array != null){
				for(int i=0;i<array.length();i++){
					// Each element is read with getString, so the array is expected to hold plain
					// tag strings.
					tags.add(array.getString(i));
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Appends the items in data.items to the list and returns a map holding data's "score" and
	 * "count" when present.
	 */
	public static Map<String, Integer> parseJsonToTagDetail(String rdata, List<ItemDetail> list) throws JSONException{
		Map<String, Integer> result = new HashMap<String, Integer>();
		LOGGER.debug("parseJsonToTagDetail:"+rdata);
		try{
			JSONObject obj2 = new JSONObject(rdata).getJSONObject("data");
			// items is read before score and count, so a missing items array throws before the map
			// is filled.
			JSONArray array = obj2.getJSONArray("items");
			if (obj2.has("score"))result.put("score", obj2.getInt("score"));
			if (obj2.has("count"))result.put("count", obj2.getInt("count"));
			for(int i=0;i<array.length();i++){
				JSONObject jso = array.getJSONObject(i);
				ItemDetail item = new ItemDetail();
				if(jso.has("title"))item.mTitle = jso.getString("title");
				if(jso.has("poiname"))item.mPoiName = jso.getString("poiname");
				if(jso.has("tags")){
					JSONArray tmpArray = jso.getJSONArray("tags");
					for(int j=0;j<tmpArray.length();j++){
						item.mTags.add(tmpArray.getString(j));
					}
				}
				if(jso.has("fav"))item.mFav = jso.getInt("fav");
				if(jso.has("good"))item.mGood = jso.getInt("good");
				if(jso.has("common"))item.mCommon = jso.getInt("common");
				if(jso.has("bad"))item.mBad = jso.getInt("bad");
				if(jso.has("loc")){
					JSONArray tmparray = jso.getJSONArray("loc");
					item.X = tmparray.getDouble(0);
					item.Y = tmparray.getDouble(1);
				}
				if(jso.has("_id"))item.mID = jso.getString("_id");
				if(jso.has("address"))item.mAddress = jso.getString("address");
				if(jso.has("poiid"))item.mPOI.poiid = jso.getString("poiid");
				if(jso.has("score"))item.mScore = jso.getInt("score");
				if(jso.has("smallimage"))item.mImageThumbUrl.add(jso.getString("smallimage"));
				if(jso.has("bigimage")){
					JSONArray tmpArray = jso.getJSONArray("bigimage");
					for(int j=0;j<tmpArray.length();j++){
						item.mImagePlainUrl.add(tmpArray.getString(j));
					}
				}
				if(jso.has("userstate"))item.mUserState = ItemDetail.parseUserstateIntToString(jso.getInt("userstate"));
				if(jso.has("updatetime")){
					// getDouble requires a numeric value, so a non-numeric updatetime throws a
					// JSONException here, before the text parse below.
					Double td = jso.getDouble("updatetime");
					td.intValue();
					item.mUpdateTime = DateUtil.getStringCompareTime((long)Double.parseDouble(jso.getString("updatetime")));
				}
				if(item.mTags.size()>0)item.mTag1 = item.mTags.get(0);
				if(item.mTags.size()>1)item.mTag2 = item.mTags.get(1);
				if(item.mTags.size()>2)item.mTag3 = item.mTags.get(2);
				item.mDistance = ItemDetail.setDistanceStr(item.X,item.Y);
				
				item.mPOI.address = item.mAddress;
				item.mPOI.name = item.mPoiName;
				item.mPOI.tel = item.mTel;
				item.mPOI.X = item.X;
				item.mPOI.Y = item.Y;
				item.mPOI.distance = item.mDistance;
				list.add(item);
			}
		}catch(JSONException e){
			e.printStackTrace();
			throw e;
		}
		return result;
	}
	
}
