/*
 * Reads and writes the voice settings by integer key, keeping each one in two places: the matching
 * static field of GlobalParam and a string entry written through ConfigHelper under a name such as
 * "KEY_TIMEOUT". The bulk setters walk a list of maps and apply only the keys they recognise; each
 * bulk getter returns the same list-of-maps shape for the matching key group. setConfig and
 * getConfig handle one key at a time and substitute defaults for empty input, and getConfig also
 * writes that default before re-reading it. Every access uses GlobalParam.mContext, so that field
 * must be assigned first.
 */
package com.lantevik.voiceapi;

import com.lantevik.global.GlobalParam;
import com.lantevik.helper.ConfigHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

public class ConfigsAPI {
 /**
  * The switch cases and the bulk setters use the literal numbers, not these non-final fields. Only
  * getConfig passes these fields into setConfig, so their values must stay equal to those
  * literals.
  */
 public static int KEY_PICKOUTTIME=0;
 public static int KEY_IDENTIFYOUTTIME=1;
 /**
  * Key 2 belongs to the recognition group: setConfigs and setEngines ignore it.
  */
 public static int KEY_DIALOG=2; 
 public static int KEY_RECORDTIMELENGTH=3;
 public static int KEY_DECIBEL=4;
 public static int KEY_LANGTYPE=6;
 public static int KEY_TIMEOUT=7;
 
 
 /**
  * Keys 8, 9 and 10, together with 6 and 2, form the group handled by setRecognizeParams and
  * getRecognizeParams.
  */
 public static int KEY_POI_LOCATION=8; 
 public static int KEY_MAPTYPE=9; 
 public static int KEY_RESULT_TYPE=10; 
 
 
 /**
  * 写配置的接口
  */
 public static  boolean setConfigs(List<HashMap<Integer, Object>> config) {
     // A map may hold several keys. Each recognised key updates the GlobalParam field first and
     // then writes the value's text through ConfigHelper, while keys 2, 8, 9 and 10 are skipped.
     Iterator<HashMap<Integer, Object>> i= config.listIterator();	
      while(i.hasNext()){
    	  HashMap<Integer, Object> temp=i.next();
    	  Set<Entry<Integer, Object>> keyset=temp.entrySet();
    	  Iterator<Entry<Integer, Object>> ni=keyset.iterator(); 
    	  while(ni.hasNext()) {
    		   Entry<Integer, Object> entry=ni.next();
    		   // Keys are matched by their toString() text, for example Integer 7 becomes "7"; a
    		   // null key makes toString throw NullPointerException.
    		   String key=entry.getKey().toString();
    		   if(key.equals("0")){
    			   // String.valueOf turns a null value into "null", so both null and non-numeric
    			   // values make Integer.valueOf throw NumberFormatException. Entries applied
    			   // earlier in the list stay applied, because nothing is rolled back.
    			   GlobalParam.pickOutTime=Integer.valueOf(String.valueOf(entry.getValue()));
    			   ConfigHelper.writeStrConfig("KEY_PICKOUTTIME", String.valueOf(entry.getValue()), GlobalParam.mContext);
    		   }else if(key.equals("1")){ 
    			   GlobalParam.identifyOutTime=Integer.valueOf(String.valueOf(entry.getValue()));
    			   ConfigHelper.writeStrConfig("KEY_IDENTIFYOUTTIME",String.valueOf(entry.getValue()), GlobalParam.mContext); 
    		   }else if(key.equals("3")){  
    			   GlobalParam.recordTimeLength=Integer.valueOf(String.valueOf(entry.getValue()));
    			   ConfigHelper.writeStrConfig("KEY_RECORDTIMELENGTH", String.valueOf(entry.getValue()), GlobalParam.mContext); 
    		   }else if(key.equals("4")){
    			   // Double.valueOf is used here, as in setConfig, so a fractional level such as
    			   // "80.5" is accepted.
    			   GlobalParam.decibel=Double.valueOf(String.valueOf(entry.getValue()));
    			   ConfigHelper.writeStrConfig("KEY_DECIBEL", String.valueOf(entry.getValue()), GlobalParam.mContext);
    		   }else if(key.equals("6")){ 
    			   // The language type is not parsed, so any value is accepted, and a null value
    			   // is stored as the text "null".
    			   GlobalParam.Langtype=String.valueOf(entry.getValue());
    			   ConfigHelper.writeStrConfig("KEY_LANGTYPE", String.valueOf(entry.getValue()), GlobalParam.mContext);  
    		   }else if(key.equals("7")){
    			   GlobalParam.timeout=Integer.valueOf(String.valueOf(entry.getValue()));
    			   ConfigHelper.writeStrConfig("KEY_TIMEOUT", String.valueOf(entry.getValue()), GlobalParam.mContext);  
    		   } 
     	  } 
      }
      
      // Returns true whenever no exception escapes, even if no key in the list was recognised.
      return true;
  } 
	  
 
 public static  boolean setEngines(List<HashMap<Integer, Object>> config) {
     // Same loop as setConfigs, but limited to keys 0, 1, 3 and 4; entries for the language type
     // and timeout are skipped.
     Iterator<HashMap<Integer, Object>> i= config.listIterator();	
      while(i.hasNext()){
    	  HashMap<Integer, Object> temp=i.next();
    	  Set<Entry<Integer, Object>> keyset=temp.entrySet();
    	  Iterator<Entry<Integer, Object>> ni=keyset.iterator(); 
    	  while(ni.hasNext()) {
    		   Entry<Integer, Object> entry=ni.next();
    		   String key=entry.getKey().toString();
    		   if(key.equals("0")){
    			   GlobalParam.pickOutTime=Integer.valueOf(String.valueOf(entry.getValue()));
    			   ConfigHelper.writeStrConfig("KEY_PICKOUTTIME", String.valueOf(entry.getValue()), GlobalParam.mContext);
    		   }else if(key.equals("1")){ 
    			   GlobalParam.identifyOutTime=Integer.valueOf(String.valueOf(entry.getValue()));
    			   ConfigHelper.writeStrConfig("KEY_IDENTIFYOUTTIME",String.valueOf(entry.getValue()), GlobalParam.mContext); 
    		   }else if(key.equals("3")){  
    			   GlobalParam.recordTimeLength=Integer.valueOf(String.valueOf(entry.getValue()));
    			   ConfigHelper.writeStrConfig("KEY_RECORDTIMELENGTH", String.valueOf(entry.getValue()), GlobalParam.mContext); 
    		   }else if(key.equals("4")){
    			   GlobalParam.decibel=Double.valueOf(String.valueOf(entry.getValue()));
    			   ConfigHelper.writeStrConfig("KEY_DECIBEL", String.valueOf(entry.getValue()), GlobalParam.mContext);
    		   } 
     	  } 
      }
      
      return true;
  } 
	  
 
 
 
/**
 * 从配置中写map参数
 */
 @SuppressWarnings("unchecked") 
public static boolean setRecognizeParams(List<HashMap<Integer, Object>> config) {
   // Keys 8 and 6 are stored as text, while 9, 10 and 2 are parsed as integers and throw
   // NumberFormatException on null or non-numeric values. Keys 0, 1, 3, 4 and 7 are ignored.
   Iterator<HashMap<Integer, Object>> i= config.listIterator();	
    while(i.hasNext()){
  	  HashMap<Integer, Object> temp=i.next();
  	  Set<Entry<Integer, Object>> keyset=temp.entrySet();
  	  Iterator<Entry<Integer, Object>> ni=keyset.iterator(); 
  	  while(ni.hasNext()) {
  		   Entry<Integer, Object> entry=ni.next();
  		   String key=entry.getKey().toString();
  		   if(key.equals("8")){
  			   // Unlike setConfig, an empty value is stored as it is here instead of being
  			   // replaced by a default.
  			   GlobalParam.poi_location=String.valueOf(String.valueOf(entry.getValue()));
  			   ConfigHelper.writeStrConfig("KEY_POI_LOCATION",String.valueOf(entry.getValue()), GlobalParam.mContext); 
  		   }else if(key.equals("6")){ 
  			   GlobalParam.Langtype=String.valueOf(entry.getValue());
  			   ConfigHelper.writeStrConfig("KEY_LANGTYPE", String.valueOf(entry.getValue()), GlobalParam.mContext);  
  		   }else if(key.equals("9")){    
  			   GlobalParam.maptype=Integer.valueOf(String.valueOf(entry.getValue()));
  			   ConfigHelper.writeStrConfig("KEY_MAPTYPE", String.valueOf(entry.getValue()), GlobalParam.mContext);  
  		   }else if(key.equals("10")){
  			   GlobalParam.resulttype=Integer.valueOf(String.valueOf(entry.getValue()));
  			   ConfigHelper.writeStrConfig("KEY_RESULT_TYPE", String.valueOf(entry.getValue()), GlobalParam.mContext);  
  		   }else if(key.equals("2")){
			   GlobalParam.dialog=Integer.valueOf(String.valueOf(entry.getValue()));
			   ConfigHelper.writeStrConfig("KEY_DIALOG", String.valueOf(entry.getValue()), GlobalParam.mContext);  
		   }  
   	  } 
    }
    
    return true;
}

 /**
  * 获取配置文件中信息
  */
 public static List<HashMap<Integer, Object>> getConfigs()
 { 
	 
	 // Builds one single-entry map per key, in the order 0, 1, 3, 4, 6, 7, each holding the raw
	 // stored text. Unlike getConfig, an empty value is returned as it is and no default is
	 // written.
	 List<HashMap<Integer, Object>> mlist=new ArrayList<HashMap<Integer, Object>>();
	    HashMap<Integer, Object> hashmap0=new HashMap<Integer, Object>();
	    hashmap0.put(0, ConfigHelper.readStrConfig("KEY_PICKOUTTIME", GlobalParam.mContext));
	 	mlist.add(hashmap0);
	 	 
	 	HashMap<Integer, Object> hashmap1=new HashMap<Integer, Object>();
	    hashmap1.put(1, ConfigHelper.readStrConfig("KEY_IDENTIFYOUTTIME", GlobalParam.mContext));
	 	mlist.add(hashmap1);
	 	
	 	HashMap<Integer, Object> hashmap3=new HashMap<Integer, Object>();
	    hashmap3.put(3,ConfigHelper.readStrConfig("KEY_RECORDTIMELENGTH", GlobalParam.mContext));
	 	mlist.add(hashmap3);
	 	
	 	HashMap<Integer, Object> hashmap4=new HashMap<Integer, Object>();
	    hashmap4.put(4, ConfigHelper.readStrConfig("KEY_DECIBEL", GlobalParam.mContext));
	 	mlist.add(hashmap4);
	 	
	 	HashMap<Integer, Object> hashmap6=new HashMap<Integer, Object>();
	    hashmap6.put(6, ConfigHelper.readStrConfig("KEY_LANGTYPE", GlobalParam.mContext));
	 	mlist.add(hashmap6);
	 	
	 	HashMap<Integer, Object> hashmap7=new HashMap<Integer, Object>();
	    hashmap7.put(7, ConfigHelper.readStrConfig("KEY_TIMEOUT", GlobalParam.mContext));
	 	mlist.add(hashmap7);

	 return mlist;
 }
 
/**
  * 获取配置文件中信息engin
  */
 public static List<HashMap<Integer, Object>> getEngine()
 { 
	 // Same as getConfigs but covers only keys 0, 1, 3 and 4, the set that setEngines accepts.
	 List<HashMap<Integer, Object>> mlist=new ArrayList<HashMap<Integer, Object>>();
	 HashMap<Integer, Object> hashmap0=new HashMap<Integer, Object>();
	 hashmap0.put(0,ConfigHelper.readStrConfig("KEY_PICKOUTTIME", GlobalParam.mContext));
	 mlist.add(hashmap0);
	
	 HashMap<Integer, Object> hashmap1=new HashMap<Integer, Object>();
	 hashmap1.put(1, ConfigHelper.readStrConfig("KEY_IDENTIFYOUTTIME", GlobalParam.mContext));
	 mlist.add(hashmap1);
	 	
	 HashMap<Integer, Object> hashmap3=new HashMap<Integer, Object>();
	 hashmap3.put(3,ConfigHelper.readStrConfig("KEY_RECORDTIMELENGTH", GlobalParam.mContext));
	 mlist.add(hashmap3);
	 	
	 HashMap<Integer, Object> hashmap4=new HashMap<Integer, Object>();
	 hashmap4.put(4, ConfigHelper.readStrConfig("KEY_DECIBEL", GlobalParam.mContext));
	 mlist.add(hashmap4);
      return mlist;
 }
 
 /**
  * 获取配置文件中信息RecognizeParams
  */
 public static List<HashMap<Integer, Object>> getRecognizeParams()
 { 
	    // Returns keys 8, 6, 9, 10 and 2 in that order, each in its own map, matching what
	    // setRecognizeParams accepts; the values are the raw stored text.
	    List<HashMap<Integer, Object>> mlist=new ArrayList<HashMap<Integer, Object>>();
	    HashMap<Integer, Object> hashmap8=new HashMap<Integer, Object>();
		hashmap8.put(8, ConfigHelper.readStrConfig("KEY_POI_LOCATION", GlobalParam.mContext));
		mlist.add(hashmap8);
	 	 
	 	HashMap<Integer, Object> hashmap6=new HashMap<Integer, Object>();
	    hashmap6.put(6, ConfigHelper.readStrConfig("KEY_LANGTYPE", GlobalParam.mContext));
	 	mlist.add(hashmap6);
	 	
	 	HashMap<Integer, Object> hashmap9=new HashMap<Integer, Object>();
	    hashmap9.put(9, ConfigHelper.readStrConfig("KEY_MAPTYPE", GlobalParam.mContext));
	 	mlist.add(hashmap9);
	 	
	 	HashMap<Integer, Object> hashmap10=new HashMap<Integer, Object>();
	    hashmap10.put(10, ConfigHelper.readStrConfig("KEY_RESULT_TYPE", GlobalParam.mContext));
	 	mlist.add(hashmap10);
	 	
	 	HashMap<Integer, Object> hashmap2=new HashMap<Integer, Object>();
	    hashmap2.put(2, ConfigHelper.readStrConfig("KEY_DIALOG", GlobalParam.mContext));
	 	mlist.add(hashmap2);

	 return mlist;
 }
 
/**
  * 设置单个key的配置
  */
	public static boolean setConfig(int key, Object value) {
		// Each case treats null or "" as a request for the default, assigning it to the
		// GlobalParam field and writing it as text. Any other value is parsed, as a double for key
		// 4 and as an int otherwise, and its String.valueOf text is written. A key with no case
		// changes nothing, yet true is still returned.
		switch (key) {
		// The defaults here (5000, 10000, 1, 15000, 80, "putong", 60000, ",,110000", 1, 0) are
		// repeated in getConfig and GlobalParam.initParam, so all three places must change
		// together.
		case 0:
			// value.equals("") can be true only for a String. An Integer such as 5000 fails that
			// check and takes the parsing branch, where String.valueOf gives "5000".
			if ((value == null) || (value.equals(""))) {
				GlobalParam.pickOutTime = 5000;
				ConfigHelper.writeStrConfig("KEY_PICKOUTTIME", "5000",
						GlobalParam.mContext);

			} else {
				// Parsing happens before the assignment and the write, so a non-numeric value
				// throws NumberFormatException and leaves both the field and the stored text
				// unchanged.
				GlobalParam.pickOutTime = Integer.valueOf(String.valueOf(value));
				ConfigHelper.writeStrConfig("KEY_PICKOUTTIME",
						String.valueOf(value), GlobalParam.mContext);

			}
			
			break;
		case 1:
			if ((value == null) || (value.equals(""))) {
				GlobalParam.identifyOutTime = 10000;
				ConfigHelper.writeStrConfig("KEY_IDENTIFYOUTTIME", "10000",
						GlobalParam.mContext);
			} else {
				GlobalParam.identifyOutTime = Integer.valueOf(String.valueOf(value));
				ConfigHelper.writeStrConfig("KEY_IDENTIFYOUTTIME",
						String.valueOf(value), GlobalParam.mContext);

			}
			break;
		case 2:
			if ((value == null) || (value.equals(""))) {
				GlobalParam.dialog = 1;
				ConfigHelper.writeStrConfig("KEY_DIALOG", "1",
						GlobalParam.mContext);
			} else {
				GlobalParam.dialog = Integer.valueOf(String.valueOf(value));
				ConfigHelper.writeStrConfig("KEY_DIALOG", String.valueOf(value),
						GlobalParam.mContext);
			}
			break;
		case 3:
			if ((value == null) || (value.equals(""))) {
				GlobalParam.recordTimeLength = 15000;
				ConfigHelper.writeStrConfig("KEY_RECORDTIMELENGTH", "15000",
						GlobalParam.mContext);
			} else {
				GlobalParam.recordTimeLength = Integer.valueOf(String.valueOf(value));
				ConfigHelper.writeStrConfig("KEY_RECORDTIMELENGTH",
						String.valueOf(value), GlobalParam.mContext);
			}
			break;
		case 4:
			if ((value == null) || (value.equals(""))) {
				GlobalParam.decibel = 80;
				ConfigHelper.writeStrConfig("KEY_DECIBEL", "80", GlobalParam.mContext);

			} else {
				// Key 4 is the only key parsed as a double: "80.5" gives 80.5, while an Integer 80
				// gives 80.0 and is written as "80".
				GlobalParam.decibel = Double.valueOf(String.valueOf(value));
				ConfigHelper.writeStrConfig("KEY_DECIBEL", String.valueOf(value),
						GlobalParam.mContext);
			}
			break;
		case 6:
			if ((value == null) || (value.equals(""))) {
				GlobalParam.Langtype = "putong";
				ConfigHelper.writeStrConfig("KEY_LANGTYPE", "putong",
						GlobalParam.mContext);
			} else {
				GlobalParam.Langtype = String.valueOf(String.valueOf(value));
				ConfigHelper.writeStrConfig("KEY_LANGTYPE", String.valueOf(value),
						GlobalParam.mContext);
			}
			break;
		case 7:
			if ((value == null) || (value.equals(""))) {
				GlobalParam.timeout = 60000;
				ConfigHelper.writeStrConfig("KEY_TIMEOUT", "60000",
						GlobalParam.mContext);
			} else {
				GlobalParam.timeout = Integer.valueOf(String.valueOf(String.valueOf(value)));
				ConfigHelper.writeStrConfig("KEY_TIMEOUT", String.valueOf(value),
						GlobalParam.mContext);
			}
			break;
		case 8:
			if ((value == null) || (value.equals(""))) {
				GlobalParam.poi_location = ",,110000";
				ConfigHelper.writeStrConfig("KEY_POI_LOCATION", ",,110000",
						GlobalParam.mContext);
			} else {
				GlobalParam.poi_location = String.valueOf(String.valueOf(value));
				ConfigHelper.writeStrConfig("KEY_POI_LOCATION", String.valueOf(value),
						GlobalParam.mContext);
			}
			break;
		case 9:
			if ((value == null) || (value.equals(""))) {
				GlobalParam.maptype = 1;
				ConfigHelper.writeStrConfig("KEY_MAPTYPE", "1", GlobalParam.mContext);
			} else {
				GlobalParam.maptype = Integer.valueOf(String.valueOf(String
						.valueOf(value)));
				ConfigHelper.writeStrConfig("KEY_MAPTYPE", String.valueOf(value),
						GlobalParam.mContext);
			}
			break;
		case 10:
			if ((value == null) || (value.equals(""))) {
				GlobalParam.resulttype = 0;
				ConfigHelper.writeStrConfig("KEY_RESULT_TYPE", "0",
						GlobalParam.mContext);
			} else {
				GlobalParam.resulttype = Integer.valueOf(String.valueOf(String
						.valueOf(value)));
				ConfigHelper.writeStrConfig("KEY_RESULT_TYPE",
						String.valueOf(value), GlobalParam.mContext);
			}
			break;

		} 
		return true;
	}
  
    
    
    
  /**
  * 根据key获取配置信息
  */
 public static Object getConfig(int key)
 { 
	 // Stays null for a key with no case, for example 5 or 11.
	 Object object=null; 
	 switch(key){ 
	 case 0:
      // Each case reads the stored text, and if it is empty, setConfig writes the default,
      // updating the GlobalParam field too, before the text is read again.
      object= ConfigHelper.readStrConfig("KEY_PICKOUTTIME", GlobalParam.mContext);   
      // Trace for key 0 with nothing stored: the read gives "", then setConfig(0, 5000) sets
      // pickOutTime to 5000 and writes "5000", and the re-read returns "5000".
      if(object.equals("")){
    	  setConfig(KEY_PICKOUTTIME,5000);
    	  object= ConfigHelper.readStrConfig("KEY_PICKOUTTIME", GlobalParam.mContext);   
      } 
      break;
	 case 1:
      object= ConfigHelper.readStrConfig("KEY_IDENTIFYOUTTIME", GlobalParam.mContext);
      if(object.equals("")){
    	  setConfig(KEY_IDENTIFYOUTTIME,10000);
    	  object= ConfigHelper.readStrConfig("KEY_IDENTIFYOUTTIME", GlobalParam.mContext);
      } 
      break;
	 case 2:
      object= ConfigHelper.readStrConfig("KEY_DIALOG", GlobalParam.mContext);
      if(object.equals("")){
    	  setConfig(KEY_DIALOG,1);
    	  object= ConfigHelper.readStrConfig("KEY_DIALOG", GlobalParam.mContext);
      } 
      break;
	 case 3:
      object= ConfigHelper.readStrConfig("KEY_RECORDTIMELENGTH", GlobalParam.mContext);  
      if(object.equals("")){
    	  setConfig(KEY_RECORDTIMELENGTH,15000);
    	  object= ConfigHelper.readStrConfig("KEY_RECORDTIMELENGTH", GlobalParam.mContext);  
      }
      break;
	case 4:
      object= ConfigHelper.readStrConfig("KEY_DECIBEL", GlobalParam.mContext);  
      if(object.equals("")){
    	  // The default is passed as Integer 80, which setConfig turns into 80.0 through
    	  // Double.valueOf("80") and writes as "80".
    	  setConfig(KEY_DECIBEL,80);
    	  object= ConfigHelper.readStrConfig("KEY_DECIBEL", GlobalParam.mContext);  
      }
      break;
	case 6:
	  object= ConfigHelper.readStrConfig("KEY_LANGTYPE", GlobalParam.mContext);
	  if(object.equals("")){
	   	  setConfig(KEY_LANGTYPE,"putong");
	   	  object= ConfigHelper.readStrConfig("KEY_LANGTYPE", GlobalParam.mContext); 
	  }
	  break;
	case 7:
      object= ConfigHelper.readStrConfig("KEY_TIMEOUT", GlobalParam.mContext);
      if(object.equals("")){
    	  setConfig(KEY_TIMEOUT,60000);
    	  object= ConfigHelper.readStrConfig("KEY_TIMEOUT", GlobalParam.mContext); 
      }
      break;
	case 8:
      object= ConfigHelper.readStrConfig("KEY_POI_LOCATION", GlobalParam.mContext);
      if(object.equals("")){
    	  setConfig(KEY_POI_LOCATION,",,110000");
    	  object= ConfigHelper.readStrConfig("KEY_POI_LOCATION", GlobalParam.mContext);
      } 
      break;
	case 9:
      object= ConfigHelper.readStrConfig("KEY_MAPTYPE", GlobalParam.mContext);  
      if(object.equals("")){
    	  setConfig(KEY_MAPTYPE,1);
    	  object= ConfigHelper.readStrConfig("KEY_MAPTYPE", GlobalParam.mContext);
      }
      break;
	case 10:
      object= ConfigHelper.readStrConfig("KEY_RESULT_TYPE", GlobalParam.mContext);  
      if(object.equals("")){
    	  setConfig(KEY_RESULT_TYPE,0);
    	  object= ConfigHelper.readStrConfig("KEY_RESULT_TYPE", GlobalParam.mContext);
      }
      break;
	 }  
	 // Returns whatever readStrConfig gave, not the parsed number, so callers such as initParam
	 // parse it themselves.
	 return object;
 }
 
}
