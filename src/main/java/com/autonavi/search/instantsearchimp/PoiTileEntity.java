/*
 * A cache entry for one tile and keyword. mEntity holds every fetched POI, mIndex lists the
 * positions of those to display, mSize counts them and mTotal counts all of them.
 */
package com.autonavi.search.instantsearchimp;

import java.util.BitSet;
import java.util.Vector;

public class PoiTileEntity {
	public Vector<InstantPoi> mEntity;

	public boolean mFormParent = false;// 标志是否从更大范围缓存生成

	public short mSize = 0;// 存放要显示的个数

	public short[] mIndex;

	public BitSet mBitTag;

	public boolean mFinished;

	public short mTotal = 0;// 存放当前范围与关键词总的Poi个数

	public PoiTileEntity() {
		mEntity = new Vector<InstantPoi>();
		mBitTag = new BitSet(100);
		mBitTag.set(0, 100, false);
		mIndex = new short[100];
		mFinished = false;
	}

	/**
	 * mTotal is cast to short, and no positions are marked for display.
	 */
	public PoiTileEntity(Vector<InstantPoi> list) {

		mEntity = list;
		mBitTag = new BitSet(100);
		mBitTag.set(0, 100, false);
		mIndex = new short[100];
		mTotal = (short) list.size();
		mFinished = false;
	}


	public int addPoi(InstantPoi poi)
	{
		mEntity.add(poi);
		mTotal++;
		return mTotal;
	}

	/**
	 * Records the old mTotal as the new POI's position; after three addPoi calls, it stores index
	 * 3. mIndex has 100 slots, so a 101st call throws.
	 */
	public int addValidatePoi(InstantPoi poi)
	{
		mEntity.add(poi);
		mIndex[mSize]=mTotal;
		mSize++;
		mTotal++;
		return mTotal;
	}

	public int getValidateSize()
	{
		return mSize;
	}
}
