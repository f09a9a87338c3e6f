/*
 * Sends POST requests through ANServer and caches response text in the HttpResultCache singleton
 * under the key URL + "?" + RequestBody. The Get methods do the network call; the download methods
 * first check the cache, reject a null or empty URL or body, call a Get method and store any
 * non-null result. Tag-server requests go through requestTagServer and are cached only by the
 * download wrappers, while the other Get methods cache as well.
 */
package com.autonavi.search.net;

import com.autonavi.localsearch.cache.HttpResultCache;

public class XMLFromServer {

  /**
   * Returns the cached response or opens a connection and posts the body; null means connect
   * failed or the request returned nothing.
   */
  public static String GetXMLFromServer(String URL, String RequestBody) {
    String result = HttpResultCache.getInstance().get(URL + "?" + RequestBody);
    if (result == null) {
      ANServer ansver = new ANServer(URL, "POST");
      if (ansver.connect()) {
        result = ansver.requestServerEx(RequestBody);
      }
      // Runs whether or not connect succeeded.
      ansver.closeConnection();
      if (result != null) {
        HttpResultCache.getInstance().put(URL + "?" + RequestBody, result);
      }
    }
    return result;
  }
  
  /**
   * With useCache false the lookup is skipped, but a fresh result is still stored, so later cached
   * calls see it.
   */
  public static String GetXMLFromServerEx(String URL, String RequestBody, boolean useCache) {
	  String result = null;
	  if(useCache){
	    result = HttpResultCache.getInstance().get(URL + "?" + RequestBody);
	  }
	  if (result == null) {
	      ANServer ansver = new ANServer(URL, "POST");
	      if (ansver.connect()) {
	        result = ansver.requestServerEx(RequestBody);
	      }
	      ansver.closeConnection();
	      if (result != null) {
	        HttpResultCache.getInstance().put(URL + "?" + RequestBody, result);
	      }
	    }
	    return result;
	  }
  
  /**
   * Uncached: every call opens a connection and posts through requestTagServer.
   */
  public static String GetXMLFromTagServer(String URL, String RequestBody) {
	  String result = null;
	  ANServer ansver = new ANServer(URL, "POST");
	  if (ansver.connect()) {
		  result = ansver.requestTagServer(RequestBody);
      }
      ansver.closeConnection();
    return result;
  }

  /**
   * 下载xml，返回xml字符串
   */
  public static String downloadXml(String URL, String RequestBody) {
    String xml;
    xml = HttpResultCache.getInstance().get(URL + "?" + RequestBody);

    if (xml == null) {
      // A null or empty URL or body returns null without any network call. Exceptions from the
      // fetch are printed and also give null.
      if (URL != null && URL.length() > 0 && RequestBody != null && RequestBody.length() > 0) {
        try {
          xml = GetXMLFromServer(URL, RequestBody);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      if (xml != null) {
        HttpResultCache.getInstance().put(URL + "?" + RequestBody, xml);
      }
    }
    return xml;
  }
  
  //和上面函数功能一样，只是加了一个usecache参数，以区别是否从cache内获取数据
  public static String downloadXmlEx(String URL, String RequestBody, boolean useCache) {
	    String xml = null;
	    if(useCache){
	      xml = HttpResultCache.getInstance().get(URL + "?" + RequestBody);
	    }

	    if (xml == null) {
	      if (URL != null && URL.length() > 0 && RequestBody != null && RequestBody.length() > 0) {
	        try {
	          // useCache is passed on, so a false value skips both cache lookups.
	          xml = GetXMLFromServerEx(URL, RequestBody, useCache);
	        } catch (Exception e) {
	          e.printStackTrace();
	        }
	      }
	      if (xml != null) {
	        HttpResultCache.getInstance().put(URL + "?" + RequestBody, xml);
	      }
	    }
	    return xml;
	  }
  
  /**
   * Adds caching and input checks around the uncached GetXMLFromTagServer.
   */
  public static String downloadTagXml(String URL, String RequestBody) {
	  String result;
	  result = HttpResultCache.getInstance().get(URL + "?" + RequestBody);

	  if (result == null) {
      if (URL != null && URL.length() > 0 && RequestBody != null && RequestBody.length() > 0) {
        try {
          result = GetXMLFromTagServer(URL, RequestBody);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      if (result != null) {
        HttpResultCache.getInstance().put(URL + "?" + RequestBody, result);
      }
	  }
    return result;
  }
  
  public static String downloadTagXmlEx(String URL, String RequestBody, String ServerImp) {
	  String result;
	  // ServerImp is part of the cache key only, for example URL "u", ServerImp "s" and body "b"
	  // give key "us?b"; the request itself ignores it, so each ServerImp value is cached
	  // separately.
	  result = HttpResultCache.getInstance().get(URL + ServerImp + "?" + RequestBody);

	  if (result == null) {
      if (URL != null && URL.length() > 0 && RequestBody != null && RequestBody.length() > 0) {
        try {
          result = GetXMLFromTagServer(URL, RequestBody);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      if (result != null) {
        HttpResultCache.getInstance().put(URL + ServerImp + "?" + RequestBody, result);
      }
	  }
    return result;
  }

  /**
   * Caching wrapper around GetLocationFromServer, with the same empty-input and exception handling
   * as downloadXml.
   */
  public static String downloadLocation(String URL, String RequestBody) {
    String xml;
    xml = HttpResultCache.getInstance().get(URL + "?" + RequestBody);
    if (xml == null) {
      if (URL != null && URL.length() > 0 && RequestBody != null && RequestBody.length() > 0) {
        try {
          xml = GetLocationFromServer(URL, RequestBody);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      if (xml != null) {
        HttpResultCache.getInstance().put(URL + "?" + RequestBody, xml);
      }
    }
    return xml;
  }

  public static String GetLocationFromServer(String URL, String RequestBody) {
	  String result = HttpResultCache.getInstance().get(URL + "?" + RequestBody);
	  if (result == null) {
	      ANServer ansver = new ANServer(URL, "POST");
	      // Uses createConnection instead of connect, otherwise the same flow as GetXMLFromServer.
	      if (ansver.createConnection()) {
	        result = ansver.requestServerEx(RequestBody);
	      }
	      ansver.closeConnection();
	      if (result != null) {
	        HttpResultCache.getInstance().put(URL + "?" + RequestBody, result);
	      }
	    }
	    return result;
	  }}
