/*
 * Callback that receives the new current item index when a gallery changes.
 */
package com.autonavi.localsearch.widget;

public interface OnGalleryChangeListener {
	public void onGalleryChange(int currentItem);
}
