/*
 * A WebView for an ad's landing page that exposes the same JavaScript bridge as the ad view
 * itself, but built with a null AdView.
 */
package com.zenvano.adsactivity;

import android.content.Context;
import android.webkit.WebView;

/**
 * The landing page's WebView: JavaScript on, the page reaching AdWVClickHandler as "zenvano".
 * The activity sets the progress and error clients and loads the url with the location added.
 */
public class AdWebDisplay extends WebView {

    public AdWebDisplay(String adId, String url, String pois, Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new AdWVClickHandler(context, null, adId, url, pois), "zenvano");
    }
}
