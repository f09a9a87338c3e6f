/*
 * Turns search-service responses into POIEntity lists, single values, or Handler messages. Most
 * JSON methods parse the response and then parse its "str" field as a second JSON object, from
 * which they read keys such as pois, buslines, startpos or endpos. Most Handler variants first
 * post what=-1 for a null response and what=-2 for the literal "noconnection". They then fill the
 * caller's list and post one Message reporting success or failure. List-only variants swallow
 * exceptions and keep whatever entries were added before the failure. Bounds travel as four values
 * joined by ';' in maxY;minY;maxX;minX order, and two helpers compute great-circle distances in
 * meters.
 */
package com.autonavi.search.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.autonavi.search.log.LoggerWorker;
import com.mapabc.mapapi.GeoPoint;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 解析json
 * 
 */
public class ParseEntity {
	
	/**
	 * Shared by every method here; each one logs the raw response at info level before parsing.
	 */
	private static LoggerWorker LOGGER = LoggerWorker.getLogger(ParseEntity.class);
    
	/**
	 * 人性化搜索
	 * @param rdata
	 * @param handler
	 * @param entities
	 */
	public static void parseJsonToPOIEntity(String rdata, Handler handler,List<POIEntity> entities) {
		// Success posts what=1, with arg1 set to the server's count (0 if absent) and the Bundle
		// carrying range and possibly loctype. A parse failure also posts what=1 but with arg1=-1,
		// so a handler must test arg1, not what, to detect it.
		LOGGER.info("parseJsonToPOIEntity:"+rdata);
		if (rdata==null) {
			Message msg = new Message();
			msg.what = -1;
			msg.arg1 = -1;
			handler.sendMessage(msg);
		} else if(rdata.equalsIgnoreCase("noconnection")){
			Message msg = new Message();
			msg.what = -2;
			msg.arg1 = -2;
			handler.sendMessage(msg);
		} else {
			int count = 0;
			String range = "";
			String loctype = "";
			try {
				Bundle bd = new Bundle();
				
				// The response is double-encoded: the outer object's "str" value is itself a JSON
				// text, parsed again on the next line.
				JSONObject resource = new JSONObject(rdata);
				JSONObject data = new JSONObject(resource.getString("str"));
				if(data.has("loctype")){
					loctype+=data.getString("loctype")+";"+data.getString("keyword");
					 // The Bundle key is loctype but the value stored is the keyword. If loctype
					 // is present without keyword, getString throws and the failure message is
					 // sent.
					 bd.putString("loctype", data.getString("keyword"));
				}
				
				// For example, maxY 40, minY 39, maxX 117 and minX 116 give "40;39;117;116". If
				// any of the four keys is missing, this throws before a single POI is read.
				range+=data.getString("maxY")+";"+data.getString("minY")+";"+data.getString("maxX")+";"+data.getString("minX");
				// getJSONArray throws when pois is absent, so every success message implies the
				// key existed.
				JSONArray array = data.getJSONArray("pois");
				
				if (data.has("count")) {
					count = data.getInt("count");
				}
				int countpoi = 0;
				// The caller's list is cleared only when at least one POI arrived, so an empty
				// result leaves the previous entries in place.
				if(array != null && array.length() > 0){
					entities.clear();
				}
				for (int i = 0; i < array.length(); i++) {
					
					POIEntity poi = new POIEntity();
					// The cast assumes object elements; a non-object element throws
					// ClassCastException, which the catch below turns into the failure message.
					JSONObject temp = (JSONObject) array.get(i);
					if (temp.has("tel")) {
						poi.setTel(temp.getString("tel"));
					}
                    if (temp.has("address")) {
                    	poi.setAddress(temp.getString("address"));
					}
                    if (temp.has("oritype")) {
                    	poi.setType(temp.getString("oritype"));
					}
                    if (temp.has("name")) {
                    	poi.setName(temp.getString("name"));
					}
                    if (temp.has("x")) {
                    	poi.setX(temp.getString("x"));
					}
                    if (temp.has("y")) {
                    	poi.setY(temp.getString("y"));
					}
                    if (temp.has("id")) {
                    	poi.setPOIId(temp.getString("id"));
					}
                    if (temp.has("adcode")) {
                    	poi.setAdcode(temp.getString("adcode"));
					}
                    if (temp.has("level")) {
                    	poi.setLevel(temp.getString("level"));
					}
                    if (temp.has("lineid")) {
                    	poi.setLineID(temp.getString("lineid"));
					}
                    if (temp.has("bus_id")) {
                    	poi.setTrafficId(temp.getString("bus_id"));
					}
                    if (temp.has("srctype")) {
                    	poi.setSrcType(temp.getString("srctype"));
					}
                    // Buslines are skipped by the counter, so indices 0, 1, 2… number only the
                    // other entries. With srctypes poi, busline, poi, the indices set are 0 and 1,
                    // and the busline keeps its default.
                    if(poi.getSrcType().equalsIgnoreCase("busline")){
                    }else{
                    	poi.setPOIIndex(countpoi);
                    	countpoi++;
                    }
                    
                    // Buslines are still added, so list position and POIIndex differ once a
                    // busline appears.
                    entities.add(poi);
				}
				
				Message msg = new Message();
				// range is added to the Bundle only after the loop, so a failure mid-loop sends no
				// range at all.
				bd.putString("range", range);
				msg.setData(bd);
				msg.what = 1;
				// arg1 is the server-reported total, not entities.size(); the two can differ when
				// the response holds one page of results.
				msg.arg1 = count;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = -1;
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * 人性化搜索
	 * @param rdata
	 * @param entities
	 */
	public static void parseJsonToPOIEntityEx(String rdata,List<POIEntity> entities) {
		// Without a Handler or null check, a null or "noconnection" rdata makes parsing throw
		// inside the try. The exception is printed and the list is left untouched.
		LOGGER.info("parseJsonToPOIEntity:"+rdata);
		{
			int count = 0;
			String range = "";
			try {
				Bundle bd = new Bundle();
				
				JSONObject resource = new JSONObject(rdata);
				JSONObject data = new JSONObject(resource.getString("str"));
				// Unlike the Handler variant, this requires keyword as well, so a loctype without
				// keyword does not abort parsing.
				if(data.has("loctype") && data.has("keyword")){
					 bd.putString("loctype", data.getString("keyword"));
				}
				
				// The four bound keys are still required here. A missing one throws before the
				// list is cleared, so the caller keeps its old entries.
				range+=data.getString("maxY")+";"+data.getString("minY")+";"+data.getString("maxX")+";"+data.getString("minX");
				JSONArray array = data.getJSONArray("pois");
				
				if (data.has("count")) {
					count = data.getInt("count");
				}
				int countpoi = 0;
				int countbus = 0;
				if(array != null && array.length() > 0){
					entities.clear();
				}
				for (int i = 0; i < array.length(); i++) {
					
					POIEntity poi = new POIEntity();
					JSONObject temp = (JSONObject) array.get(i);
					if (temp.has("tel")) {
						poi.setTel(temp.getString("tel"));
					}
                    if (temp.has("address")) {
                    	poi.setAddress(temp.getString("address"));
					}
                    if (temp.has("oritype")) {
                    	poi.setType(temp.getString("oritype"));
					}
                    if (temp.has("name")) {
                    	poi.setName(temp.getString("name"));
					}
                    if (temp.has("x")) {
                    	poi.setX(temp.getString("x"));
					}
                    if (temp.has("y")) {
                    	poi.setY(temp.getString("y"));
					}
                    if (temp.has("id")) {
                    	poi.setPOIId(temp.getString("id"));
					}
                    if (temp.has("adcode")) {
                    	poi.setAdcode(temp.getString("adcode"));
					}
                    if (temp.has("level")) {
                    	poi.setLevel(temp.getString("level"));
					}
                    if (temp.has("lineid")) {
                    	poi.setLineID(temp.getString("lineid"));
					}
                    if (temp.has("bus_id")) {
                    	poi.setTrafficId(temp.getString("bus_id"));
					}
                    // The "type" key is mapped to cate only in this variant; the Handler variant
                    // ignores it.
                    if (temp.has("type")) {
                        poi.setCate(temp.getString("type"));
                    }
                    if (temp.has("srctype")) {
                    	poi.setSrcType(temp.getString("srctype"));
					}
                    
                    // Two counters run side by side: buslines take 0, 1, 2… from countbus and all
                    // others take them from countpoi. For srctypes poi, busline, poi, busline, the
                    // indices become 0, 0, 1, 1.
                    String srctype = poi.getSrcType();
                    if(srctype.equalsIgnoreCase("busline")){
                    }else{
                    	poi.setPOIIndex(countpoi);
                    	countpoi++;
                    }
                    if(srctype.equalsIgnoreCase("busline")){
                    	poi.setPOIIndex(countbus);
                    	countbus++;
                    }
                    
                    entities.add(poi);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	//得到querytype
	public static int getQueryType(String rdata){
		
		// Returns -1 when querytype is missing, the input is empty, or either JSON level fails to
		// parse.
		return getJsonIntValue(rdata,"querytype");
		
	}
	
	//拼写纠错
	public static boolean isPrompt(String rdata) {
		// True only when the inner "str" object has a jiucuotishi key; its value is not examined.
		return hasKey(rdata,"jiucuotishi");
	}
	
	/**
	 * Returns false for null or empty input, unparsable JSON, a missing str field, or an absent
	 * key. Every exception is swallowed.
	 */
	public static boolean hasKey(String rdata, String key){
		boolean ret = false;
		if(!TextUtils.isEmpty(rdata)){
			try {
				JSONObject resource = new JSONObject(rdata);
				JSONObject jobj = new JSONObject(resource.getString("str"));
				if (jobj.has(key)) {
					ret = true;
				}
			} catch (Exception e) {
			}
		}
		return ret;
	}
	
	public static int getJsonIntValue(String rdata, String key){
		// -1 is both the default and the result of any failure, including a value getInt cannot
		// convert, so a stored -1 cannot be told apart from a missing key.
		int value = -1;
		if(!TextUtils.isEmpty(rdata)){
			try {
				JSONObject resource = new JSONObject(rdata);
				JSONObject jobj = new JSONObject(resource.getString("str"));
				if (jobj.has(key)) {
					value = jobj.getInt(key);
				}
			} catch (Exception e) {
			}
		}
		return value;
	}
	
	
	//得到querytype
	public static void getQueryTypeOld(String rdata, Handler handler) {
		// On success, what carries querytype (0 if absent) and arg1 is 1 when jiucuotishi exists,
		// otherwise 0. obj holds the raw response for later parsing. A failure posts what=0 with
		// arg1=-1, so only arg1 separates it from querytype 0.
		LOGGER.info("getQueryType:"+rdata);
		if (rdata==null) {
			Message msg = new Message();
			msg.what = -1;
			msg.arg1 = -1;
			handler.sendMessage(msg);
		} else if(rdata.equalsIgnoreCase("noconnection")){
			Message msg = new Message();
			msg.what = -2;
			msg.arg1 = -2;
			handler.sendMessage(msg);
		} else {
			
			
			int pinxiejiucuo = 0;
			try {
				JSONObject resource = new JSONObject(rdata);
				JSONObject data = new JSONObject(resource.getString("str"));
				
				
				
				int querytype = 0;
				if (data.has("querytype")) {
					querytype = data.getInt("querytype");
				}
				if (data.has("jiucuotishi")) {
					pinxiejiucuo = 1;
				}
				
				Message msg = new Message();
				msg.what = querytype;
				msg.arg1 = pinxiejiucuo;
				msg.obj = rdata;
				handler.sendMessage(msg);
			} catch (Exception e) {
	        	e.printStackTrace();
				Message msg = new Message();
				msg.what = 0;
				msg.arg1 = -1;
				handler.sendMessage(msg);
			}
		}
	}
	
	//得到searchtype
	public static void getSearchType(String rdata, Handler handler) {
		LOGGER.info("getSearchType:"+rdata);
		if (rdata==null) {
			Message msg = new Message();
			msg.what = -1;
			msg.arg1 = -1;
			handler.sendMessage(msg);
		} else if(rdata.equalsIgnoreCase("noconnection")){
			Message msg = new Message();
			msg.what = -2;
			msg.arg1 = -2;
			handler.sendMessage(msg);
		} else {
			try {
				JSONObject resource = new JSONObject(rdata);
				
				JSONObject data = new JSONObject(resource.getString("str"));
				// searchtype is required here. Without it the catch sends what=-1, a failure.
				int searchtype = data.getInt("searchtype");
				
				Message msg = new Message();
				// Success always uses what=0, and the value travels in arg1.
				msg.what = 0;
				msg.arg1 = searchtype;
				handler.sendMessage(msg);
			} catch (Exception e) {
	        	e.printStackTrace();
				Message msg = new Message();
				msg.what = -1;
				msg.arg1 = -1;
				handler.sendMessage(msg);
			}
		}
	}
	
	
	/**
	 * Entries are appended to the list without clearing it first, so repeated calls accumulate. A
	 * failure keeps the lines parsed before it.
	 */
	public static void parseBusLineJsonToPOIEntityEx(String rdata,List<POIEntity> entities) {
		LOGGER.info("parseBusLineJsonToPOIEntity:"+rdata);
		try {
			JSONObject resource = new JSONObject(rdata);
			JSONObject data = new JSONObject(resource.getString("str"));
			JSONArray array = data.getJSONArray("buslines");
			
			for (int i = 0; i < array.length(); i++) {
				POIEntity poi = new POIEntity();
				JSONObject temp = (JSONObject) array.get(i);
				if (temp.has("name")) {
	                poi.setName(temp.getString("name"));
				}
				if (temp.has("stations")) {
					// The stations array text is wrapped as {"stations":[...]}, the same shape
					// parseSpecBusLineJsonToPOIEntity reads back from its top level.
					poi.setStations("{\"stations\":"+temp.getString("stations")+"}");
				}
				if (temp.has("maxY")) {
					// Only maxY is tested, but minY, maxX and minX are then required. A missing
					// one throws and ends the loop with earlier lines kept.
					poi.setRange(temp.getString("maxY")+";"+temp.getString("minY")+";"+temp.getString("maxX")+";"+temp.getString("minX"));
				}
				
				
				// The description holds just the length value, or "" when length is absent.
				String desc = "";
				if(temp.has("length")){
					desc += temp.getString("length");
				}

				
				if (temp.has("ids")) {
					// ids and the start and end times are written straight to public fields rather
					// than through setters.
					poi.ids = temp.getString("ids");
				}

				//start_time和end_time
				if (temp.has("start_time")) {
					poi.mStartTime = temp.getString("start_time");
				}
				if (temp.has("end_time")) {
					poi.mEndTime = temp.getString("end_time");
				}
				
				// Every busline entry is tagged "station" regardless of its content.
				poi.setSrcType("station");
				
				poi.setDescription(desc);
                entities.add(poi);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Uses the same per-line mapping as the list-only variant, but also screens null and
	 * "noconnection". Success posts what=1 with arg1=0, since count is never changed; a failure
	 * posts what=1 with arg1=-1.
	 */
	public static void parseBusLineJsonToPOIEntity(String rdata, Handler handler,List<POIEntity> entities) {
		LOGGER.info("parseBusLineJsonToPOIEntity:"+rdata);
		if (rdata==null) {
			Message msg = new Message();
			msg.what = -1;
			msg.arg1 = -1;
			handler.sendMessage(msg);
		} else if(rdata.equalsIgnoreCase("noconnection")){
			Message msg = new Message();
			msg.what = -2;
			msg.arg1 = -2;
			handler.sendMessage(msg);
		} else {
			int count = 0;
			try {
				JSONObject resource = new JSONObject(rdata);
				JSONObject data = new JSONObject(resource.getString("str"));
				JSONArray array = data.getJSONArray("buslines");
				
				for (int i = 0; i < array.length(); i++) {
					
					POIEntity poi = new POIEntity();
					JSONObject temp = (JSONObject) array.get(i);
					
					
					if (temp.has("name")) {
	                    poi.setName(temp.getString("name"));
					}
					if (temp.has("stations")) {
						poi.setStations("{\"stations\":"+temp.getString("stations")+"}");
					}
					if (temp.has("maxY")) {
						poi.setRange(temp.getString("maxY")+";"+temp.getString("minY")+";"+temp.getString("maxX")+";"+temp.getString("minX"));
					}
					
					
					String desc = "";
					if(temp.has("length")){
						desc += temp.getString("length");
					}

					
					if (temp.has("ids")) {
						poi.ids = temp.getString("ids");
					}

					//start_time和end_time
					if (temp.has("start_time")) {
						poi.mStartTime = temp.getString("start_time");
					}
					if (temp.has("end_time")) {
						poi.mEndTime = temp.getString("end_time");
					}
					
					poi.setSrcType("station");
					
					poi.setDescription(desc);
	                entities.add(poi);
				}
				
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = count;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = -1;
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Each poi is turned into one entry tagged "bus", with its line names and ids read from a
	 * nested buslines object. Success posts what=1 with arg1=0. Unlike the busline parser, a
	 * failure posts what=-1.
	 */
	public static void parseBusStationJsonToPOIEntity(String rdata, Handler handler,List<POIEntity> entities) {
		LOGGER.info("parseBusStationJsonToPOIEntity:"+rdata);
		if (rdata==null) {
			Message msg = new Message();
			msg.what = -1;
			msg.arg1 = -1;
			handler.sendMessage(msg);
		} else if(rdata.equalsIgnoreCase("noconnection")){
			Message msg = new Message();
			msg.what = -2;
			msg.arg1 = -2;
			handler.sendMessage(msg);
		} else {
			int count = 0;
			try {
				JSONObject resource = new JSONObject(rdata);
				JSONObject data = new JSONObject(resource.getString("str"));
				JSONArray array = data.getJSONArray("pois");
				
				for (int i = 0; i < array.length(); i++) {
					
					POIEntity poi = new POIEntity();
					JSONObject temp = (JSONObject) array.get(i);
					if (temp.has("name")) {
	                    poi.setName(temp.getString("name"));
					}
					// buslines is required and parsed as an object holding names and ids. Without
					// it, getString throws and the failure message is sent.
					JSONObject buslines = new JSONObject(temp.getString("buslines"));
					if (buslines.has("names")) {
						poi.setLine(buslines.getString("names"));
					}
					if (temp.has("x")) {
						poi.setX(temp.getString("x"));
					}
					if (temp.has("y")) {
						poi.setY(temp.getString("y"));
					}
					if (buslines.has("ids")) {
						poi.ids = buslines.getString("ids");
					}

					
					
					poi.setSrcType("bus");
					// Every station gets POIIndex 10, a fixed value not derived from its position.
					poi.setPOIIndex(10);
	                entities.add(poi);
				}
				
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = count;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = -1;
				msg.arg1 = -1;
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Returns null for null input. Otherwise it returns every station's names string concatenated
	 * with no separator; for example, "A;B" and "C" give "A;BC". On an exception it returns what
	 * was gathered so far.
	 */
	public static String parseBusStationJsonToPOIEntity(String rdata,List<POIEntity> entities) {
		LOGGER.info("parseBusStationJsonToPOIEntity:"+rdata);
		String lines = null;
		if (rdata==null) {
		} else {
			lines="";
			try {
				JSONObject resource = new JSONObject(rdata);
				JSONObject data = new JSONObject(resource.getString("str"));
				JSONArray array = data.getJSONArray("pois");
				
				for (int i = 0; i < array.length(); i++) {
					
					POIEntity poi = new POIEntity();
					JSONObject temp = (JSONObject) array.get(i);
					if (temp.has("name")) {
	                    poi.setName(temp.getString("name"));
					}
					JSONObject buslines = new JSONObject(temp.getString("buslines"));
					if (buslines.has("names")) {
						poi.setLine(buslines.getString("names"));
						lines+=buslines.getString("names");
					}
					if (temp.has("x")) {
						poi.setX(temp.getString("x"));
					}
					if (temp.has("y")) {
						poi.setY(temp.getString("y"));
					}
					// Only this station parser copies "type" into cate.
					if (temp.has("type")) {
                        poi.setCate(temp.getString("type"));
					}
					if (buslines.has("ids")) {
						poi.ids = buslines.getString("ids");
					}
					poi.setSrcType("station");
	                entities.add(poi);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lines;
	}
	
	/**
	 * Returns null for null input. stations is overwritten on each pass, so only the last
	 * busline's array is wrapped and returned. An exception mid-loop returns the last value read,
	 * without the wrapper.
	 */
	public static String getBuslineStations(String rdata) {
		LOGGER.info("getBuslineStations:"+rdata);
		String stations = null;
		if (rdata==null) {
		} else {
			stations="";
			try {
				JSONObject resource = new JSONObject(rdata);
				JSONObject data = new JSONObject(resource.getString("str"));
				JSONArray array = data.getJSONArray("buslines");
				
				for (int i = 0; i < array.length(); i++) {
					JSONObject temp = (JSONObject) array.get(i);
					stations = temp.getString("stations");
				}
				
				stations = "{\"stations\":"+stations+"}";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return stations;
	}
	
	/**
	 * Returns the last busline's range, or null when the input is null, there are no lines, or
	 * parsing fails before the first line is read.
	 */
	public static String getBusRange(String rdata) {
		LOGGER.info("getBuslineStations:"+rdata);
		String range = null;
		if (rdata==null) {
		} else {
			try {
				JSONObject resource = new JSONObject(rdata);
				JSONObject data = new JSONObject(resource.getString("str"));
				JSONArray array = data.getJSONArray("buslines");
				
				for (int i = 0; i < array.length(); i++) {
					JSONObject temp = (JSONObject) array.get(i);
					range = temp.getString("maxY")+";"+temp.getString("minY")+";"+temp.getString("maxX")+";"+temp.getString("minX");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return range;
	}
	
	public static String getBusStartTime(String rdata) {
		// Delegates to getBusValue, which reads the key from the last busline.
		return getBusValue("start_time",rdata);
	}
	
	public static String getBusEndTime(String rdata) {
		return getBusValue("end_time",rdata);
	}
	
	public static String getBusLength(String rdata) {
		return getBusValue("length",rdata);
	}
	
	/**
	 * Returns null for null input. Otherwise it returns the key's value from the last busline, or
	 * "" when there are no lines or parsing fails first. A line missing the key throws and leaves
	 * the previous line's value.
	 */
	public static String getBusValue(String key,String rdata) {
		LOGGER.info("getBuslineStations:"+rdata);
		String time = null;
		if (rdata==null) {
		} else {
			time="";
			try {
				JSONObject resource = new JSONObject(rdata);
				JSONObject data = new JSONObject(resource.getString("str"));
				JSONArray array = data.getJSONArray("buslines");
				
				for (int i = 0; i < array.length(); i++) {
					JSONObject temp = (JSONObject) array.get(i);
					time = temp.getString(key);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return time;
	}
	
	/**
	 * Unlike getBusRange, this appends every busline's range, with ';' between lines. For
	 * example, two lines give "4;3;2;1;4;3;2;1".
	 */
	public static String getBuslineRange(String rdata) {
		// Returns null for null input and "" when there are no lines. A failure partway returns
		// the ranges appended up to that point.
		LOGGER.info("getBuslineRange:"+rdata);
		String range = null;
		if (rdata==null) {
		} else {
			range="";
			try {
				JSONObject resource = new JSONObject(rdata);
				JSONObject data = new JSONObject(resource.getString("str"));
				JSONArray array = data.getJSONArray("buslines");
				
				for (int i = 0; i < array.length(); i++) {
					JSONObject temp = (JSONObject) array.get(i);
					// The i>0 test adds ';' only between lines, so the result never starts with a
					// separator.
					range+=(i>0?";":"")+temp.getString("maxY")+";"+temp.getString("minY")+";"+temp.getString("maxX")+";"+temp.getString("minX");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return range;
	}
	
	/**
	 * Unlike the methods above, this reads a top-level stations array with no str layer. That is
	 * the wrapper shape the busline helpers build. Success posts what=1 with arg1=0, and a failure
	 * posts what=1 with arg1=-1.
	 */
	public static void parseSpecBusLineJsonToPOIEntity(String rdata,Handler handler,List<POIEntity> entities) {
		LOGGER.info("parseSpecBusLineJsonToPOIEntity:"+rdata);
		if (rdata==null) {
			Message msg = new Message();
			msg.what = -1;
			msg.arg1 = -1;
			handler.sendMessage(msg);
		} else if(rdata.equalsIgnoreCase("noconnection")){
			Message msg = new Message();
			msg.what = -2;
			msg.arg1 = -2;
			handler.sendMessage(msg);
		} else {
			int count = 0;
			try {
				JSONObject data = new JSONObject(rdata);
				JSONArray array = data.getJSONArray("stations");
				
				for (int i = 0; i < array.length(); i++) {
					
					POIEntity poi = new POIEntity();
					JSONObject temp = (JSONObject) array.get(i);
					// Each array element holds a station field that is parsed as its own object,
					// so a missing field throws.
					JSONObject station = new JSONObject(temp.getString("station"));
					
					if (station.has("name")) {
	                    poi.setName(station.getString("name"));
					}
					if (station.has("xys")) {
						// xys is read as "x;y"; for example, "116.3;39.9" gives X "116.3" and Y
						// "39.9". A value without ';' has no tmp[1] and throws
						// ArrayIndexOutOfBoundsException, caught below.
						String tmp[] = station.getString("xys").split(";");
						poi.setX(tmp[0]);;
						poi.setY(tmp[1]);
					}
					
					poi.setSrcType("station");
	                entities.add(poi);
				}
				
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = count;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = -1;
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * This has the same mapping but no Handler and no "noconnection" check. That string simply
	 * fails to parse and the exception is swallowed.
	 */
	public static void parseSpecBusLineJsonToPOIEntity(String rdata,List<POIEntity> entities) {
		LOGGER.info("parseSpecBusLineJsonToPOIEntity:"+rdata);
		if (rdata==null) {
		} else {
			try {
				JSONObject data = new JSONObject(rdata);
				JSONArray array = data.getJSONArray("stations");
				
				for (int i = 0; i < array.length(); i++) {
					
					POIEntity poi = new POIEntity();
					JSONObject temp = (JSONObject) array.get(i);
					JSONObject station = new JSONObject(temp.getString("station"));
					
					if (station.has("name")) {
	                    poi.setName(station.getString("name"));
					}
					if (station.has("xys")) {
						String tmp[] = station.getString("xys").split(";");
						poi.setX(tmp[0]);;
						poi.setY(tmp[1]);
					}
					
					poi.setSrcType("station");
	                entities.add(poi);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 路径规划
	 * @param rdata
	 * @param handler
	 * @param startentities
	 * @param endentities
	 */
	public static void parseJsonToPOIEntity(String rdata, Handler handler,List<POIEntity> startentities,List<POIEntity> endentities) {
		// Both lists are cleared before the input is checked, so they are empty on the null and
		// "noconnection" paths too.
		LOGGER.info("parseJsonToPOIEntity:"+rdata);
		if(startentities != null){
			startentities.clear();
		}
        if(endentities != null){
        	endentities.clear();
        }
		if (rdata==null) {
			Message msg = new Message();
			msg.what = -1;
			msg.arg1 = -1;
			handler.sendMessage(msg);
		} else if(rdata.equalsIgnoreCase("noconnection")){
			Message msg = new Message();
			msg.what = -2;
			msg.arg1 = -2;
			handler.sendMessage(msg);
		} else {
			// Also logs the raw response at error level through android.util.Log.
			Log.e("parse..............", rdata);
			int count = 0;
			
			try {
				
				JSONObject resource = new JSONObject(rdata);
				JSONObject data = new JSONObject(resource.getString("str"));
				if(data.has("startpos")){
					JSONArray startarray = data.getJSONArray("startpos");
					
					for (int i = 0; i < startarray.length(); i++) {
						
						POIEntity poi = new POIEntity();
						JSONObject temp = (JSONObject) startarray.get(i);
						if (temp.has("address")) {
	                    	poi.setAddress(temp.getString("address"));
						}
						if (temp.has("name")) {
	                    	poi.setName(temp.getString("name"));
						}
						if (temp.has("x")) {
	                    	poi.setX(temp.getString("x"));
						}
						if (temp.has("y")) {
	                    	poi.setY(temp.getString("y"));
						}
						// Only start points get cate from "type"; end points never read it.
						if (temp.has("type")) {
	                    	poi.setCate(temp.getString("type"));
						}
		                startentities.add(poi);
					}
				}	
				if(data.has("endpos")){
					JSONArray endarray = data.getJSONArray("endpos");
					
					for (int i = 0; i < endarray.length(); i++) {
						
						POIEntity poi = new POIEntity();
						JSONObject temp = (JSONObject) endarray.get(i);
						if (temp.has("address")) {
	                    	poi.setAddress(temp.getString("address"));
						}
						if (temp.has("name")) {
	                    	poi.setName(temp.getString("name"));
						}
						if (temp.has("x")) {
	                    	poi.setX(temp.getString("x"));
						}
						if (temp.has("y")) {
	                    	poi.setY(temp.getString("y"));
						}
		                endentities.add(poi);
					}
				}
				
				// Success posts what=1 with arg1=0. A failure posts what=-1, and the lists keep
				// any points added before it.
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = count;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = -1;
				msg.arg1 = -1;
				handler.sendMessage(msg);
			}
			
		}
	}
	
	/**
	 * 路径规划
	 * @param rdata
	 * @param startentities
	 * @param endentities
	 */
	public static void parseJsonToPOIEntityImp(String rdata, List<POIEntity> startentities,List<POIEntity> endentities) {
		// Neither list is cleared, so points are appended to whatever the caller already holds.
		// Exceptions are printed and swallowed.
		LOGGER.info("parseJsonToPOIEntityImp:"+rdata);
		try {
			JSONObject resource = new JSONObject(rdata);
			JSONObject data = new JSONObject(resource.getString("str"));
			//起点
			if(data.has("startpos")){
				JSONArray startarray = data.getJSONArray("startpos");
				
				for (int i = 0; i < startarray.length(); i++) {
					
					POIEntity poi = new POIEntity();
					JSONObject temp = (JSONObject) startarray.get(i);
					if (temp.has("address")) {
						poi.setAddress(temp.getString("address"));
					}
					if (temp.has("name")) {
                    	poi.setName(temp.getString("name"));
					}
					if (temp.has("x")) {
                    	poi.setX(temp.getString("x"));
					}
					if (temp.has("y")) {
                    	poi.setY(temp.getString("y"));
					}
					startentities.add(poi);
				}
			}	
			
			//终点
			if(data.has("endpos")){
				JSONArray endarray = data.getJSONArray("endpos");
				
				for (int i = 0; i < endarray.length(); i++) {
					
					POIEntity poi = new POIEntity();
					JSONObject temp = (JSONObject) endarray.get(i);
					if (temp.has("address")) {
                    	poi.setAddress(temp.getString("address"));
					}
					if (temp.has("name")) {
                    	poi.setName(temp.getString("name"));
					}
					if (temp.has("x")) {
                    	poi.setX(temp.getString("x"));
					}
					if (temp.has("y")) {
                    	poi.setY(temp.getString("y"));
					}
	                endentities.add(poi);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void parseJsonToPOIEntityImp(String rdata, Handler handler,List<POIEntity> startentities,List<POIEntity> endentities) {
		// The same empty Bundle is attached to every message this method sends, on all four paths.
		Bundle bd = new Bundle();
		LOGGER.info("parseJsonToPOIEntityImp:"+rdata);
		if (rdata==null) {
			Message msg = new Message();
			msg.what = -1;
			msg.arg1 = -1;
			msg.setData(bd);
			handler.sendMessage(msg);
		} else if(rdata.equalsIgnoreCase("noconnection")){
			Message msg = new Message();
			msg.what = -2;
			msg.arg1 = -2;
			msg.setData(bd);
			handler.sendMessage(msg);
		} else {
			Log.e("parse..............", rdata);
			// Unlike the overload that takes two lists and a Handler, this one does not clear the
			// lists and never sets cate.
			int count = 0;
			
			try {
				
				JSONObject resource = new JSONObject(rdata);
				JSONObject data = new JSONObject(resource.getString("str"));
				//起点
				if(data.has("startpos")){
					JSONArray startarray = data.getJSONArray("startpos");
					
					for (int i = 0; i < startarray.length(); i++) {
						
						POIEntity poi = new POIEntity();
						JSONObject temp = (JSONObject) startarray.get(i);
						if (temp.has("address")) {
	                    	poi.setAddress(temp.getString("address"));
						}
						if (temp.has("name")) {
	                    	poi.setName(temp.getString("name"));
						}
						if (temp.has("x")) {
	                    	poi.setX(temp.getString("x"));
						}
						if (temp.has("y")) {
	                    	poi.setY(temp.getString("y"));
						}
		                startentities.add(poi);
					}
				}	
				
				//终点
				if(data.has("endpos")){
					JSONArray endarray = data.getJSONArray("endpos");
					
					for (int i = 0; i < endarray.length(); i++) {
						
						POIEntity poi = new POIEntity();
						JSONObject temp = (JSONObject) endarray.get(i);
						if (temp.has("address")) {
	                    	poi.setAddress(temp.getString("address"));
						}
						if (temp.has("name")) {
	                    	poi.setName(temp.getString("name"));
						}
						if (temp.has("x")) {
	                    	poi.setX(temp.getString("x"));
						}
						if (temp.has("y")) {
	                    	poi.setY(temp.getString("y"));
						}
		                endentities.add(poi);
					}
				}
				
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = count;
				msg.setData(bd);
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
				Message msg = new Message();
				msg.what = -1;
				msg.arg1 = -1;
				msg.setData(bd);
				handler.sendMessage(msg);
			}
			
		}
	}
	
	/**
	 * 人性化搜索
	 * @param rdata
	 * @param entities
	 */
	public static void parseJsonToPOIEntity(String rdata,List<POIEntity> entities) {
		// This copies only tel, address, oritype, name, x, y and id, and appends without clearing
		// the list.
		LOGGER.info("parseJsonToPOIEntity:"+rdata);
		if (rdata==null) {
		} else {
			try {
				JSONObject resource = new JSONObject(rdata);
				JSONObject data = new JSONObject(resource.getString("str"));
				JSONArray array = data.getJSONArray("pois");
				
				if (data.has("count")) {
					// The result is dropped, but getInt still throws on a non-numeric count, which
					// stops parsing before any POI is added.
					data.getInt("count");
				}
				
				for (int i = 0; i < array.length(); i++) {
					POIEntity poi = new POIEntity();
					JSONObject temp = (JSONObject) array.get(i);
					if (temp.has("tel")) {
						poi.setTel(temp.getString("tel"));
					}
                    if (temp.has("address")) {
                    	poi.setAddress(temp.getString("address"));
					}
                    
                    if (temp.has("oritype")) {
                    	poi.setType(temp.getString("oritype"));
					}
                    if (temp.has("name")) {
                    	poi.setName(temp.getString("name"));
					}
                    if (temp.has("x")) {
                    	poi.setX(temp.getString("x"));
					}
                    if (temp.has("y")) {
                    	poi.setY(temp.getString("y"));
					}
                    if (temp.has("id")) {
                    	poi.setPOIId(temp.getString("id"));
					}
                    entities.add(poi);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when the input is null, citycode is absent, or parsing fails.
	 */
	public static String getCityCode(String rdata) {
		LOGGER.info("getCityCode:"+rdata);
		String citycode = null;
		if (rdata==null) {
		} else {
			try {
				JSONObject resource = new JSONObject(rdata);
				JSONObject data = new JSONObject(resource.getString("str"));
				if (data.has("citycode")) {
					citycode = data.getString("citycode");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return citycode;
	}
	
	/**
	 * Sends nothing on null input or a parse failure. Success posts what=2 with obj set to the
	 * city code, or "" when the key is missing.
	 */
	public static void getCityCode(String rdata,Handler handler) {
		LOGGER.info("getCityCode:"+rdata);
		if (rdata==null) {
		} else {
			String citycode = "";
			try {
				JSONObject resource = new JSONObject(rdata);
				JSONObject data = new JSONObject(resource.getString("str"));
				if (data.has("citycode")) {
					citycode = data.getString("citycode");
				}
				
				Message msg = new Message();
				msg.what = 2;
				msg.obj = citycode;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Always posts what=1, even when xml is null. arg1 is the first count element's value, or 0 if
	 * the input was null or parsing failed before count was read.
	 */
	public static void parseToHotSpot(String xml,Handler handler,List<String> entities) {
		LOGGER.info("parseToHotSpot:"+xml);
		int count = 0;
		if (xml==null) {
		} else {
			try {
				DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
				// 不展开实体引用
				dbfactory.setExpandEntityReferences(false);

				DocumentBuilder db;
				db = dbfactory.newDocumentBuilder();
				InputStream inputStream;

				// The text is encoded as GBK bytes before parsing. A platform without that charset
				// throws UnsupportedEncodingException, caught below.
				inputStream = new ByteArrayInputStream(xml.getBytes("GBK"));

				Document dom = db.parse(inputStream);
				Element docEle = dom.getDocumentElement();
				
				NodeList n = docEle.getElementsByTagName("count");
				Element tmp = (Element) n.item(0);
				// The first count element must exist and have a text child. Otherwise a
				// NullPointerException or NumberFormatException leaves count at 0.
				count = Integer.parseInt(tmp.getFirstChild().getNodeValue());
				
				NodeList nl = docEle.getElementsByTagName("newpoi");
				if (nl != null && nl.getLength() > 0) {
					int cnt = nl.getLength();
					for (int i = 0; i < cnt; i++) {
						POIEntity poi = new POIEntity();
						
						Element entry = (Element) nl.item(i);
						Element tmp1 = (Element) entry.getElementsByTagName("x").item(0);
						// x and y are optional: a missing element or empty text is skipped.
						if(tmp1!=null&&tmp1.getFirstChild()!=null){
							poi.setX(tmp1.getFirstChild().getNodeValue());
						}
						Element tmp2 = (Element) entry.getElementsByTagName("y").item(0);
						if(tmp2!=null&&tmp2.getFirstChild()!=null){
							poi.setY(tmp2.getFirstChild().getNodeValue());
						}
						Element tmp3 = (Element) entry.getElementsByTagName("content").item(0);
						// content is not guarded, so an entry without it throws and ends
						// processing of the remaining entries.
						NodeList list = tmp3.getChildNodes();
						String s = "";
						int lng = list.getLength();
						for (int j = 0; j < lng; j++) {
							s+=list.item(j).getNodeValue();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		Message msg = new Message();
		msg.what = 1;
		msg.arg1 = count;
		handler.sendMessage(msg);
	}

	/**
	 * For example, "a;b" gives ["a","b"]. An absent key splits "" into one empty string, so the
	 * result is null only when parsing throws.
	 */
	public static String[] parseJiucuo(String rdata) {
		LOGGER.info("parseJiucuo:"+rdata);
		String[] result = null;
		String jiucuo = "";
		try {
			JSONObject resource = new JSONObject(rdata);
			JSONObject data = new JSONObject(resource.getString("str"));
			
			if(data.has("jiucuotishi")){
				jiucuo = data.getString("jiucuotishi");
			}
			result = jiucuo.split(";");
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return result;
	}

	/**
	 * Each argument above 1000 is treated as degrees scaled by 1e6 and divided back, so 116397000
	 * becomes 116.397 while 116.397 stays as it is. Because the check is per argument, mixed
	 * scales work. x is used as longitude and y as latitude in the spherical law of cosines, with
	 * R=6371004 m.
	 */
	public static double distance(double x1, double y1, double x2, double y2) {
		if(x1>1e+3){
			x1 = x1/(1e+6);
		}
		if(y1>1e+3){
			y1 = y1/(1e+6);
		}
		if(x2>1e+3){
			x2 = x2/(1e+6);
		}
		if(y2>1e+3){
			y2 = y2/(1e+6);
		}
		double pi = 3.1415926535898;
		double a1 = x1 * pi / 180;
		double b1 = y1 * pi / 180;
		double a2 = x2 * pi / 180;
		double b2 = y2 * pi / 180;
		double R = 6371004.0;
		// For example, two points on the same longitude one degree of latitude apart give R·π/180
		// ≈ 111195 m.
		double D = Math.acos(Math.sin(b1) * Math.sin(b2) + Math.cos(b1) * Math.cos(b2) * Math.cos(a2 - a1)) * R;
		return D;
	}
	/**
	 * GeoPoint stores micro-degrees, so every value is divided by 1e6 with no threshold test. Here
	 * a holds latitude and b holds longitude, the reverse of the overload above, but the formula
	 * is the same.
	 */
	public static double distance(GeoPoint p1,GeoPoint p2){
		
		double pi = 3.1415926535898;
		double a1 = (((double)p1.getLatitudeE6())/1e6) * pi / 180;
		double b1 = ((double)p1.getLongitudeE6())/1e6 * pi / 180;
		double a2 = ((double)p2.getLatitudeE6())/1e6 * pi / 180;
		double b2 = ((double)p2.getLongitudeE6())/1e6 * pi / 180;
		double R = 6371004.0;
		double D = Math.acos(Math.sin(a1) * Math.sin(a2) + Math.cos(a1) * Math.cos(a2) * Math.cos(b2 - b1)) * R;
		return D;
	}
	
	/**
	 * Success posts what=1 with obj set to the buslines string of the last poi, or "" when pois is
	 * empty. A failure posts what=-1 with arg1 left at 0.
	 */
	public static void parseToNearBusStation(String rdata,Handler handler) {
		LOGGER.info("parseToNearBusStation:"+rdata);
		if (rdata==null) {
			Message msg = new Message();
			msg.what = -1;
			msg.arg1 = -1;
			handler.sendMessage(msg);
		} else if(rdata.equalsIgnoreCase("noconnection")){
			Message msg = new Message();
			msg.what = -2;
			msg.arg1 = -2;
			handler.sendMessage(msg);
		} else {
			String lines = "";
			try {
				JSONObject resource = new JSONObject(rdata);
				JSONObject data = new JSONObject(resource.getString("str"));
				JSONArray array = data.getJSONArray("pois");
				for (int i = 0; i < array.length(); i++) {
					JSONObject temp = (JSONObject) array.get(i);
					lines = temp.getString("buslines");
				}
				
				Message msg = new Message();
				msg.what = 1;
				msg.obj = lines;
				handler.sendMessage(msg);
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = -1;
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Success posts what=1 with obj set to the inner lines value, or "" when it is absent. A
	 * failure posts what=-1 with arg1 left at 0.
	 */
	public static void parseToBusStationByName(String rdata,Handler handler) {
		LOGGER.info("parseToBusStationByName:"+rdata);
		if (rdata==null) {
			Message msg = new Message();
			msg.what = -1;
			msg.arg1 = -1;
			handler.sendMessage(msg);
		} else if(rdata.equalsIgnoreCase("noconnection")){
			Message msg = new Message();
			msg.what = -2;
			msg.arg1 = -2;
			handler.sendMessage(msg);
		} else {
			String lines = "";
			try {
				JSONObject resource = new JSONObject(rdata);
				JSONObject data = new JSONObject(resource.getString("str"));
				if (data.has("lines")) {
					lines = data.getString("lines");
				}
				
				Message msg = new Message();
				msg.what = 1;
				msg.obj = lines;
				handler.sendMessage(msg);
			} catch (Exception e) {
				Message msg = new Message();
				msg.what = -1;
				handler.sendMessage(msg);
				e.printStackTrace();
			}
		}
	}
}
