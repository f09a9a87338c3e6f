package com.autonavi.localsearch;

import static com.autonavi.localsearch.TestHost.rows;
import static com.autonavi.localsearch.TestHost.started;
import static com.autonavi.localsearch.TestHost.tap;
import static com.autonavi.localsearch.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.localsearch.model.DbHelper;
import com.autonavi.localsearch.model.QueryPoint;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The route form, route results and detail. */
@RunWith(AppRunner.class)
public class RouteTest {
    private static final String ROUTE = "/lbsAdapter/queryRoutelbs.do";

    /** The line tab as the home screen's route button opens it, the last location read at start. */
    private static LineActivity lineTab(Intent extras) throws Exception {
        LBSApp.getApp().recoverLocation();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchTabActivity.class)
                .putExtra("currentTab", 1).putExtra("localsearch", true).putExtras(extras);
        LineActivity line = TestHost.tabChild(TestHost.start(SearchTabActivity.class, i));
        focus(line, R.id.input_start);
        return line;
    }

    /** A field takes the focus (the form's first one does when it shows; Robolectric keeps it apart). */
    private static void focus(LineActivity line, int id) {
        view(line, id).requestFocus();
        shadowOf(line).setCurrentFocus(view(line, id));
    }

    private static TextView view(Activity a, int id) {
        return (TextView) a.findViewById(id);
    }

    private static void type(LineActivity line, int id, String text) {
        focus(line, id);
        view(line, id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view(line, id).setText(text);
    }

    private static void plan(LineActivity line) {
        line.findViewById(R.id.plan_line).performClick();
    }

    /**
     * Opens the results screen for the intent sent, as Android does: the current tab's list is
     * there before the routes arrive. Returns that list once they have.
     */
    private static LineBusResultActivity results(Intent sent) throws Exception {
        assertEquals(LineResultTabActivity.class.getName(), sent.getComponent().getClassName());
        ActivityController<LineResultTabActivity> c =
                Robolectric.buildActivity(LineResultTabActivity.class, sent).create();
        LineBusResultActivity list = TestHost.tabChild(c.get());
        c.start().postCreate(null).resume().visible();
        calculated();
        return list;
    }

    private static void calculated() throws Exception {
        TestHost.waitFor("the routes", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static String tabs(Activity list) {
        TabWidget w = ((LineResultTabActivity) list.getParent()).getTabWidget();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < w.getTabCount(); i++) {
            sb.append(TestHost.texts(w.getChildTabViewAt(i)).trim()).append(' ');
        }
        return sb.toString().trim();
    }

    private static int icon(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void typedPlacesAreLookedUpWithAChooserWhereSeveralMatchAndSavedToHistory() throws Exception {
        LocalServer server = TestHost.device();
        LineActivity line = lineTab(new Intent());

        plan(line);
        assertEquals("起点不能为空", ShadowToast.getTextOfLatestToast());
        type(line, R.id.input_start, "北京");
        AutoCompleteTextView input = (AutoCompleteTextView) view(line, R.id.input_start);
        TestHost.waitFor("suggestions", () -> input.getAdapter().getCount() == 2);
        assertEquals("citycode=010&input=北京&geoobj=", server.last("/lbsAdapter/promptlbs.do").text().substring(0, 29));
        assertEquals("北京动物园", input.getAdapter().getItem(1));
        type(line, R.id.input_start, "北京大学");
        plan(line);
        assertEquals("终点不能为空", ShadowToast.getTextOfLatestToast());
        type(line, R.id.input_end, "北京大学");
        plan(line);
        assertEquals("起终点相同,请重新输入", ShadowToast.getTextOfLatestToast());
        assertNull(server.last(ROUTE));

        type(line, R.id.input_start, "北京大学");
        type(line, R.id.input_end, "大学");
        plan(line);
        TestHost.waitFor("the chooser", () -> ShadowDialog.getLatestDialog().findViewById(R.id.map_layer_list) != null);
        assertTrue(server.last(ROUTE).text().startsWith("from=北京大学&to=大学&geoobj="));
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertEquals("请选择终点位置", shadowOf(chooser).getTitle());
        ListView lv = (ListView) chooser.findViewById(R.id.map_layer_list);
        List<String> names = rows(lv);
        assertEquals(2, names.size());
        assertTrue(names.get(0), names.get(0).startsWith("北京大学 约"));
        assertTrue(names.get(1), names.get(1).startsWith("中国人民大学 约"));
        tap(lv, 1);

        Intent results = started(line);
        QueryPoint from = (QueryPoint) results.getSerializableExtra("startpoint");
        QueryPoint to = (QueryPoint) results.getSerializableExtra("endpoint");
        assertEquals("北京大学", from.mKeyword);
        assertEquals(39.9929, from.mLat, 1e-9);
        assertEquals(116.3105, from.mLng, 1e-9);
        assertEquals(39.9698, to.mLat, 1e-9);
        assertEquals(116.3175, to.mLng, 1e-9);
        assertEquals(1, results.getIntExtra("modetype", -1));
        List<String> history = DbHelper.getInstance().findRecords("大学");
        assertTrue(history.toString(), history.contains("北京大学") && history.contains("中国人民大学"));
    }

    @Test
    public void myLocationAndAPointPickedOnTheMapAreSwappedAndPlannedForDrivingAtOnce() throws Exception {
        LocalServer server = TestHost.device();
        LineActivity line = lineTab(new Intent());

        line.findViewById(R.id.start_pao_btn).performClick();
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("设置起点", shadowOf(pick).getTitle());
        shadowOf(pick).clickOnItem(0);
        assertEquals("我的位置", text(line, R.id.input_start));

        line.findViewById(R.id.end_pao_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult map = shadowOf(line).getNextStartedActivityForResult();
        assertEquals(MapViewActivity.class.getName(), map.intent.getComponent().getClassName());
        assertEquals(10, map.requestCode);
        assertEquals("routepage", map.intent.getStringExtra("from"));
        assertEquals(2, map.intent.getIntExtra("which", -1));
        // the map's answer to a tap on the picked point's bubble
        QueryPoint p = point("地图上的点", 39.9841, 116.3161);
        p.mType = QueryPoint.QueryType.MAPSELECT;
        shadowOf(line).callOnActivityResult(10, 10, new Intent(line, SearchTabActivity.class)
                .putExtra("point", p).putExtra("which", 2).putExtra("currentTab", 1));
        assertEquals("地图上的点", text(line, R.id.input_end));

        line.findViewById(R.id.toggle_start_end_btn).performClick();
        assertEquals("地图上的点", text(line, R.id.input_start));
        assertEquals("我的位置", text(line, R.id.input_end));
        assertTrue(line.findViewById(R.id.public_transmit).isSelected());
        line.findViewById(R.id.self_drive).performClick();
        assertTrue(line.findViewById(R.id.self_drive).isSelected());
        assertFalse(line.findViewById(R.id.public_transmit).isSelected());
        plan(line);

        Intent results = started(line);
        assertNull(server.last(ROUTE));
        assertEquals(0, results.getIntExtra("modetype", -1));
        QueryPoint from = (QueryPoint) results.getSerializableExtra("startpoint");
        QueryPoint to = (QueryPoint) results.getSerializableExtra("endpoint");
        assertEquals(39.9841, from.mLat, 1e-9);
        assertEquals(116.3161, from.mLng, 1e-9);
        assertEquals(39.989283, to.mLat, 1e-9);
        assertEquals(116.301332, to.mLng, 1e-9);
    }

    private static QueryPoint point(String name, double lat, double lng) {
        QueryPoint p = new QueryPoint();
        p.mKeyword = name;
        p.mLat = lat;
        p.mLng = lng;
        p.mType = QueryPoint.QueryType.PARAM;
        return p;
    }

    @Test
    public void pointsHandedInByOtherScreensFillTheFormAndPlanWithoutALookup() throws Exception {
        LocalServer server = TestHost.device();
        // as a place's route button hands it in (BusStationActivity, POIDetailActivity)
        LineActivity line = lineTab(new Intent().putExtra("routepoint", point("中关村", 39.984, 116.315)));
        assertEquals("我的位置", text(line, R.id.input_start));
        assertEquals("中关村", text(line, R.id.input_end));
        shadowOf(line).setCurrentFocus(null); // planned at once, with no field touched
        plan(line);
        Intent results = started(line);
        assertEquals(39.989283, ((QueryPoint) results.getSerializableExtra("startpoint")).mLat, 1e-9);
        assertEquals(116.315, ((QueryPoint) results.getSerializableExtra("endpoint")).mLng, 1e-9);

        // as RoutePointsHandler hands in both places that a search for a route has settled
        line = lineTab(new Intent().putExtra("routedirectly", true)
                .putExtra("startpoint", point("北京大学", 39.9929, 116.3105))
                .putExtra("endpoint", point("中国人民大学", 39.9698, 116.3175)));
        assertEquals("北京大学", text(line, R.id.input_start));
        assertEquals("中国人民大学", text(line, R.id.input_end));
        plan(line);
        results = started(line);
        assertNull(server.last(ROUTE));
        assertEquals(39.9698, ((QueryPoint) results.getSerializableExtra("endpoint")).mLat, 1e-9);
        assertTrue(DbHelper.getInstance().findRecords("大学").contains("中国人民大学"));
    }

    /** The form with two typed places that each match one place, planned by bus. */
    private static Intent busPlan(String from, String to) throws Exception {
        LineActivity line = lineTab(new Intent());
        type(line, R.id.input_start, from);
        type(line, R.id.input_end, to);
        plan(line);
        return started(line);
    }

    @Test
    public void busPlansPerModeTabOpenToTheirStepsWithAnAdAndShowOnTheMap() throws Exception {
        LocalServer server = TestHost.device();
        LineBusResultActivity list = results(busPlan("北京大学", "人民大学"));
        LineResultTabActivity tabs = (LineResultTabActivity) list.getParent();

        assertEquals("北京大学", text(tabs, R.id.line_result_start_tv));
        assertEquals("人民大学", text(tabs, R.id.line_result_end_tv));
        assertEquals(R.drawable.line_search_bus, icon(tabs, R.id.line_mode_logo_img));
        assertEquals("较快捷 少换乘 少步行 不坐地铁", tabs(list));
        ListView lv = (ListView) list.findViewById(R.id.listview_lv);
        assertEquals("[方案1 地铁4号线：北京大学东门→人民大学 3.7公里，步行956米, "
                + "方案2 332路：海淀桥→人民大学 4.0公里，步行1.0公里]", rows(lv).toString());

        tabs.getTabWidget().getChildTabViewAt(3).performClick();
        LineBusResultActivity noSubway = TestHost.tabChild(tabs);
        calculated();
        ListView lv3 = (ListView) noSubway.findViewById(R.id.listview_lv);
        assertEquals(1, lv3.getCount());
        assertTrue(rows(lv3).get(0).startsWith("方案1 332路"));

        tap(lv3, 0);
        Intent detailIntent = started(noSubway);
        assertEquals(1, detailIntent.getIntExtra("mode", -1));
        LinesDetailActivity detail = TestHost.start(LinesDetailActivity.class, detailIntent);
        assertEquals("北京大学", text(detail, R.id.line_from_tv));
        assertEquals("人民大学", text(detail, R.id.line_to_tv));
        assertEquals("4.0公里，步行1.0公里", text(detail, R.id.line_distance_tv));
        ListView steps = (ListView) detail.findViewById(R.id.line_details_listview_lv);
        List<String> s = rows(steps);
        assertEquals(5, s.size());
        assertEquals("从 北京大学出发", s.get(0));
        assertTrue(s.get(1), s.get(1).matches("步行\\d+米,到达海淀桥站"));
        assertEquals("乘332路(颐和园-魏公村),坐3站,到达人民大学", s.get(2));
        assertTrue(s.get(3), s.get(3).matches("步行\\d+米,到达终点"));
        assertEquals("到达 人民大学", s.get(4));

        TextView ad = view(detail, R.id.ad_tv);
        TestHost.waitFor("the ad", () -> ad.getVisibility() == View.VISIBLE);
        assertTrue(server.last("/adapi/getAdPoiListByLocation").text().endsWith("&location_radius_list=39.9698,116.3175,3&keyword="));
        assertEquals("中国人民大学  地址:海淀区中关村大街59号", ad.getText().toString());
        ad.performClick();
        Intent page = shadowOf(detail).getNextStartedActivity();
        assertEquals(PoiAdView.class.getName(), page.getComponent().getClassName());
        assertEquals("http://203.0.113.10/lbsAdapter/poiInfolbs.do?authority=lbs&poiid=B010", page.getStringExtra("webUrl"));

        detail.findViewById(R.id.line_nav_bnt).performClick();
        assertEquals("该功能将在下版实现", ShadowToast.getTextOfLatestToast());
        detail.findViewById(R.id.line_map_bnt).performClick();
        Intent onMap = shadowOf(detail).getNextStartedActivity();
        assertEquals(MapViewActivity.class.getName(), onMap.getComponent().getClassName());
        assertEquals("routedetailactivity", onMap.getStringExtra("from"));
        assertEquals(0, onMap.getIntExtra("idx", -1));
        assertEquals(0, onMap.getIntExtra("which", -1));
        tap(steps, 2);
        assertEquals(2, shadowOf(detail).getNextStartedActivity().getIntExtra("idx", -1));
    }

    @Test
    public void drivingResultsAndTheFormComeBackAsTheyWereAndNoRouteSaysSo() throws Exception {
        TestHost.device();
        LineActivity line = lineTab(new Intent());
        type(line, R.id.input_start, "北京大学");
        type(line, R.id.input_end, "人民大学");
        line.findViewById(R.id.self_drive).performClick();
        plan(line);
        LineBusResultActivity list = results(started(line));
        assertEquals("推荐 最短距离 不走高速 省钱", tabs(list));
        assertEquals(R.drawable.line_search_car, icon(list.getParent(), R.id.line_mode_logo_img));
        ListView lv = (ListView) list.findViewById(R.id.listview_lv);
        assertEquals("[方案1 东西向道路→南北向道路 3.1公里]", rows(lv).toString());

        tap(lv, 0);
        LinesDetailActivity detail = TestHost.start(LinesDetailActivity.class, started(list));
        List<String> s = rows((ListView) detail.findViewById(R.id.line_details_listview_lv));
        assertEquals("[从 北京大学出发, 向东出发进入东西向道路行驶596米, 右转进入南北向道路行驶2.5公里, 到达 人民大学]",
                s.toString());
        // back from the detail: the results come back from the app's stack as they were
        detail.onBackPressed();
        LineBusResultActivity again = results(started(detail));
        assertEquals("推荐 最短距离 不走高速 省钱", tabs(again));
        assertEquals("[方案1 东西向道路→南北向道路 3.1公里]", rows((ListView) again.findViewById(R.id.listview_lv)).toString());
        // and back again: the form as it was left
        again.onBackPressed();
        LineActivity form = TestHost.tabChild(TestHost.start(SearchTabActivity.class, started(again)));
        assertEquals("北京大学", text(form, R.id.input_start));
        assertEquals("人民大学", text(form, R.id.input_end));
        assertTrue(form.findViewById(R.id.self_drive).isSelected());

        // an end that matches no place: the form says so and plans no route
        LineActivity unmatched = lineTab(new Intent());
        type(unmatched, R.id.input_start, "北京大学");
        type(unmatched, R.id.input_end, "火星");
        plan(unmatched);
        TestHost.waitFor("the answer", () -> "未找到匹配的终点".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(unmatched).getNextStartedActivity());
    }
}
