/*
 * Builds an ad's view. A full-size WebView with no scrollbars is handed back to the Ad and given a
 * JavaScript bridge built from the ad's id, click URL and POI JSON. It is then loaded with the
 * ad's HTML against the current ad server base, so relative links resolve there.
 */
package com.zenvano.ads;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.zenvano.adsactivity.AdWVClickHandler;
import com.zenvano.webviewlistener.WebViewLoadListener;

/**
 * Holds one ad's WebView (id 99009) with the ad's HTML. The page's JavaScript reaches the
 * AdWVClickHandler as "zenvano"; the listener is told once the page has loaded.
 */
public class AdContainer extends RelativeLayout {

    private Ad ad;
    /**
     * onPageFinished can fire more than once for one WebView, so this flag lets the listener hear
     * only the first.
     */
    private boolean loaded;

    public AdContainer(Ad ad, Context context, AdView adView, final WebViewLoadListener listener) {
        super(context);
        this.ad = ad;
        WebView wv = new WebView(context);
        wv.setId(99009);
        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.addJavascriptInterface(new AdWVClickHandler(context, adView, ad.getAdId(),
                ad.getClickUrl(), ad.getPoisJson()), "zenvano");
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!loaded) {
                    loaded = true;
                    listener.setHadDone(true);
                }
            }
        });
        ad.setWebView(wv);
        addView(wv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Loading comes last, after the client and bridge are in place, so the first finished page
        // is caught.
        wv.loadDataWithBaseURL(AdManager.commonUrl, ad.getHtmlText(), "text/html", "utf-8", null);
    }

    public Ad getAd() {
        return ad;
    }
}
