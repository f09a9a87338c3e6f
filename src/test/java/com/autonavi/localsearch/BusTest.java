/*
 * Robolectric tests that drive the bus tab of the search screen end to end against the local
 * server. They cover searching lines and stations, opening line and station details, bookmarking
 * both in the database, and the map, route and nearby intents the detail screens start. They also
 * cover how a bad network answer is handled. Most tests start from TestHost.device(), whose
 * returned server lets assertions inspect the last request sent to a path.
 */
package com.autonavi.localsearch;

import static com.autonavi.localsearch.TestHost.rows;
import static com.autonavi.localsearch.TestHost.started;
import static com.autonavi.localsearch.TestHost.tap;
import static com.autonavi.localsearch.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.localsearch.model.BusLine;
import com.autonavi.localsearch.model.DbHelper;
import com.autonavi.localsearch.model.QueryPoint;
import com.autonavi.search.net.POIEntity;
import com.sun.net.httpserver.HttpServer;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.List;

/** Bus search, bus line detail, bus station detail. */
@RunWith(AppRunner.class)
public class BusTest {

    /** The bus tab of the search screen, as the app opens it. */
    static BusActivity busTab() throws Exception {
        // currentTab 2 selects the bus tab; the activity under test is the tab's child, not
        // SearchTabActivity itself.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), SearchTabActivity.class);
        i.putExtra("currentTab", 2);
        i.putExtra("localsearch", true);
        return TestHost.tabChild(TestHost.start(SearchTabActivity.class, i));
    }

    /** Types a keyword, taps search and waits for the list to show something. */
    private static ListView search(BusActivity bus, String kw) throws Exception {
        ((TextView) bus.findViewById(R.id.input_station_or_bus)).setText(kw);
        bus.findViewById(R.id.search_line).performClick();
        return results(bus);
    }

    /** The result list, once a search has put something in it and its loading dialog is gone. */
    static ListView results(BusActivity bus) throws Exception {
        final ListView lv = (ListView) bus.findViewById(R.id.bus_result_list);
        // Requiring a dialog that has been shown and then closed, not just rows, keeps a test from
        // acting while a search is still loading; the non-null check rules out the moment before
        // any dialog appears.
        TestHost.waitFor("the bus results", () -> lv.getAdapter() != null
                && lv.getAdapter().getCount() > 0 && ShadowDialog.getLatestDialog() != null
                && !ShadowDialog.getLatestDialog().isShowing());
        return lv;
    }

    @Test
    public void searchListsLinesOrStationsAndTypingBringsBackPastSearches() throws Exception {
        LocalServer server = TestHost.device();
        BusActivity bus = busTab();

        // With an empty field, search only toasts, and the null last() proves no request went out.
        bus.findViewById(R.id.search_line).performClick();
        assertEquals(bus.getString(R.string.bus_line_search_keyword_null_toast_msg),
                ShadowToast.getTextOfLatestToast());
        assertNull(server.last("/lbsAdapter/queryBusLinelbs.do"));

        ListView lv = search(bus, "332");
        // Only the start is compared: the encoded keyword, then the geoobj key.
        assertTrue(server.last("/lbsAdapter/queryBusLinelbs.do").text().startsWith("keywords=332&geoobj="));
        // A line row reads index, name, then its distance in parentheses.
        assertEquals("[1 332路 (约6.9公里)]", rows(lv).toString());
        lv = search(bus, "海淀");
        // A keyword that matches stations lists stations instead, with their lines in the
        // parentheses.
        assertEquals("[1 海淀桥 (332路), 2 海淀黄庄 (332路;地铁4号线), 3 海淀桥北 (运通105)]", rows(lv).toString());

        final AutoCompleteTextView input = (AutoCompleteTextView) bus.findViewById(R.id.input_station_or_bus);
        // One typed character offers the past search 海淀 at once; the server's suggestions then
        // arrive and the list grows to four, with the past search still first.
        input.setText("海");
        assertEquals("海淀", input.getAdapter().getItem(0));
        TestHost.waitFor("suggestions", () -> input.getAdapter().getCount() == 4);
        assertEquals("海淀", input.getAdapter().getItem(0));
        assertEquals("海淀桥", input.getAdapter().getItem(1));
        // substring(0, 15) covers exactly the input field and the geoobj key.
        assertEquals("input=海&geoobj=", server.last("/lbsAdapter/showBuslbs.do").text().substring(0, 15));
    }

    @Test
    public void lineShowsTimesLengthStopsAndBookmarksAndMapsThem() throws Exception {
        TestHost.device();
        BusActivity bus = busTab();
        tap(search(bus, "332"), 0);
        BusLineDetailActivity line = TestHost.next(bus);

        assertEquals("332路", text(line, R.id.line_name_tv));
        assertEquals("05:30", text(line, R.id.line_start_time_value_tv));
        assertEquals("23:00", text(line, R.id.line_end_time_value_tv));
        assertEquals("约6.9公里", text(line, R.id.line_mast_value_tv));
        // Lets the stop list fill before it is counted.
        TestHost.settle();
        ListView stops = (ListView) line.findViewById(R.id.listview_lv);
        assertEquals(7, stops.getCount());
        // Stops are numbered from 1, so index 3 is the fourth stop.
        assertEquals("4. 中关村", rows(stops).get(3));

        // The same icon toggles: on an unsaved line it stores the line, and on the saved line
        // reopened below it deletes it.
        line.findViewById(R.id.collection_iv).performClick();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        BusLine saved = DbHelper.getInstance().getAllBusLine().get(0);
        assertEquals("332路", saved.mName);
        assertTrue(saved.mLines.contains("颐和园"));

        // Tapping a stop maps the whole line with that stop chosen: idx is the row, and pois holds
        // all seven stops.
        tap(stops, 3);
        Intent map = started(line);
        assertEquals(MapViewActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("buslistdetailactivity", map.getStringExtra("from"));
        assertEquals(3, map.getIntExtra("idx", -1));
        assertEquals(7, ((List<?>) map.getSerializableExtra("pois")).size());
        assertTrue(map.getIntExtra("zoomlevel", -1) > 0);
        // The map icon opens the same map starting at the first stop.
        line.findViewById(R.id.map_iv).performClick();
        assertEquals(0, started(line).getIntExtra("idx", -1));

        // the favourites list opens the saved line as CollectionTabActivity.openBusLine does
        Intent fav = new Intent(line, BusLineDetailActivity.class).putExtra("buslinename", saved.mName)
                .putExtra("starttime", saved.mStartTime).putExtra("endtime", saved.mEndTime)
                .putExtra("length", saved.mLen).putExtra("stations", saved.mLines).putExtra("range", saved.mRange);
        // Reopened only from the saved record's extras, the line must still list the same seven
        // stops.
        BusLineDetailActivity again = TestHost.start(BusLineDetailActivity.class, fav);
        TestHost.settle();
        assertEquals(7, ((ListView) again.findViewById(R.id.listview_lv)).getCount());
        again.findViewById(R.id.collection_iv).performClick();
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(DbHelper.getInstance().getAllBusLine().isEmpty());
    }

    @Test
    public void stationListsItsLinesOpensOneByIdAndMapsRoutesSearchesNearAndBookmarks() throws Exception {
        LocalServer server = TestHost.device();
        BusActivity bus = busTab();
        // The first row of this search is the station, so the tap opens its detail screen.
        tap(search(bus, "中关村"), 0);
        BusStationActivity st = TestHost.next(bus);

        assertEquals("中关村", text(st, R.id.line_name_tv));
        ListView lines = (ListView) st.findViewById(R.id.listview_lv);
        assertEquals("[1. 332路, 2. 地铁4号线]", rows(lines).toString());

        // Each of the station's buttons starts an intent: the map button locates the station as a
        // POI, the route button opens tab 1 with it as routepoint, and the nearby button opens tab
        // 0 around it.
        st.findViewById(R.id.p_map_btn).performClick();
        Intent map = started(st);
        assertEquals(MapViewActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("searchpage.locate", map.getStringExtra("from"));
        assertEquals("中关村", ((POIEntity) map.getSerializableExtra("poi")).getName());

        st.findViewById(R.id.p_line_btn).performClick();
        Intent route = started(st);
        assertEquals(SearchTabActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(1, route.getIntExtra("currentTab", -1));
        QueryPoint to = (QueryPoint) route.getSerializableExtra("routepoint");
        assertEquals("中关村", to.mKeyword);
        // The 1e-9 tolerance makes the coordinate comparisons effectively exact.
        assertEquals(39.984, to.mLat, 1e-9);
        assertEquals(116.315, to.mLng, 1e-9);

        st.findViewById(R.id.p_nearby_btn).performClick();
        Intent near = started(st);
        assertEquals(0, near.getIntExtra("currentTab", -1));
        assertEquals(1, near.getIntExtra("localsearch", -1));
        assertEquals("中关村", ((QueryPoint) near.getSerializableExtra("point")).mKeyword);

        CheckBox mark = (CheckBox) st.findViewById(R.id.p_collection_btn);
        mark.performClick();
        assertTrue(mark.isChecked());
        POIEntity fav = DbHelper.getInstance().QueryAllPOIFavorite().get(0);
        assertEquals("中关村", fav.getName());
        // The favourite keeps the station's line ids joined by ';', matching its two rows.
        assertEquals("L332;L4", fav.ids);

        tap(lines, 1);
        BusLineDetailActivity line = TestHost.next(st);
        // A line opened from a station is fetched by its id, so the test waits for the stops
        // before reading the detail.
        TestHost.waitFor("the line's stops", () -> ((ListView) line.findViewById(R.id.listview_lv)).getCount() > 0);
        // substring(0, 12) is exactly the keywords field holding the id L4.
        assertEquals("keywords=L4&", server.last("/lbsAdapter/queryBusByBusLineIdlbs.do").text().substring(0, 12));
        assertEquals("地铁4号线", text(line, R.id.line_name_tv));
        assertEquals("05:00", text(line, R.id.line_start_time_value_tv));
        assertEquals("约4.8公里", text(line, R.id.line_mast_value_tv));
        assertEquals(6, ((ListView) line.findViewById(R.id.listview_lv)).getCount());
    }

    @Test
    public void stationFromASearchRowOnTheMapIsFetchedByItsId() throws Exception {
        // Unlike the other tests, this one starts from the home screen's search tab with a
        // location.
        LocalServer server = SearchTest.located();
        SearchActivity s = SearchTest.searchTab(SearchTest.fromHome());
        SearchTest.search(s, "魏公村");
        SearchResultActivity r = TestHost.next(s);
        final ListView found = (ListView) r.findViewById(R.id.search_result_lists);
        TestHost.waitFor("the station row", () -> found.getAdapter() != null && found.getCount() == 1);
        // the row opens the station as queryBusByIdlbs gives it, with its lines
        tap(found, 0);
        assertEquals("332路;地铁4号线", started(r).getStringExtra("bustotal"));
        // The lookup sends the station name as the keywords form field.
        assertEquals("魏公村", server.last("/lbsAdapter/queryBusByIdlbs.do").form().get("keywords"));

        // on the map, the row's bubble opens the station, which fetches its lines by its id
        r.findViewById(R.id.map_list).performClick();
        MapViewActivity map = TestHost.next(r);
        map.findViewById(R.id.poitext).performClick();
        BusStationActivity st = TestHost.next(map);
        final ListView lines = (ListView) st.findViewById(R.id.listview_lv);
        TestHost.waitFor("the station's lines", () -> lines.getAdapter() != null);
        // The recorded host is compared as well as the rows, so which server address the bubble's
        // lookup reached is part of the test.
        assertEquals("203.0.113.7", server.last("/lbsAdapter/queryBusByIdlbs.do").host);
        assertEquals("[1. 332路, 2. 地铁4号线]", rows(lines).toString());
    }

    @Test
    public void failedSearchesSaySoAndCloseTheLoadingDialog() throws Exception {
        TestHost.device();
        BusActivity bus = busTab();
        ListView lv = search(bus, "332");
        // a gateway that answers every request with its own page (slip 2), then goes away (slip 3)
        HttpServer gw = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system pick a free port; every path gets HTTP 200 with an HTML page, so
        // the app sees a success status but not the data it expects.
        gw.createContext("/", ex -> {
            byte[] b = "<html>login</html>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        gw.start();
        // Sends the app's requests to the gateway; AppRunner points the property back at the local
        // server before the next test.
        System.setProperty("http.proxyPort", String.valueOf(gw.getAddress().getPort()));
        try {
            // Two keywords give two failures with the same expected outcome: an answer that is not
            // bus data, then no answer.
            for (String kw : new String[] { "105", "4号线" }) {
                ((TextView) bus.findViewById(R.id.input_station_or_bus)).setText(kw);
                // Clearing toasts first means the wait below can end only on a toast from this
                // search.
                ShadowToast.reset();
                bus.findViewById(R.id.search_line).performClick();
                TestHost.waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
                assertEquals("获取数据失败，请检查网络后重试", ShadowToast.getTextOfLatestToast());
                // After each failure the loading dialog must be closed, and the earlier 332 result
                // must stay in the list.
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                assertEquals("[1 332路 (约6.9公里)]", rows(lv).toString());
                gw.stop(0); // next time nothing answers at all
            }
        } finally {
            // Covers an assertion failing in the first pass, before the loop's own stop runs.
            gw.stop(0);
        }
    }
}
