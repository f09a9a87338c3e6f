/*
 * Holds an image URL with its original size and a size scaled to the screen width.
 */
package com.autonavi.localsearch.model;

import com.autonavi.localsearch.map.LBSApp;

public class ImageInfo {
	public String mImageUrl;
	public int mType;
	//mImageUrl所指图片的原始宽高
	public int mWidth;
	public int mHeight;
	//mImageUrl所指图片经过等比缩放后的宽高
	public int mScaleWidth;
	public int mScaleHeight;
	public void fitWidth(){
		// For a 720-pixel screen, a 1440×900 image gets 0.5×900 = 450.
		mScaleHeight =  Math.round(((float)LBSApp.getApp().mScreenWidth/mWidth)*mHeight);
		mScaleWidth =  LBSApp.getApp().mScreenWidth;
	}
}
