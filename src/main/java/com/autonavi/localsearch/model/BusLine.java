/*
 * Holds one bus line's details as plain public string fields.
 */
package com.autonavi.localsearch.model;

public class BusLine {

	public String mName;
	public String mRange;
	public String mStartTime;
	public String mEndTime;
	public String mLines;
	public String mLen;
}
