/*
 * Exposes banner and landing-page actions to a WebView's JavaScript, holding the ad id, click URL
 * and POI JSON given at construction. Every method posts its work to a Handler created on the
 * constructing thread, so UI and activity calls run there, not on the calling thread. Tracked
 * actions also post a delayed AdRequester.uploadLogs call with an action code, run after
 * AdManager.delayTime.
 */
package com.zenvano.adsactivity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.autonavi.localsearch.BaseActivity;
import com.zenvano.ads.AdManager;
import com.zenvano.ads.AdRequester;
import com.zenvano.ads.AdView;
import com.zenvano.util.BannerUtil;
import com.zenvano.util.Tools;

import java.net.URLDecoder;

/**
 * 提供一个java的方法类供js调用
 */
public class AdWVClickHandler {
    private Context context;
    private String adId;
    private String clickUrl;
    private String poisJson;//地点的定义
    private AdView adview;
    private Handler handler;

    public AdWVClickHandler(Context context,AdView adview,String adId, String clickUrl, String poisJson) {
        this.context=context;
        this.adview=adview;
        this.adId = adId;
        this.clickUrl = clickUrl;
        this.poisJson = poisJson;

        // The field is always null here, so each instance gets a new Handler bound to the
        // constructing thread's Looper; building it on a thread without a Looper throws.
        if (handler == null) {
            handler = new Handler();
        }
    }

    public void startWebActivity() {
        handler.post(new Runnable() {
            public void run() {
                try {
                    // The extras keys must match those read in AdWebViewActivity.onCreate. Without
                    // a known location both coordinates are sent as 0, the same default the
                    // activity uses.
                    Location latlng = AdManager.getLocation();
                    Intent intent = new Intent(context, AdWebViewActivity.class);
                    intent.putExtra("adId", adId);
                    intent.putExtra("url", clickUrl);
                    intent.putExtra("pois", poisJson);
                    intent.putExtra("cenLat", latlng != null ? latlng.getLatitude() : 0);
                    intent.putExtra("cenLng", latlng != null ? latlng.getLongitude() : 0);
                    context.startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // The click is logged with code 2 after the delay, whether or not the activity started.
        handler.postDelayed(new Runnable(){public void run(){AdRequester.uploadLogs(adId,context,"2");}}, AdManager.delayTime);
    }

    public void poisToMap() {
        handler.post(new Runnable() {
            public void run() {
                BannerUtil bu = new BannerUtil(context);
                bu.addPOIsToMap(poisJson);
            }
        });
        handler.postDelayed(new Runnable(){public void run(){AdRequester.uploadLogs(adId,context,"3");}}, AdManager.delayTime);
    }

    /**
     * Same map action as poisToMap(); only the log code differs, taken from the caller instead of
     * the fixed 3.
     */
    public void poisToMap(final String lp) {
        handler.post(new Runnable() {
            public void run() {
                BannerUtil bu = new BannerUtil(context);
                bu.addPOIsToMap(poisJson);
            }
        });
        handler.postDelayed(new Runnable(){public void run(){AdRequester.uploadLogs(adId,context,lp);}}, AdManager.delayTime);
    }

    public void closeBanner() {
        handler.post(new Runnable() {
            public void run() {
                try {
                    // setVisibility(GONE) also removes the current ad from the AdView. Stopping
                    // the timer prevents refreshes until the window regains focus.
                    adview.setVisibility(View.GONE);
                    adview.manageRefreshIntervalTimer(false);
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    //关闭落地页,退回到上一个activity
    public void closeLangingpage(){
        handler.post(new Runnable() {
            public void run() {
                // Acts only when this handler was built for the landing page, closing it as the
                // back key would; in a banner context it does nothing.
                if (context instanceof AdWebViewActivity) {
                    BaseActivity base=(BaseActivity)context;
                    base.onBackPressed();
                }
            }
        });
    }

    //用原生的短信app去发送短信
    public void sendToSMS(final String phone, final String content) {
        handler.post(new Runnable() {
            public void run() {
                try {
                    // An empty phone number does nothing. The content is URL-decoded with the
                    // one-argument URLDecoder.decode, which uses the platform default charset, and
                    // passed to the SMS app as the message body.
                    if (!Tools.isEmpty(phone)) {
                        Uri smsToUri = Uri.parse("smsto:" + phone);
                        String smsBody = URLDecoder.decode(content);
                        Intent mIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
                        mIntent.putExtra("sms_body", smsBody);
                        context.startActivity(mIntent);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public void dialogToTel(final String phone) {
        handler.post(new Runnable(){
            public void run(){
                try {
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // places the call.
                    if (!Tools.isEmpty(phone)) {
                        Uri uri = Uri.parse("tel:" + phone);
                        Intent intent = new Intent(Intent.ACTION_DIAL,uri);
                        context.startActivity(intent);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

    }
}
