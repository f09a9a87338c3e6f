/*
 * Serializable tag record with a name, a range string, X and Y coordinates, a score and a count;
 * the default constructor sets score and count to zero.
 */
package com.autonavi.localsearch.model;

import java.io.Serializable;

public class TagDetail implements Serializable {
	private static final long serialVersionUID = 3L;
	public String mTagName;
	public String mRange;
	public double X, Y;
	public int mScore;
	public int mCount;

	public TagDetail() {
		mScore = 0;
		mCount = 0;
	}

	/**
	 * Copies every field from tag, with the name and range assigned only when not null. Passing a
	 * null tag throws NullPointerException.
	 */
	public TagDetail(TagDetail tag) {
		if (tag.mTagName != null) {
			mTagName = tag.mTagName;
		}
		if (tag.mRange != null) {
			mRange = tag.mRange;
		}
		X = tag.X;
		Y = tag.Y;
		mScore = tag.mScore;
		mCount = tag.mCount;
	}
}
