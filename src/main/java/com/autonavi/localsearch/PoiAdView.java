/*
 * Shows an ad page, whose address arrives in the "webUrl" extra, in a JavaScript-enabled WebView.
 * The back key steps through the page history before leaving the screen.
 */
package com.autonavi.localsearch;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PoiAdView extends BaseActivity {

	private WebView poiInfoWv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press is handled here, so holding back does not keep stepping back. With
		// no history, back is handled by the activity as usual.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0
				&& poiInfoWv.canGoBack()) {
			poiInfoWv.goBackOrForward(-1);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected int getContentAreaLayoutId() {
		return R.layout.ad_page;
	}

	@Override
	protected void initComponent() {
		
		poiInfoWv = (WebView) findViewById(R.id.adwebview);
		poiInfoWv.setHorizontalScrollbarOverlay(false);
		poiInfoWv.getSettings().setJavaScriptEnabled(true);
		poiInfoWv.setVerticalScrollBarEnabled(false);
		poiInfoWv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		poiInfoWv.loadUrl(this.getIntent().getStringExtra("webUrl"));
	}

	@Override
	protected void initData() {
		
	}
	
	@Override
	public void saveBundle() {
	}
	
}
