/*
 * Contract for a bitmap store that saves and looks up images by string id.
 */
package com.autonavi.localsearch.imagecache;

import android.graphics.Bitmap;

public interface ImageCache {

	void put( String id, Bitmap mBitmap );

	Bitmap get( String id );

}
