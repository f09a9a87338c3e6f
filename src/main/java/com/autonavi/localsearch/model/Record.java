/*
 * One history entry: a database row id and its text content. getContentValue puts only the
 * content, under the column "content", and does not include the id.
 */
package com.autonavi.localsearch.model;

import android.content.ContentValues;

public class Record {
	/**
	 * 历史记录ID
	 */
	public int mID;
	/**
	 * 历史记录内容
	 */
	public String mContent;

	/**
	 * Sets only the content; mID stays 0 until setId is called.
	 */
	public Record(String content) {
		mContent = content;
	}

	public int getId() {
		return mID;
	}

	public void setId(int id) {
		mID = id;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	/**
	 * 将历史记录内容转为写入数据库用的ContentValues
	 * @return
	 */
	public ContentValues getContentValue() {
		ContentValues cv = new ContentValues();
		cv.put("content", mContent);
		return cv;
	}
}
