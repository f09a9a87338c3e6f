/*
 * Receives the URL of an image that has become available so a view can reload it.
 */
package com.autonavi.localsearch.imagecache;

/**
 *  
 * @category 图片加载回调
 *
 */
public interface ImageLoaderCallback {
	
	public void refresh( String url );
}
