package com.autonavi.localsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.localsearch.model.QueryPoint;
import com.autonavi.search.net.POIEntity;
import com.mapabc.mapapi.GeoPoint;
import com.mapabc.mapapi.MapView;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** J13-J17: the map at my position, picking a point, results on the map, the instant layer, controls. */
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

    private static Intent started(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(a.getClass().getSimpleName() + " started nothing", i);
        return i;
    }

    private static String startedName(Activity a) {
        return started(a).getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    /** Writes what the activity shows to target/<name>.png, to check the drawing by eye. */
    private static void shot(Activity a, String name) throws Exception {
        View root = a.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        new File("target").mkdirs();
        FileOutputStream out = new FileOutputStream("target/" + name + ".png");
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void j13OpensAtMyPositionWithMarkerAndAddressBubble() throws Exception {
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
        TestHost.waitFor("the detail", () -> shadowOf(a).peekNextStartedActivity() != null);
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
    public void j14LongPressShowsTheAddressAndRoutePickReturnsThePoint() throws Exception {
        TestHost.device();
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

        // the route form's "在地图上选取" for its end point
        Bundle b = new Bundle();
        b.putString("from", "routepage");
        b.putInt("which", 2);
        MapViewActivity r = open(b);
        longPress(map(r), pick);
        assertEquals("点击选择\n", TestHost.texts(map(r)));
        click(map(r), R.id.poitext);
        assertEquals(10, shadowOf(r).getResultCode());
        Intent back = shadowOf(r).getResultIntent();
        assertEquals(2, back.getIntExtra("which", 0));
        QueryPoint p = (QueryPoint) back.getSerializableExtra("point");
        assertEquals("地图上的点", p.mKeyword);
        assertEquals(QueryPoint.QueryType.MAPSELECT, p.mType);
        assertEquals(39.984, p.mLat, 1e-4);
        assertTrue(r.isFinishing());
    }
}
