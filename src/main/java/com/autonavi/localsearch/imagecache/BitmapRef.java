/*
 * Soft reference to a Bitmap that also records its URL, so a reference polled from its queue can
 * be removed from a cache by key.
 */
package com.autonavi.localsearch.imagecache;

import android.graphics.Bitmap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;

/**
 * 
 * @category 软引用封装
 * 
 */
public class BitmapRef extends SoftReference<Bitmap> {
	public String mUrl = "";
	public BitmapRef(String url, Bitmap r, ReferenceQueue<Bitmap> q) {
		super(r, q);
		mUrl = url;
	}
	

}
