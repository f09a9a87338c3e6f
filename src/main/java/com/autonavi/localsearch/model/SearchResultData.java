/*
 * Serializable holder for one search response: an integer query type, the unparsed raw data string
 * and a prompt flag.
 */
package com.autonavi.localsearch.model;

import java.io.Serializable;

public class SearchResultData implements Serializable {
	private static final long serialVersionUID = 1L;
	public int mQueryType;
	public String mRawData;
	public boolean isPrompt;
}
