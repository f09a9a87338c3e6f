/*
 * Serializable search entry that is either a tag or a POI, with a position and keyword.
 */
package com.autonavi.localsearch.model;

import java.io.Serializable;

public class CustomSearchItem implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public static final int TYPE_TAG = 0;
	public static final int TYPE_POI = 1;
	
	/**
	 * 1:POI, 0:Tag
	 */
	public int type;
	public int pos;
	public String keyword;

}
