package com.autonavi.localsearch;

import static com.autonavi.localsearch.TestHost.shot;
import static com.autonavi.localsearch.TestHost.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.localsearch.model.ItemDetail;
import com.autonavi.localsearch.model.QueryPoint;
import com.autonavi.search.instantsearchimp.InstantManager;
import com.autonavi.search.instantsearchimp.InstantSearchTask;
import com.autonavi.search.net.POIEntity;
import com.mapabc.mapapi.GeoPoint;
import com.mapabc.mapapi.MapView;
import com.zenvano.util.BannerUtil;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The map at my position, picking a point, results on the map, the instant layer, controls. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {
    private static final GeoPoint ME = new GeoPoint(39989283, 116301332);

    private static MapViewActivity open(Bundle extras) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MapViewActivity.class);
        if (extras != null) {
            i.putExtras(extras);
        }
        return TestHost.start(MapViewActivity.class, i);
    }

    private static MapView map(Activity a) {
        return (MapView) a.findViewById(R.id.my_location_mapview);
    }

    private static void touch(MapView m, int action, long down, Point p) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.x, p.y, 0);
        m.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void tap(MapView m, GeoPoint g) {
        Point p = m.getProjection().toPixels(g, null);
        long down = SystemClock.uptimeMillis();
        touch(m, MotionEvent.ACTION_DOWN, down, p);
        touch(m, MotionEvent.ACTION_UP, down, p);
    }

    private static void longPress(MapView m, GeoPoint g) {
        Point p = m.getProjection().toPixels(g, null);
        long down = SystemClock.uptimeMillis();
        touch(m, MotionEvent.ACTION_DOWN, down, p);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(m, MotionEvent.ACTION_UP, down, p);
    }

    private static void click(View parent, int id) {
        parent.findViewById(id).performClick();
    }

    /**
     * Turns the instant layer off as its dialog's cancel does; its poll, which runs until the map
     * screen is destroyed, then asks nothing more of the server in the tests that follow.
     */
    private static void layerOff(MapViewActivity a) {
        click(a.getWindow().getDecorView(), R.id.filter_type);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
    }

    /** The bubble a point's popup shows on the map. */
    private static View bubble(MapView m, int id) {
        View v = m.findViewById(id);
        while (v.getParent() != m) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static String startedName(Activity a) throws Exception {
        return started(a).getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    private static POIEntity poi(String name, double x, double y, int index) {
        POIEntity p = new POIEntity();
        p.name = name;
        p.X = x;
        p.Y = y;
        p.poiindex = index;
        p.srctype = "poi";
        return p;
    }

    private static GeoPoint at(POIEntity p) {
        return new GeoPoint((int) (p.Y * 1e6), (int) (p.X * 1e6));
    }

    private static int image(Activity a, int id) {
        return (Integer) ReflectionHelpers.getField(a.findViewById(id), "mResource");
    }

    @Test
    public void opensAtMyPositionWithMarkerAndAddressBubble() throws Exception {
        final LocalServer server = TestHost.device();
        LBSApp.getApp().recoverLocation();
        final MapViewActivity a = open(null);
        final MapView m = map(a);
        TestHost.waitFor("the fix", () -> LBSApp.mMapData.mRaduis == 500);
        TestHost.settle();
        assertEquals(ME, m.getMapCenter());
        shot(a, "map-me");

        tap(m, ME);
        assertEquals("我的位置\n精确到500米\n", TestHost.texts(m));
        click(m, R.id.poitext);
        Intent detail = started(a);
        assertEquals(POIDetailActivity.class.getName(), detail.getComponent().getClassName());
        POIEntity poi = (POIEntity) detail.getSerializableExtra("poi");
        assertEquals("我的位置", poi.name);
        assertEquals("北京市海淀区", poi.address);
        assertTrue(server.last("/lbsAdapter/queryPoslbs.do").text().startsWith("x=116.301332&y=39.989283"));

        click(m, R.id.details_search);
        Intent search = started(a);
        assertEquals(0, search.getIntExtra("currentTab", -1));
        assertEquals(1, search.getIntExtra("localsearch", 0));
        assertEquals("我的位置", ((QueryPoint) search.getSerializableExtra("point")).mKeyword);
        click(m, R.id.route_vi);
        Intent route = started(a);
        assertEquals(1, route.getIntExtra("currentTab", -1));
        assertEquals(39.989283, ((QueryPoint) route.getSerializableExtra("routepoint")).mLat, 1e-6);

        server.requests.clear();
        click(a.getWindow().getDecorView(), R.id.my_location);
        assertEquals("正在获取您的位置", ShadowToast.getTextOfLatestToast());
        TestHost.waitFor("locating again", () -> server.last("/aps") != null);
    }

    @Test
    public void longPressShowsTheAddressAndRoutePickReturnsThePoint() throws Exception {
        LocalServer server = TestHost.device();
        LBSApp.getApp().recoverLocation();
        final MapViewActivity a = open(null);
        final MapView m = map(a);
        GeoPoint pick = new GeoPoint(39984000, 116310000);
        longPress(m, pick);
        TestHost.waitFor("the address", () -> TestHost.texts(m).startsWith("北京市海淀区\n附近有： "));
        click(m, R.id.poitext);
        POIEntity poi = (POIEntity) started(a).getSerializableExtra("poi");
        assertEquals("北京市海淀区", poi.name);
        assertEquals(39.984, poi.Y, 1e-4);
        assertEquals(116.31, poi.X, 1e-4);
        assertTrue(poi.distance.startsWith("距我的位置约"));
        click(m, R.id.details_search);
        assertEquals("北京市海淀区", ((QueryPoint) started(a).getSerializableExtra("point")).mKeyword);
        click(m, R.id.route_vi);
        assertEquals(116.31, ((QueryPoint) started(a).getSerializableExtra("routepoint")).mLng, 1e-4);
        // outside the districts, the city alone
        GeoPoint outside = new GeoPoint(40500000, 116100000);
        m.getController().setCenter(outside);
        longPress(m, outside);
        TestHost.waitFor("the city", () -> TestHost.texts(m).startsWith("北京市\n附近有： "));
        // nothing near it: the address alone
        server.on("/lbsAdapter/queryPoslbs.do", q -> new LocalServer.Reply("{\"str\":\"北京市,延庆区,\"}"));
        longPress(m, new GeoPoint(40480000, 116080000));
        TestHost.waitFor("the address alone", () -> TestHost.texts(m).equals("北京市延庆区\n"));
        // an answer it can't read fails as a lost one does
        server.on("/lbsAdapter/queryPoslbs.do", q -> new LocalServer.Reply("{\"str\":\"北京市\"}"));
        longPress(m, new GeoPoint(40460000, 116060000));
        TestHost.waitFor("the failure", () -> "获取地址失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", TestHost.texts(m));

        // the route form's "在地图上选取" for its end point
        Bundle b = new Bundle();
        b.putString("from", "routepage");
        b.putInt("which", 2);
        MapViewActivity r = open(b);
        map(r).getController().setCenter(pick);
        longPress(map(r), pick);
        assertEquals("点击选择\n", TestHost.texts(map(r)));
        assertEquals(pick, map(r).getMapCenter()); // its bubble fits: the map stays
        click(map(r), R.id.poitext);
        assertEquals(10, shadowOf(r).getResultCode());
        Intent back = shadowOf(r).getResultIntent();
        assertEquals(2, back.getIntExtra("which", 0));
        QueryPoint p = (QueryPoint) back.getSerializableExtra("point");
        assertEquals("地图上的点", p.mKeyword);
        assertEquals(QueryPoint.QueryType.MAPSELECT, p.mType);
        assertEquals(39.984, p.mLat, 1e-4);
        assertTrue(r.isFinishing());

        // zoomed out, a point at the left edge: the map moves until the point's bubble fits
        MapView far = map(open(b));
        far.getController().setZoom(7);
        longPress(far, far.getProjection().fromPixels(10, far.getHeight() / 2));
        TestHost.settle();
        assertTrue(bubble(far, R.id.poitext).getLeft() >= 0);
    }

    @Test
    public void searchResultsAreLetteredMarkersWithNextAndPrevious() throws Exception {
        TestHost.device();
        LBSApp.getApp().recoverLocation();
        ArrayList<POIEntity> pois = new ArrayList<POIEntity>();
        pois.add(poi("海底捞火锅(中关村店)", 116.3095, 39.9836, 0));
        pois.add(poi("肯德基(中关村店)", 116.3102, 39.9843, 1));
        pois.add(poi("星巴克(中关村店)", 116.3068, 39.9854, 2));
        Bundle b = new Bundle();
        b.putString("from", "searchlistactivity");
        b.putSerializable("pois", pois);
        b.putInt("zoomlevel", 16);
        b.putIntArray("center", new int[] { 39984500, 116308500 });
        b.putInt("idx", 1);
        MapViewActivity a = open(b);
        MapView m = map(a);
        assertEquals("肯德基(中关村店)\n", TestHost.texts(m));
        assertEquals(View.VISIBLE, a.findViewById(R.id.poilist_bnt).getVisibility());
        shot(a, "map-results");

        click(a.getWindow().getDecorView(), R.id.next_result);
        assertEquals("星巴克(中关村店)\n", TestHost.texts(m));
        assertEquals(at(pois.get(2)), m.getMapCenter());
        click(a.getWindow().getDecorView(), R.id.next_result);
        assertEquals(R.drawable.next_page_disabled, image(a, R.id.next_result));
        click(a.getWindow().getDecorView(), R.id.prev_result);
        click(a.getWindow().getDecorView(), R.id.prev_result);
        click(a.getWindow().getDecorView(), R.id.prev_result);
        assertEquals("海底捞火锅(中关村店)\n", TestHost.texts(m));
        assertEquals(R.drawable.front_page_disabled, image(a, R.id.prev_result));
        assertEquals(R.drawable.next_selector, image(a, R.id.next_result));

        tap(m, m.getProjection().fromPixels(5, 5));
        assertEquals("", TestHost.texts(m));
        tap(m, at(pois.get(1)));
        assertEquals("肯德基(中关村店)\n", TestHost.texts(m));
        click(m, R.id.poitext);
        Intent detail = started(a);
        assertEquals(POIDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("肯德基(中关村店)", ((POIEntity) detail.getSerializableExtra("poi")).name);

        // a keyword list's map button opens at a zoom that shows all its places
        SearchActivity s = SearchTest.searchTab(SearchTest.fromHome());
        SearchTest.search(s, "咖啡");
        SearchResultActivity r = TestHost.next(s);
        ListView lv = (ListView) r.findViewById(R.id.search_result_lists);
        TestHost.waitFor("the result list", () -> lv.getAdapter() != null && lv.getCount() == 2);
        click(r.getWindow().getDecorView(), R.id.map_list);
        Intent toMap = started(r);
        MapViewActivity shown = TestHost.start(MapViewActivity.class, toMap);
        MapView all = map(shown);
        assertEquals(16, all.getZoomLevel());
        for (POIEntity p : (List<POIEntity>) toMap.getSerializableExtra("pois")) {
            Point px = all.getProjection().toPixels(at(p), null);
            assertTrue(p.name, px.x >= 0 && px.x < all.getWidth() && px.y >= 0 && px.y < all.getHeight());
        }
        layerOff(shown);
    }

    @Test
    public void locatedPlaceAndBusLineStopsAndTagItems() throws Exception {
        TestHost.device();
        LBSApp.getApp().recoverLocation();
        // POIDetailActivity's map button
        POIEntity place = poi("北京大学", 116.3105, 39.9929, 0);
        place.type = "0";
        Bundle b = new Bundle();
        b.putString("from", "searchpage.locate");
        b.putSerializable("poi", place);
        MapViewActivity a = open(b);
        assertEquals("北京大学\n", TestHost.texts(map(a)));
        assertEquals(at(place), map(a).getMapCenter());
        assertEquals(View.GONE, a.findViewById(R.id.next_result).getVisibility());
        click(map(a), R.id.poitext);
        assertEquals("POIDetailActivity", startedName(a));

        // BusLineDetailActivity's stations of 332路, the third one tapped
        String[] names = { "颐和园", "北京大学西门", "海淀桥", "中关村", "海淀黄庄" };
        double[] ys = { 39.999, 39.993, 39.988, 39.984, 39.9765 };
        double[] xs = { 116.275, 116.3, 116.303, 116.315, 116.3165 };
        ArrayList<POIEntity> stops = new ArrayList<POIEntity>();
        for (int i = 0; i < names.length; i++) {
            stops.add(poi(names[i], xs[i], ys[i], i));
        }
        b = new Bundle();
        b.putString("from", "buslistdetailactivity");
        b.putSerializable("pois", stops);
        b.putInt("zoomlevel", 14);
        b.putIntArray("center", new int[] { 39988000, 116300000 });
        b.putInt("idx", 2);
        MapViewActivity bus = open(b);
        assertEquals("海淀桥\n", TestHost.texts(map(bus)));
        assertEquals(at(stops.get(2)), map(bus).getMapCenter());
        shot(bus, "map-busline");
        click(bus.getWindow().getDecorView(), R.id.next_result);
        assertEquals("中关村\n", TestHost.texts(map(bus)));
        click(map(bus), R.id.poitext);
        assertEquals("中关村", ((POIEntity) started(bus).getSerializableExtra("poi")).name);

        // TagDetailActivity's items
        ArrayList<ItemDetail> items = new ArrayList<ItemDetail>();
        String[] titles = { "牛肉面真香", "火锅不错" };
        for (int i = 0; i < titles.length; i++) {
            ItemDetail item = new ItemDetail();
            item.mTitle = titles[i];
            item.X = 116.302 + i * 0.005;
            item.Y = 39.9888 - i * 0.004;
            items.add(item);
        }
        b = new Bundle();
        b.putString("from", "tagdetailactivity");
        b.putSerializable("items", items);
        b.putInt("zoomlever", 15);
        b.putIntArray("center", new int[] { 39986800, 116304500 });
        b.putString("idx", "0");
        MapViewActivity tag = open(b);
        assertEquals("牛肉面真香\n", TestHost.texts(map(tag)));
        click(tag.getWindow().getDecorView(), R.id.next_result);
        assertEquals("火锅不错\n", TestHost.texts(map(tag)));
        shot(tag, "map-items");
        click(map(tag), R.id.itemtext);
        Intent detail = started(tag);
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("火锅不错", ((ItemDetail) detail.getSerializableExtra("item")).mTitle);
    }

    @Test
    public void categoryOrAListsKeywordTurnsOnInstantDotsWhosePopupOpensTheDetail() throws Exception {
        final LocalServer server = TestHost.device();
        LBSApp.getApp().recoverLocation();
        final MapViewActivity a = open(null);
        final MapView m = map(a);
        TestHost.waitFor("the fix", () -> server.last("/aps") != null);
        click(a.getWindow().getDecorView(), R.id.filter_type);
        Dialog d = ShadowDialog.getLatestDialog();
        ExpandableListView list = (ExpandableListView) d.findViewById(R.id.elvForDialog);
        list.expandGroup(3);
        list.performItemClick(null, 4, 0); // 银行, 全部
        assertFalse(d.isShowing());

        final GeoPoint bank = new GeoPoint(39989000, 116304700); // 建设银行(海淀支行)
        TestHost.waitFor("its dot", () -> {
            tap(m, bank);
            return m.findViewById(R.id.PoiName) != null;
        });
        assertTrue(server.last("/instantpoi").text().startsWith("keywords=银行&geoobj="));
        assertEquals("建设银行(海淀支行)", ((TextView) m.findViewById(R.id.PoiName)).getText().toString());
        shot(a, "map-instant");
        click(m, R.id.LinearLayoutPopup);
        POIEntity poi = (POIEntity) started(a).getSerializableExtra("poi");
        assertEquals("B013", poi.poiid);
        assertEquals("海淀区海淀大街8号", poi.address);

        layerOff(a);
        assertEquals(View.GONE, a.findViewById(R.id.progressBar1).getVisibility());
        server.requests.clear();
        m.getController().animateTo(new GeoPoint(39980000, 116315000));
        Thread.sleep(1500);
        TestHost.settle();
        assertNull(server.last("/instantpoi"));

        // a keyword's result list: its map button turns the layer on with that keyword
        final SearchActivity s = SearchTest.searchTab(SearchTest.fromHome());
        SearchTest.search(s, "中关村");
        SearchResultActivity r = TestHost.next(s);
        click(r.getWindow().getDecorView(), R.id.map_list);
        ActivityController<MapViewActivity> shown = Robolectric.buildActivity(MapViewActivity.class, started(r)).setup();
        MapViewActivity listed = shown.get();
        final MapView k = map(listed);
        final GeoPoint metro = new GeoPoint(39984100, 116316100); // 中关村地铁站, not on the list's page
        TestHost.waitFor("its dot", () -> {
            tap(k, metro);
            return k.findViewById(R.id.PoiName) != null;
        });
        assertTrue(server.last("/instantpoi").text().startsWith("keywords=中关村&geoobj="));
        assertEquals("中关村地铁站", ((TextView) k.findViewById(R.id.PoiName)).getText().toString());
        // leaving the map ends its poll
        shown.pause().stop().destroy();
        server.requests.clear();
        k.getController().animateTo(new GeoPoint(39980000, 116315000));
        Thread.sleep(1500);
        TestHost.settle();
        assertNull(server.last("/instantpoi"));
    }

    @Test
    public void zoomStopsAtItsLimitsAndTheTopBarAndMenuOpenTheirScreens() throws Exception {
        TestHost.device();
        LBSApp.getApp().recoverLocation();
        MapViewActivity a = open(null);
        View v = a.getWindow().getDecorView();
        MapView m = map(a);
        for (int i = 0; i < 5; i++) {
            click(v, R.id.larger);
        }
        assertEquals(19, m.getZoomLevel());
        assertEquals(R.drawable.zoom_in_disable_btn, image(a, R.id.larger));
        for (int i = 0; i < 17; i++) {
            click(v, R.id.smaller);
        }
        assertEquals(3, m.getZoomLevel());
        assertEquals(R.drawable.zoom_in_btn, image(a, R.id.larger));
        assertEquals(R.drawable.zoom_out_disable_btn, image(a, R.id.smaller));

        int[] bar = { R.id.short_search_btn, R.id.p2, R.id.p3 };
        for (int i = 0; i < bar.length; i++) {
            click(v, bar[i]);
            assertEquals(i, started(a).getIntExtra("currentTab", -1));
        }
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertEquals(11, menu.size());
        for (int i = 0; i < 3; i++) {
            shadowOf(a).clickMenuItem(2 + i);
            assertEquals(i, started(a).getIntExtra("currentTab", -1));
        }
        int[] items = { 5, 6, 9, 10 };
        String[] screens = { "CollectionTabActivity", "UserCenterActivity", "CopyRightActivity", "HelperActivity" };
        for (int i = 0; i < items.length; i++) {
            shadowOf(a).clickMenuItem(items[i]);
            assertEquals(screens[i], startedName(a));
        }
        shadowOf(a).clickMenuItem(11);
        assertEquals("版本号:2.0测试版\n星河示例工作室",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        click(v, R.id.p1);
        assertEquals("HomeActivity", startedName(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void resultsSurviveAPauseAdPlacesShowAndOfflineLookupsSaySo() throws Exception {
        TestHost.device();
        LBSApp.getApp().recoverLocation();
        ArrayList<POIEntity> pois = new ArrayList<POIEntity>();
        pois.add(poi("北京大学", 116.3105, 39.9929, 0));
        pois.add(poi("海淀公园", 116.296, 39.989, 1));
        Bundle b = new Bundle();
        b.putString("from", "searchlistactivity");
        b.putSerializable("pois", pois);
        b.putInt("idx", 0);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MapViewActivity.class).putExtras(b);
        ActivityController<MapViewActivity> c = Robolectric.buildActivity(MapViewActivity.class, i).setup();
        c.pause().resume(); // e.g. the screen was locked
        click(c.get().getWindow().getDecorView(), R.id.next_result);
        assertEquals("海淀公园\n", TestHost.texts(map(c.get())));

        // an ad's places (BannerUtil, from the ad page's JavaScript) open as results on the map
        new BannerUtil(c.get()).addPOIsToMap("{\"AdPois\":{\"AdPoisList\":[{\"Name\":\"星巴克(中关村店)\","
                + "\"x\":\"116.3068\",\"y\":\"39.9854\"}]}}");
        MapViewActivity ad = TestHost.next(c.get());
        assertEquals("星巴克(中关村店)\n", TestHost.texts(map(ad)));

        // the tile tasks: the newest first page runs next, the oldest is dropped past 8, and a
        // next page waits at the bottom
        InstantManager mgr = InstantManager.getInstance();
        Object works = ReflectionHelpers.getField(ReflectionHelpers.getField(mgr, "mTaskStack"), "mWorks");
        synchronized (works) {
            for (int t = 0; t < 9; t++) {
                mgr.addTask("银行", "116300000;" + (39990000 - t * 1000) + ";116301000;39989000", 15);
            }
            mgr.addTask("银行", "116310000;39990000;116311000;39989000", 15, 100);
            @SuppressWarnings("unchecked")
            List<InstantSearchTask> stack = (List<InstantSearchTask>) works;
            assertEquals(9, stack.size());
            assertTrue(stack.get(0).mGeo.startsWith("116310000"));
            assertTrue(stack.get(1).mGeo.startsWith("116300000;39989000"));
            assertTrue(stack.get(8).mGeo.startsWith("116300000;39982000"));
        }

        ShadowConnectivityManager net = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        net.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        net.setActiveNetworkInfo(null);
        final MapView m = map(ad);
        longPress(m, new GeoPoint(39983000, 116306000));
        TestHost.waitFor("the lookup", () -> "获取地址失败，请检查网络".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("星巴克(中关村店)\n", TestHost.texts(m)); // the address bubble is gone
        click(ad.getWindow().getDecorView(), R.id.my_location);
        assertEquals("检测不到网络，将使用上次定位结果", ShadowToast.getTextOfLatestToast());
    }
}
