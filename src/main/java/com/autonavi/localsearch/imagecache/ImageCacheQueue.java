/*
 * Bounded bitmap cache that evicts in insertion order: a Hashtable maps URLs to BitmapRef and a
 * queue records keys in the order added. When the map is full, add evicts the oldest key, recycles
 * its bitmap if still alive and clears the reference before inserting.
 */
package com.autonavi.localsearch.imagecache;

import android.graphics.Bitmap;

import java.util.Hashtable;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 
 * @category 软引用队列的封装
 */
public class ImageCacheQueue {
	private ConcurrentLinkedQueue<String> mKeys;
	private Hashtable<String,BitmapRef> mCache;
	private int MAX_SIZE = 20;
	public ImageCacheQueue(int maxSize) {
		MAX_SIZE = maxSize;
		mCache = new Hashtable<String,BitmapRef>();
		mKeys = new ConcurrentLinkedQueue<String>();
	}
	
	public void put(String url,BitmapRef ref) {
		add(url,ref);
	}
	
	public int size() {
		return mCache.size();
	}
	
	public void clear() {
		mCache.clear();
		mKeys.clear();
	}
	
	public void remove( String url )
	{
		mKeys.remove( url );
		mCache.remove( url );
	}
	
	public void add(String url,BitmapRef ref) {
		int ori_size = mCache.size();
		if (ori_size >= MAX_SIZE) {
			String mk = mKeys.poll();
			BitmapRef br = mCache.remove(mk);
			Bitmap b = br != null ? (Bitmap) br.get() : null;
			if (b != null) {
				b.recycle();
			}
			if (br != null) {
				br.clear();
			}
		}
			
		// Putting a URL already present replaces the map value but appends the key again, so it
		// may later be polled twice.
		mCache.put(url, ref);
		mKeys.add(url);
	}
	
	// if url does not exist in mCache, return null;
	public BitmapRef get(String url) {
		return (mCache.containsKey(url)?mCache.get(url):null);
	}

}
