/*
 * Declares paired decode and encode conversions between arbitrary objects.
 */
package com.autonavi.search.net;

public interface Parser {
	public Object decode(Object obj);
	
	public Object encode(Object obj);
}
