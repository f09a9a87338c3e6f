package com.autonavi.localsearch;

/**
 * 版权声明
 */
public class CopyRightActivity extends BaseActivity {

	@Override
	protected int getContentAreaLayoutId() {
		// Static page: no data, components or saved state.
		return R.layout.copyright;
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
