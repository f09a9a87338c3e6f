/*
 * Reports 0 as its content layout id and leaves the data, component and state hooks empty.
 */
package com.autonavi.localsearch;

/**
 * 图片裁剪activity
 */
public class CropImageActivity extends BaseActivity {

	@Override
	protected int getContentAreaLayoutId() {
		return 0;
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void initComponent() {
		
	}

	@Override
	public void saveBundle() {
		
	}
}
