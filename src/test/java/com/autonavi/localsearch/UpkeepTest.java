/*
 * Tests the app's upkeep features against the local server. These cover banner ads (fetch, show,
 * rotate, click handling and click logging), the version check with its download and installer
 * start, and the crash log with its upload. Each test calls TestHost.device(), opens home through
 * home(), then drives the app by menu items, the ad bridge's JavaScript methods or dialog buttons.
 * It waits with TestHost.waitFor for background work to reach the server or the screen. StatusBar
 * keeps the notifications posted, and UpkeepEndpoints holds the switches and lists shared with the
 * server.
 */
package com.autonavi.localsearch;

import static com.autonavi.localsearch.TestHost.find;
import static com.autonavi.localsearch.TestHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.autonavi.localsearch.map.Constant;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.search.net.POIEntity;
import com.mapabc.mapapi.GeoPoint;
import com.zenvano.ads.AdContainer;
import com.zenvano.ads.AdManager;
import com.zenvano.ads.AdView;
import com.zenvano.adsactivity.AdWVClickHandler;
import com.zenvano.adsactivity.AdWebDisplay;
import com.zenvano.adsactivity.AdWebViewActivity;

import localserver.LocalServer;
import localserver.UpkeepEndpoints;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

/** Banner ads, the update check, the error log. */
@RunWith(AppRunner.class)
@Config(shadows = UpkeepTest.StatusBar.class)
public class UpkeepTest {

    /** The status bar: keeps every notification posted, as the user saw it go by. */
    @Implements(NotificationManager.class)
    public static class StatusBar extends ShadowNotificationManager {
        /**
         * Static and never cleared here, so it holds notifications from every test run in this
         * JVM.
         */
        static final List<Notification> shown = new ArrayList<Notification>();

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification n) {
            // Recorded before delegating and kept even after a cancel, unlike the shadow's count
            // of active notifications.
            shown.add(n);
            super.notify(tag, id, n);
        }
    }

    /**
     * The app's folder on storage; the no-storage test briefly replaces it with a plain file.
     */
    private static final File LBSA = new File("/sdcard/lbsa");

    /** Home, as the start screen opens it once it has located the device; storage at /sdcard. */
    private static HomeActivity home() throws Exception {
        // /sdcard must exist on the host file system for folders under it to be made; mkdir does
        // nothing if it already exists.
        new File("/sdcard").mkdir();
        // Launches the start screen and waits until it starts its next screen; StartTest.home then
        // supplies the home activity.
        TestHost.started(TestHost.launch());
        return StartTest.home();
    }

    /** Waits for the banner's newest ad and plays its page having loaded. */
    private static AdContainer loaded(final AdView banner, final AdContainer old) throws Exception {
        // Waits for a child at index 0 that is not old. Passing null accepts the first ad; passing
        // the shown ad waits for the rotation.
        TestHost.waitFor("an ad", () -> banner.getChildCount() > 0 && banner.getChildAt(0) != old);
        AdContainer ad = (AdContainer) banner.getChildAt(0);
        // The WebView inside the container, found by its fixed id.
        WebView wv = (WebView) ad.findViewById(99009);
        // Robolectric never finishes a page load, so onPageFinished is called by hand, and the
        // code run on load takes effect after idle.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, "http://ads.example");
        idle();
        return ad;
    }

    private static AdWVClickHandler js(WebView wv) {
        // The bridge object the ad page's script calls, found by the name the app registered it
        // under.
        return (AdWVClickHandler) shadowOf(wv).getJavascriptInterface("zenvano");
    }

    @Test
    public void bannerFetchesAdsShowsTheFirstAndRotates() throws Exception {
        LocalServer server = TestHost.device();
        HomeActivity home = home();
        AdView banner = find(home.getWindow().getDecorView(), AdView.class);
        // The banner stays hidden until an ad has loaded.
        assertEquals(View.GONE, banner.getVisibility());
        AdContainer first = loaded(banner, null);
        // The request body has four characters before its JSON, which substring(4) skips.
        JSONObject sent = new JSONObject(server.last("/adapi/getAds").text().substring(4))
                .getJSONObject("msg");
        // Latitude in degrees is the E6 value divided by 1E6; for example, 39904200 gives 39.9042.
        assertEquals(LBSApp.mMapData.mMyLocation.getLatitudeE6() / 1E6, sent.getDouble("Lat"), 1e-9);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.VISIBLE, first.getVisibility());
        String html = shadowOf((WebView) first.findViewById(99009)).getLastLoadDataWithBaseURL().data;
        // The HTML must call poisToMap on the bridge and embed its image inline as a base64 PNG.
        assertTrue(html, html.contains("zenvano.poisToMap()") && html.contains("data:image/png;base64,"));

        // the 15 s refresh, run now: the same ad again is only logged, another one turns in
        for (int i = 0; i < 30 && banner.getChildAt(0) == first; i++) {
            // refreshAd runs the timed refresh at once. It is tried up to 30 times because the
            // server may return the same ad, which leaves the screen unchanged.
            banner.refreshAd();
            idle();
        }
        AdContainer next = loaded(banner, first);
        // The old container is replaced, not stacked.
        assertEquals(1, banner.getChildCount());
        assertEquals(View.VISIBLE, next.getVisibility());
        assertNotEquals(first.getAd().getAdId(), next.getAd().getAdId());
    }

    @Test
    public void adClicksOpenTheLandingPageTheMapAndTheDialerAndAreLogged() throws Exception {
        TestHost.device();
        HomeActivity home = home();
        AdContainer ad = loaded(find(home.getWindow().getDecorView(), AdView.class), null);
        AdWVClickHandler banner = js((WebView) ad.findViewById(99009));

        // Calls the bridge directly, as the page's script would.
        banner.startWebActivity();
        idle();
        // next follows the started AdWebViewActivity and starts it with that intent.
        AdWebViewActivity page = TestHost.next(home);
        AdWebDisplay web = find(page.getWindow().getDecorView(), AdWebDisplay.class);
        GeoPoint me = LBSApp.mMapData.mMyLocation;
        // The click URL gets the location in degrees and v=1.1 appended by plain concatenation, so
        // the click URL must already carry a query.
        assertEquals(ad.getAd().getClickUrl() + "&lat=" + me.getLatitudeE6() / 1E6 + "&lng="
                + me.getLongitudeE6() / 1E6 + "&v=1.1", shadowOf(web).getLastLoadedUrl());
        // Progress is shown as text with a percent sign. A later, lower value (2 after 40)
        // replaces it, and the page stays visible.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        idle();
        assertTrue(TestHost.texts(page.getWindow().getDecorView()).contains("40%"));
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 2);
        idle();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(TestHost.texts(page.getWindow().getDecorView()).contains("2%"));

        js(web).poisToMap();
        idle();
        // Read from the ad page: Robolectric keeps one list of started activities, and this start
        // is the newest.
        Intent map = shadowOf(page).getNextStartedActivity();
        assertEquals(MapViewActivity.class.getName(), map.getComponent().getClassName());
        // The first POI in the ad's own JSON is what the map must receive, under "pois", marked as
        // coming from the search list.
        JSONObject poi = new JSONObject(ad.getAd().getPoisJson()).getJSONObject("AdPois")
                .getJSONArray("AdPoisList").getJSONObject(0);
        assertEquals("searchlistactivity", map.getStringExtra("from"));
        assertEquals(poi.getString("Name"),
                ((List<POIEntity>) map.getSerializableExtra("pois")).get(0).getName());
        js(web).dialogToTel(poi.getString("Phone"));
        idle();
        Intent dial = shadowOf(page).getNextStartedActivity();
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + poi.getString("Phone"), dial.getDataString());

        // clicks are logged a second later, kept until a minute has passed and more than 3 are held
        banner.startWebActivity();
        // Together with the earlier clicks, four are held in the prefs once the delay has passed;
        // the first two recorded are types 2 and 3.
        banner.poisToMap();
        // idleFor moves the main looper's clock two seconds, past the one-second logging delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SharedPreferences logs = home.getSharedPreferences(AdManager.PREFS_NAME, 0);
        JSONArray held = new JSONArray(logs.getString("adlogs", "[]"));
        assertEquals(4, held.length());
        assertEquals("2", held.getJSONObject(0).getString("type"));
        assertEquals("3", held.getJSONObject(1).getString("type"));
        // Backdating the last send by 61 s lets the next click pass the one-minute rule, so the
        // held logs are sent.
        logs.edit().putLong("lasttime", System.currentTimeMillis() - 61000).commit();
        banner.poisToMap();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The send runs off the main thread, so the server's list is polled rather than read at
        // once.
        TestHost.waitFor("the ad logs", () -> UpkeepEndpoints.sAdLogs.size() == 4);
        assertEquals(ad.getAd().getAdId(),
                new JSONObject(UpkeepEndpoints.sAdLogs.get(0)).getString("adid"));
        // Logs that were sent are removed from the prefs.
        assertTrue(!logs.contains("adlogs"));
    }

    /** Presses 升级 once the app's check at its start has answered. */
    private static void upgrade(HomeActivity home, final boolean hasNew) throws Exception {
        // The check keeps its answer in the prefs file named by Constant.Global.MYLOCATION.
        final SharedPreferences p = home.getSharedPreferences(Constant.Global.MYLOCATION, 0);
        // Waits until a version is stored and hasnewpackage equals hasNew; the default of !hasNew
        // stops a missing flag from matching.
        TestHost.waitFor("the check", () -> p.contains("newversion") && p.getBoolean("hasnewpackage", !hasNew) == hasNew);
        // Menu item 8 is the upgrade entry.
        shadowOf(home).clickMenuItem(8);
        idle();
    }

    @Test
    public void upgradeOffersTheNewVersionDownloadsItAndStartsTheInstaller() throws Exception {
        LocalServer server = TestHost.device();
        final HomeActivity home = home();
        upgrade(home, true);
        // Pressing upgrade checks again, so the server sees two requests in all.
        TestHost.waitFor("the checks at start and on the press", () -> server.count("/lbsa/checkversion") == 2);
        // The app sends its own version name as a form field.
        assertEquals("1.1.5", server.last("/lbsa/checkversion").form().get("version"));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("有新版本，是否更新", shadowOf(offer).getMessage().toString());

        // a failed download says so; the next offer accepted downloads it
        UpkeepEndpoints.packageGone = true;
        // With the package gone on the server, accepting fails with a toast and posts no
        // notification.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("the failure", () -> "升级失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        UpkeepEndpoints.packageGone = false;
        assertEquals(0, StatusBar.shown.size());
        // A fresh offer is needed, because the first dialog has already been answered.
        shadowOf(home).clickMenuItem(8);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The installer intent for the downloaded file, started once the download ends.
        Intent install = TestHost.started(home);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file:///sdcard/lbsa/LBSA.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The served package is a zip whose first entry holds the version name and code.
        ZipInputStream apk = new ZipInputStream(new FileInputStream("/sdcard/lbsa/LBSA.apk"));
        assertEquals("version", apk.getNextEntry().getName());
        assertEquals("1.1.6,116", new String(apk.readAllBytes(), "UTF-8"));

        Notification n = StatusBar.shown.get(StatusBar.shown.size() - 1);
        // The last notification's RemoteViews are inflated into a FrameLayout so its views can be
        // read.
        View v = n.contentView.apply(home, new FrameLayout(home));
        assertEquals("高德本地-1.1.6", ((TextView) v.findViewById(R.id.title)).getText().toString());
        assertEquals("100%", ((TextView) v.findViewById(R.id.progress_text)).getText().toString());
        assertEquals(100, ((ProgressBar) v.findViewById(R.id.progress_bar)).getProgress());
        // Once the download is done nothing is left active, though StatusBar still holds the
        // notification.
        assertEquals(0, shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE))
                .size());
    }

    @Test
    public void upgradeSaysNoNewVersionWhenTheAppIsCurrent() throws Exception {
        TestHost.device();
        Context app = RuntimeEnvironment.getApplication();
        final SharedPreferences p = app.getSharedPreferences(Constant.Global.MYLOCATION, 0);
        // Waits until the start-up check has reported a newer version, so the answer checked below
        // comes from the recheck.
        TestHost.waitFor("the check at start", () -> p.getBoolean("hasnewpackage", false));
        // the app as the server's newest version, at its start
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .versionName = "1.1.6";
        // The check runs again after the version name changes, so the stored flag becomes false
        // before home opens.
        LBSApp.getApp().checkVersion();
        upgrade(home(), false);
        // The toast shown when the check finds nothing newer.
        assertEquals("未检测到新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void crashIsLoggedAndTheLogSent() throws Exception {
        LocalServer server = TestHost.device();
        HomeActivity home = home();
        // An exception left uncaught on a plain thread; the log checked below must record it with
        // the thread's name.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker gave up");
        }, "worker");
        worker.start();
        // join makes sure the thread has ended before the log is sent.
        worker.join();

        // Menu item 12 sends the log.
        shadowOf(home).clickMenuItem(12);
        TestHost.waitFor("the upload", () -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        List<Map.Entry<String, byte[]>> files = server.last("/log/upload").files();
        // Exactly one file, named by its path on the device and gzip-compressed.
        assertEquals(1, files.size());
        String name = files.get(0).getKey();
        assertTrue(name, name.startsWith("/sdcard/lbsa/LBSA-") && name.endsWith(".log"));
        String log = new String(new GZIPInputStream(new ByteArrayInputStream(files.get(0).getValue())).readAllBytes(),
                "UTF-8");
        assertTrue(log, log.contains("uncaught exception in thread worker")
                && log.contains("java.lang.IllegalStateException: worker gave up"));
        // Test framework lines must not appear in the log.
        assertTrue(log, !log.contains("LifecycleMonitor"));
        // Log files that were sent are deleted from the folder.
        assertEquals(0, LBSA.listFiles((d, f) -> f.endsWith(".log")).length);
    }

    @Test
    public void logSendSaysNoLogFileWithoutStorage() throws Exception {
        TestHost.device();
        HomeActivity home = home();
        // a device without its storage card: /sdcard/lbsa cannot be made
        File kept = new File("/sdcard/lbsa-kept" + ProcessHandle.current().pid());
        // The folder is made if absent so it can be moved aside; the pid in the new name keeps
        // parallel JVMs apart.
        LBSA.mkdir();
        // A plain file at the folder's path makes creating the folder fail, as on a device without
        // storage.
        assertTrue(LBSA.renameTo(kept) && LBSA.createNewFile());
        try {
            shadowOf(home).clickMenuItem(12);
        } finally {
            // Restored in finally, so later tests find the real folder even if the click throws.
            LBSA.delete();
            kept.renameTo(LBSA);
        }
        // Polled because the attempt runs in the background.
        TestHost.waitFor("the notice",
                () -> "未找到日志文件，请检查存储卡".equals(ShadowToast.getTextOfLatestToast()));
    }
}
