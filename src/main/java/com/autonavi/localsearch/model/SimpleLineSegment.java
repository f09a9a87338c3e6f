/*
 * Holds three strings for one line segment: id, solution text and distance, with the distance kept
 * as text.
 */
package com.autonavi.localsearch.model;

public class SimpleLineSegment {
	public String mId;
	public String mSolution;
	public String mDistance;
}
