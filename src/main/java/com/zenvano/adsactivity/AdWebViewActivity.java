/*
 * Shows an ad's landing page full screen in an AdWebDisplay built from the intent extras that
 * AdWVClickHandler.startWebActivity sends. The layout is built in code: a progress label, a hidden
 * failure label and the web view, stacked vertically. WebView callbacks report progress,
 * completion and errors only as messages to mHandler. Only mHandler changes the three views'
 * visibility and text.
 */
package com.zenvano.adsactivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.autonavi.localsearch.BaseActivity;

public class AdWebViewActivity extends BaseActivity {

    public Context context;
    LinearLayout layout;
    private AdWebDisplay adFullWebView;
    private TextView progressTv;
    TextView nullTv;
    private final int FONT_SIZE = 20;
    private final String PROGRESS_TEXT = "\u5df2\u8f7d\u5165%1$s";
    private final String NO_NET = "\u7f51\u9875\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc";

    public String adid;
    /**
     * Set by onReceivedError. Once it is true, message 1 also hides the web view, so a load that
     * later completes does not show the failed page.
     */
    boolean isFailed;
    public String url;
    public double lat;
    public double lng;

    //地点的定义
    public String pois;

    /**
     * Message codes: 1 means the load finished, 2 means an error, and any other what is progress
     * with the percent in arg1. For example, progress 40 arrives as what 3 with arg1 40, and the
     * label shows PROGRESS_TEXT formatted with 40 followed by a percent sign.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    progressTv.setVisibility(View.GONE);
                    if (isFailed) {
                        adFullWebView.setVisibility(View.GONE);
                    }
                    break;
                case 2:
                    adFullWebView.setVisibility(View.GONE);
                    progressTv.setVisibility(View.GONE);
                    // The failure label replaces both other views; it was created GONE with the
                    // fixed NO_NET text.
                    nullTv.setVisibility(View.VISIBLE);
                    break;

                default:
                    progressTv.setText(String.format(PROGRESS_TEXT, msg.arg1) + "%");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // load the activity content and install our handlers
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Intent intent = getIntent();

        url = intent.getStringExtra("url");
        adid = intent.getStringExtra("adId");
        // Coordinates default to 0 when the extras are missing; they are only used to build the
        // loaded URL.
        lat = intent.getDoubleExtra("cenLat", 0);
        lng = intent.getDoubleExtra("cenLng", 0);
        pois = intent.getStringExtra("pois");
        initView();
    }

    private void initView() {
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(linearParams);
        progressTv = new TextView(this);
        progressTv.setTextSize(FONT_SIZE);
        progressTv.setGravity(Gravity.CENTER);
        progressTv.setLayoutParams(linearParams);
        layout.addView(progressTv);
        nullTv = new TextView(this);
        nullTv.setVisibility(View.GONE);
        nullTv.setTextSize(FONT_SIZE);
        nullTv.setGravity(Gravity.CENTER);
        nullTv.setLayoutParams(linearParams);
        nullTv.setTextColor(Color.WHITE);
        nullTv.setText(NO_NET);
        layout.addView(nullTv);
        // AdWebDisplay receives the ad id, URL and POI JSON along with this activity. The web view
        // starts visible below the progress label.
        adFullWebView = new AdWebDisplay(adid,url,pois,this);
        adFullWebView.setVisibility(View.VISIBLE);
        layout.addView(adFullWebView);
        adFullWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 only message 1 is sent, which hides the progress label; any lower value
                // updates the label text.
                if (newProgress == 100) {
                    mHandler.sendEmptyMessage(1);
                } else {
                    mHandler.obtainMessage(3, newProgress, 0).sendToTarget();
                }
            }
        });
        adFullWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                isFailed = true;
                mHandler.sendEmptyMessage(2);
            }

        });
        // Appends location and version to the click URL, expecting it to already carry a query
        // string. With lat 0.0 and lng 0.0 the request is the URL followed by
        // &lat=0.0&lng=0.0&v=1.1.
        adFullWebView.loadUrl(url + "&lat=" + lat + "&lng=" + lng + "&v=1.1");
        setContentView(layout);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the back key the web view's in-memory cache (disk files are kept), history, child
        // views and animation are cleared before the key is passed on to BaseActivity.
        if (adFullWebView != null && keyCode == KeyEvent.KEYCODE_BACK) {
            adFullWebView.clearCache(false);
            adFullWebView.clearHistory();
            adFullWebView.removeAllViews();
            adFullWebView.clearAnimation();
        }

        return super.onKeyDown(keyCode, event);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int getContentAreaLayoutId() {
        // No layout resource is returned; initView sets the content view directly from the layout
        // it builds.
        return 0;
    }

    @Override
    public void saveBundle() {

    }

    @Override
    protected void initComponent() {

    }

    @Override
    protected void initData() {

    }

}
