/*
 * Shows a banner that rotates through remote ads cached on the device, inside a RelativeLayout.
 * The constructor sizes the banner from display metrics and records the server URL. It also asks
 * AdThreadManager to fetch ads when needed. refreshAd then either restarts that fetch or picks a
 * random cached Ad, which newAdShow wraps in an AdContainer posted onto the UI thread. The
 * container reports back through WebViewLoadListenerImpl, which makes it the current ad with a
 * fade the first time and a 3D rotation afterwards. A Timer started on window focus calls
 * refreshAd every freshAdsEvery milliseconds, and the refreshingAd flag allows only one swap at a
 * time.
 */
package com.zenvano.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.zenvano.download.AdNetworkListener;
import com.zenvano.download.AdThreadManager;
import com.zenvano.webviewlistener.WebViewLoadListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * AdView is a subclass of ViewGroup that displays banner advertisements on
 * touchscreen mobile devices. It automatically gets remote ads served up from the web.
 *
 * The server url can be set with the "server" attribute in your application's layout xml file,
 * using the namespace "http://schemas.android.com/apk/res/" + your package name.
 */
public class AdView extends RelativeLayout {

    /**
     * Banner height in pixels. It is static and so shared by every AdView; each constructor
     * overwrites it in setBannerHeight, and onMeasure always forces the measured height to it.
     */
    public static int HEIGHT = 48; //48dip
    private Context ctx;
    private Timer refreshIntervalTimer;
    /**
     * Created once by the first AdView on the thread that constructs it, so every instance posts
     * its container swaps to that thread's message queue.
     */
    private static Handler uiHandler;

    private AdContainer ad;
    private boolean hideWhenNoAd;
    /**
     * True from the moment refreshAd hands over to newAdShow until the new container reports that
     * its load finished. The same-ad, null-ad and exception paths also clear it. While it is set,
     * refreshAd ignores further requests.
     */
    private boolean refreshingAd;
    private static final int ANIMATION_DURATION = 700;
    private static final float ANIMATION_Z_DEPTH_PERCENTAGE = -0.4f; //40% = 0.4f

    /**
     * Width in pixels given to each new AdContainer: the shorter screen side, or a fixed 240, 320
     * or 480 for low, medium and high density.
     */
    int defaultH;
    /**
     * Refresh period in milliseconds; 0 makes manageRefreshIntervalTimer cancel the timer instead
     * of starting it.
     */
    private int freshAdsEvery = 15000; //15 seconds
    AdContainer newAdContainer;
    AdView adView;
    private boolean isOnScreen;
    /**
     * Stays true until the first ad has faded in. While it is true, a successful network fetch
     * calls refreshAd at once, and the next finished container fades in instead of rotating.
     */
    private boolean isFirst = true;//第一次启动

    AdNetworkListenerImpl adHandler;
    AdThreadManager adManager;
    WebViewLoadListenerImpl wvlistener=new WebViewLoadListenerImpl();

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setGravity(Gravity.CENTER); //default the content to be centered
        adView = AdView.this;
        isOnScreen = false;
        this.ctx = context;

        setBannerHeight(ctx);
        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setClickable(true);
        // Because of this default, getVisibility reports GONE until some container has become the
        // current ad.
        setGoneWithoutAd(true);

        //set the server url
        if (attrs != null) {
            // The server attribute is read from the application's own resource namespace, and only
            // when the view is inflated from XML. With the one-argument constructor attrs is null
            // and AdManager keeps its current URL.
            String namespace = "http://schemas.android.com/apk/res/" + context.getPackageName(); //namespace
            String commonUrl = attrs.getAttributeValue(namespace, "server");
            if (commonUrl != null) {
                AdManager.setCommonUrl(commonUrl);
            } else
                Log.v("zenvaNo", "Please set the server url, now is test url:" + AdManager.commonUrl);
        }

        initAdView(ctx);
    }

    /**
     * Reuses the shared handler and passes this view's listener to
     * AdThreadManager.getAdThreadManager. A background fetch starts only when the manager reports
     * that new ads are needed, and its result comes back through AdNetworkListenerImpl.
     */
    private void initAdView(Context ctx) {
        if (uiHandler == null) {
            uiHandler = new Handler();
        }
        if (adHandler == null)
            adHandler = new AdNetworkListenerImpl();
        adManager = AdThreadManager.getAdThreadManager(adHandler);
        if (adManager.isRequestNewAds(ctx)) {
            adManager.start();
        }
    }

    /**
     * Stores the shorter screen side as AdManager.SCREEN_WIDTH and the longer as SCREEN_HEIGHT in
     * any orientation, then picks the banner size by density. For other densities the height is 48
     * dip rounded to pixels: density 2.0 gives (int)(96 + 0.5) = 96, and defaultH stays the
     * shorter screen side.
     */
    private void setBannerHeight(Context ctx) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        AdManager.SCREEN_WIDTH = dm.heightPixels < dm.widthPixels ? dm.heightPixels : dm.widthPixels;
        AdManager.SCREEN_HEIGHT = dm.heightPixels < dm.widthPixels ? dm.widthPixels : dm.heightPixels;
        defaultH = dm.heightPixels < dm.widthPixels ? dm.heightPixels : dm.widthPixels;
        int densityDpi = dm.densityDpi;
        if (densityDpi == DisplayMetrics.DENSITY_LOW) {
            HEIGHT = 36;
            defaultH = 240;
        } else if (densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            HEIGHT = 48;
            defaultH = 320;
        } else if (densityDpi == DisplayMetrics.DENSITY_HIGH) {//480
            HEIGHT = 72;
            defaultH = 480;
        } else {
            HEIGHT = (int) (48 * dm.density + 0.5f); //48dip
        }
    }

    /**
     * Shows a new ad. If new ads have to be requested, a request to the server is started in the background;
     * otherwise a random cached ad is displayed. There is no need to call this method except in the uncommon
     * case where the implementer wants more control over when ads are retrieved.
     * By default the ad view will get a new ad approximately once every 15 seconds.
     */
    public void refreshAd() {
        // we can't refresh ads when the view is not visible
        if (super.getVisibility() != View.VISIBLE) {
            // The check uses super.getVisibility because the overridden getVisibility reports GONE
            // while no ad is held, which would block the very first ad.
            Log.w("zenvaNo", "Cannot refreshAd() when the AdView is not visible.  Call AdView.setVisibility(View.VISIBLE) first.");
            return;
        }
        //如果网络不可达，不刷新广告。
        if (!isUsableNet()) {
            Log.v("zenvaNo", "Unhandled refresh a fresh ad,bs net unusable.");
            return;
        }

        //initiate an update to fetch a new ad
        if (refreshingAd)
            Log.d("zenvaNo", "Ignoring refreshAd() because we are already getting a fresh ad.");
        else {
            //如果需要重新获取广告,后台获取广告
            if(adManager.isRequestNewAds(ctx)){
                // When a fetch is needed nothing is shown now. AdNetworkListenerImpl calls
                // refreshAd again on success, but only while isFirst, so later fetched ads appear
                // on the next timer tick.
                Log.d("zenvaNo", "start to get new ads.");
                adManager.start();
            }else{
                if(AdUtil.ads==null||AdUtil.ads.size()<1){
                    Log.v("zenvaNo", "Unhandled refresh a fresh ad,bs cache ads is null.");
                }else{
                    // Set before newAdShow so the timer cannot start a second swap while this one
                    // is pending.
                    refreshingAd = true;
                    newAdShow();
                }
            }
        }
    }

    /**
     * Runs on the caller's thread, often the Timer thread, and only posts the view work to
     * uiHandler. If the random pick is the ad already visible, nothing is redrawn; the repeat is
     * logged to AdRequester with code 1 instead.
     */
    private void newAdShow(){
        try{
            final Ad newAd = AdUtil.getRandomAD(ctx);  //get the display ad
            if (isSameAd(newAd)) { //如果缓存中的广告和当前展示的广告是一样的就不刷新
                refreshingAd = false;
                //把重复的次数作为一项指标
                AdRequester.uploadLogs(newAd.getAdId(), ctx, "1");
            } else {
                if (newAd != null) {
                    synchronized (this) {
                        // The old web view is destroyed and all children are removed first, so the
                        // banner stays empty until the new container is shown. The new container
                        // is added GONE with size defaultH by HEIGHT, and becomes visible only
                        // when WebViewLoadListenerImpl hears that its content finished loading.
                        uiHandler.post(new Runnable() {
                            public void run() {
                                try {
                                    clearWebView();
                                    AdView.this.removeAllViews();
                                    newAdContainer = new AdContainer(newAd, ctx, adView,wvlistener);
                                    newAdContainer.setVisibility(GONE);
                                    RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(defaultH, HEIGHT);
                                    newAdContainer.setLayoutParams(rll);
                                    AdView.this.addView(newAdContainer);

                                } catch (Exception ex) {
                                }
                            }
                        });
                    }
                } else {
                    Log.v("zenvaNo", "Unhandled refresh a fresh ad,bs cache ad is null.");
                    refreshingAd = false;
                }
            }
        }catch (Exception e) {
            Log.e("zenvaNo", "Unhandled exception refresh a fresh ad.", e);
            refreshingAd = false;
        }
    }

    /**
     * True only when the current container is visible, holds an Ad, and that Ad's id equals
     * newAd's. A null newAd or no current container gives false, so newAdShow then reaches its own
     * null check.
     */
    private boolean isSameAd(Ad newAd) {
        boolean isSameAd = false;
        if (ad != null) {
            if (ad.getVisibility() == View.VISIBLE) {
                if (ad.getAd() != null) {
                    if (newAd != null) {
                        isSameAd = ad.getAd().getAdId().equals(newAd.getAdId());
                    }
                }
            }
        }
        return isSameAd;
    }

    /**
     * Shuts down the WebView the current container holds under id 99009 before removeAllViews
     * drops the container, so its loading stops and its memory is released.
     */
    private void clearWebView() {
        if (ad != null) {
            WebView wv = (WebView) ad.findViewById(99009);
            if (wv != null) {
                wv.clearHistory();
                wv.stopLoading();
                wv.clearView();
                wv.freeMemory();
                wv.destroy();
            }
        }
    }


    /**
     * Starts/stops the ad-refreshing timer based on the "start" parameter.
     */
    public void manageRefreshIntervalTimer(boolean start) {
        // Repeated calls are harmless: a second start keeps the existing timer, and a stop without
        // a timer does nothing. The first refresh fires one full period after the start, 15000 ms
        // by default, and then every 15000 ms on the Timer's own thread.
        synchronized (this) {
            // start the timer if requested and only if the refresh period is set.
            if (start && freshAdsEvery > 0) {
                // if there is no ad refresh timer, start one.
                if (refreshIntervalTimer == null) {
                    refreshIntervalTimer = new Timer();
                    refreshIntervalTimer.schedule(new TimerTask() {
                                                      public void run() {
                                                          refreshAd();
                                                      }
                                                  }, freshAdsEvery,
                            freshAdsEvery);
                }
            }
            // cancel the refresh timer if this is requested, or if refreshing is disabled
            // via freshAdsEvery == 0.
            else if (!start || freshAdsEvery == 0) {
                if (refreshIntervalTimer != null) {
                    // A cancelled Timer cannot be scheduled again, so the field is cleared and the
                    // next start builds a new one.
                    refreshIntervalTimer.cancel();
                    refreshIntervalTimer = null;
                }

            }
        }
    }


    /**
     * Gaining window focus starts the timer and losing it cancels it, so no refreshes run while
     * another window is in front.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        //If the app just got focus turn on auto-refresh
        manageRefreshIntervalTimer(hasWindowFocus);
    }

    /**
     * If goneWithoutAd is set to true, then the visibility of the AdView will be set to GONE if there is no ad ready
     * and VISIBLE only when there is.
     *
     * @param goneWithoutAd true if you don't want the AdView taking up space in the layout when there is no add to show, false otherwise (default is true).
     */
    public void setGoneWithoutAd(boolean goneWithoutAd) {
        this.hideWhenNoAd = goneWithoutAd;
    }

    /**
     * @return true if the no-ad-gone option is set
     */
    public boolean isGoneWithoutAd() {
        return this.hideWhenNoAd;
    }

    //
    // we "capture" the setVisibility calls so we can fiddle with the visibility of the children as well.
    //
    @Override
    public void setVisibility(int visibility) {
        // Acts only on a real change, so repeated calls with the same value neither start a
        // refresh nor drop the ad.
        int originalVisiblity = super.getVisibility();

        if (originalVisiblity != visibility) {
            synchronized (this) {
                int children = getChildCount();
                for (int i = 0; i < children; i++) {
                    View child = getChildAt(i);
                    child.setVisibility(visibility);// set all children to the same state
                }

                // The view's own state is set before refreshAd runs, since refreshAd reads
                // super.getVisibility and returns early unless it is already VISIBLE.
                super.setVisibility(visibility);// set the state of this view

                // If we're being set visible, refresh the ad.
                if (visibility == View.VISIBLE) {
                    refreshAd();
                } else {
                    // when we are set to hidden state, remove the ad that
                    // we're displaying so that when we set ourselves to visible again
                    // the user sees no ad and thus the next call to refreshAd() shows "something"
                    removeView(ad);
                    // With ad null, hasAd is false, so the overridden getVisibility reports GONE
                    // while hideWhenNoAd is set.
                    ad = null;
                    invalidate();
                }
            }
        }
    }

    /**
     * When the hide-without-ad setting is true and there is no ad, the view reports GONE;
     * otherwise its actual visibility.
     *
     * @return the visibility status
     */
    @Override
    public int getVisibility() {
        return (hideWhenNoAd && !hasAd()) ? GONE : super.getVisibility();
    }

    /**
     * If there is a new ad to return this method returns true.
     *
     * @return true if there is an ad to display, false otherwise.
     */
    public boolean hasAd() {
        return ad != null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width comes from the normal RelativeLayout measurement; height is always the static
        // HEIGHT, whatever the parent offers.
        int width = getMeasuredWidth();
        setMeasuredDimension(width, HEIGHT);
    }

    // we keep track of the window onscreen/offscreen state so we only animate when displayed
    @Override
    protected void onAttachedToWindow() {
        isOnScreen = true;
        super.onAttachedToWindow();
    }

    protected void onDetachedFromWindow() {
        isOnScreen = false;
        super.onDetachedFromWindow();
    }

    /**
     * Makes newAd current at once, even when off screen. The animation runs on the whole AdView,
     * not just the container, lasts 233 ms and keeps its final state.
     */
    private void applyFadeIn(AdContainer newAd) {
        ad = newAd;
        if (isOnScreen) {// only animate if we are displayed
            // simple alpha animation
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(233);
            animation.startNow();
            animation.setFillAfter(true);
            animation.setInterpolator(new AccelerateInterpolator());
            startAnimation(animation);
        }
    }

    /**
     * The container stays GONE until SwapViews runs from the view's message queue, so the swap
     * happens after the current load callback returns.
     */
    private void applyRotation(AdContainer newAd) {
        newAd.setVisibility(View.GONE);

        // Post a new task to the message queue so the swapping of views
        // can take place after the current transformation has finished
        post(new SwapViews(newAd));
    }

    /**
     * Removes the current container, shows the new one and rotates the banner in. The field ad
     * keeps pointing at the previous container until the rotation ends.
     */
    private final class SwapViews implements Runnable {
        private AdContainer oldAd;
        private AdContainer newAd;

        public SwapViews(AdContainer newAd) {
            this.newAd = newAd;
        }

        public void run() {
            oldAd = ad;

            if (oldAd != null) {// hide and remove the old ad
                oldAd.setVisibility(View.GONE);
                removeView(oldAd);
                oldAd = null;
            }

            // show the new ad and rotate it in
            newAd.setVisibility(View.VISIBLE);

            final float centerX = getWidth() / 2.0f;
            final float centerY = getHeight() / 2.0f;
            // The rotation goes from 90 to 0 degrees around the banner's centre, with a depth of
            // 40% of its width: a 480 px wide banner gives depthZ = -192. It lasts 1200 ms and
            // slows towards the end.
            final float depthZ = -0.4f * getWidth();//仿3D效果
            final Rotate3dAnimation rotation = new Rotate3dAnimation(90, 0, centerX, centerY, depthZ, false);
            rotation.setDuration(1200);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());
            rotation.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation a) {
                }

                public void onAnimationEnd(Animation a){
                    // Only here does the new container become current, so isSameAd and hasAd still
                    // see the old one during the rotation.
                    ad = newAd;
                    newAd = null;
                }

                public void onAnimationRepeat(Animation a) {
                }
            });
            startAnimation(rotation);
        }
    }

    /**
     * Receives fetch results from AdThreadManager. On success, refreshAd is called only before the
     * first ad is shown; later results are picked up by the next timer refresh. A failure is only
     * logged.
     */
    class AdNetworkListenerImpl implements AdNetworkListener {
        public void getAdsSuccesshandler() {
            Log.v("zenvaNo", "Get new ads back from servers.");
            if (isFirst)
                refreshAd();
        }

        public void getAdsFailedhandler() {
            Log.v("zenvaNo", "Get null ads back from servers.");
        }
    }


    /**
     * 判断能否使用网络
     *
     * @return true if an active network is available
     */
    private boolean isUsableNet() {
        // With no active network, or one reported unavailable, this returns false and refreshAd
        // skips the refresh.
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info == null ? false : info.isAvailable());
    }
    
    /**
     * Receives the load result of the container built in newAdShow, which must have run first
     * because this reads newAdContainer. A false value changes nothing and leaves refreshingAd
     * set.
     */
    class WebViewLoadListenerImpl implements WebViewLoadListener{
        
        public void setHadDone(boolean hadDone){
            if(hadDone){
                // Uses the real view state: when the AdView is hidden, the new container takes the
                // same hidden state and becomes the current ad with no animation.
                int visibility=AdView.super.getVisibility();
                newAdContainer.setVisibility(visibility);
                //被隐藏的不做更效显示
                if(visibility==View.VISIBLE){
                    if(isFirst){//第一次用淡入效果，之后用旋转效果
                        applyFadeIn(newAdContainer);
                        isFirst = false;
                    }else{
                        applyRotation(newAdContainer);
                    }
                }else{
                    ad =newAdContainer;
                }
                refreshingAd=false;
            }
        }
    }
}
