/*
 * Plain holder for one ad's data (id, HTML markup, a POI JSON string, click URL, action id and
 * level) plus the Context and WebView it is shown with. Each field has a getter and setter with no
 * checks, so values stay null or zero until set.
 */
package com.zenvano.ads;

import android.content.Context;
import android.webkit.WebView;

import java.io.Serializable;

public class Ad implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Context and WebView are kept by reference alongside the ad's data, and the setters store
	 * whatever is passed.
	 */
	private Context  context;
	private WebView webView;
	
	private String adId;
	private String htmlText;
	private String poisJson;
	private String clickUrl;
	
	private int actionId;
	private int level;
	
	public WebView getWebView() {
		return webView;
	}
	public void setWebView(WebView webView) {
		this.webView = webView;
	}
	public Context getContext() {
		return context;
	}
	public void setContext(Context context) {
		this.context = context;
	}
	public String getAdId() {
		return adId;
	}
	public void setAdId(String adId) {
		this.adId = adId;
	}
	public String getHtmlText() {
		return htmlText;
	}
	public void setHtmlText(String htmlText) {
		this.htmlText = htmlText;
	}
	public String getPoisJson() {
		return poisJson;
	}
	public void setPoisJson(String poisJson) {
		this.poisJson = poisJson;
	}
	public int getActionId() {
		return actionId;
	}
	public void setActionId(int actionId) {
		this.actionId = actionId;
	}
	public String getClickUrl() {
		return clickUrl;
	}
	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
}
