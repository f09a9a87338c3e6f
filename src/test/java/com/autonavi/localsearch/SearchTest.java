/*
 * Exercises the search side of the app under Robolectric against a local server. It covers keyword
 * and category searches from SearchActivity, paged result lists, the distance list whose spinners
 * re-query, answers that are not a list (a correction, a located place, a route), POI detail, and
 * ad lines. located() starts the device and launches the app so it holds a location, then clears
 * the server's request log so later checks see only the test's own requests. Each screen's started
 * intent is opened through TestHost.next or started, and asynchronous loads are awaited with
 * waitFor on a visible condition; online() switches connectivity through the shadow
 * ConnectivityManager.
 */
package com.autonavi.localsearch;

import static com.autonavi.localsearch.TestHost.idle;
import static com.autonavi.localsearch.TestHost.started;
import static com.autonavi.localsearch.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.autonavi.localsearch.map.Constant;
import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.localsearch.model.DbHelper;
import com.autonavi.localsearch.model.ItemDetail;
import com.autonavi.localsearch.model.QueryPoint;
import com.autonavi.search.net.POIEntity;
import com.autonavi.search.net.ParseEntity;
import com.mapabc.mapapi.GeoPoint;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** Keyword, category and nearby search, the answers other than a list, POI detail, ads. */
@RunWith(AppRunner.class)
public class SearchTest {

    /** The app started and located (by the cell the local server knows), as the screens expect. */
    static LocalServer located() throws Exception {
        // The launch must finish and its started intent be consumed before the log is cleared, or
        // the launch's own requests would remain in server.requests.
        LocalServer server = TestHost.device();
        TestHost.started(TestHost.launch());
        server.requests.clear();
        return server;
    }

    /** The search tab as the home screen opens it, and its search child. */
    static SearchActivity searchTab(Intent home) throws Exception {
        SearchTabActivity tab = TestHost.start(SearchTabActivity.class, home);
        SearchActivity s = TestHost.tabChild(tab);
        // Android gives a new window's first focusable view the focus (targetSdk 16); Robolectric's
        // activity reports no focus of its own
        shadowOf(s).setCurrentFocus(s.findViewById(R.id.searchKeyword));
        return s;
    }

    /**
     * Tab 0 is the search screen, opened with the same extras the home screen sends.
     */
    static Intent fromHome() {
        return new Intent(RuntimeEnvironment.getApplication(), SearchTabActivity.class)
                .putExtra("currentTab", 0).putExtra("localsearch", true);
    }

    /**
     * The keyword is set directly, with no typing, then the search button is clicked.
     */
    static void search(SearchActivity s, String keyword) {
        ((AutoCompleteTextView) s.findViewById(R.id.searchKeyword)).setText(keyword);
        s.findViewById(R.id.start_search).performClick();
    }

    /**
     * Holds the active network info saved when going offline, so that going online can put back
     * the same network.
     */
    private static NetworkInfo sWifi;

    private static void online(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // online(true) restores only what an earlier online(false) saved, so the calls must come
        // in that order.
        sWifi = on ? sWifi : cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(on ? sWifi : null);
    }

    /** The dialog with a list of choices that the screen shows next. */
    private static ShadowAlertDialog choices() throws Exception {
        // ProgressDialog is an AlertDialog too, so the search's own progress dialog is skipped and
        // only a showing list dialog counts.
        TestHost.waitFor("a choice", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static String row(ListView lv, int i) {
        // Builds a fresh row view for position i and joins its texts, e.g.
        // "A\n中关村软件园咖啡馆\n海淀区海淀路65号\n约31米\n".
        return TestHost.texts(lv.getAdapter().getView(i, null, lv));
    }

    @Test
    public void keywordSearchPagesThroughResultsAndSuggestsWhileTyping() throws Exception {
        final LocalServer server = located();
        final SearchActivity s = searchTab(fromHome());
        assertEquals("将在[我的位置]附近搜索", text(s.getParent(), R.id.search_tab_text));

        search(s, "");
        idle();
        // An empty keyword sends no request: it starts one animation on the field and shows an
        // alert asking for a keyword.
        assertEquals(1, shadowOf((View) s.findViewById(R.id.searchKeyword)).getAnimations().size());
        assertEquals("请输入关键字", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        search(s, "中关村");
        TestHost.waitFor("the result list", () -> shadowOf(s).peekNextStartedActivity() != null);
        // Everything from "&authority" on is cut away before comparing. The geoobj box is the
        // location 116.301332, 39.989283 widened by 0.0005 each way: 116.300832 to 116.301832, and
        // 39.989783 to 39.988783.
        assertEquals("keywords=中关村&geoobj=116.300832;39.989783;116.301832;39.988783&page=0",
                server.last("/lbsAdapter/querylbs.do").text().replaceAll("&authority.*", ""));
        final SearchResultActivity r = TestHost.next(s);
        final ListView lv = (ListView) r.findViewById(R.id.search_result_lists);
        assertEquals(10, lv.getAdapter().getCount());
        assertEquals("A\n中关村软件园咖啡馆\n海淀区海淀路65号\n约31米\n", row(lv, 0));
        // Twenty results at ten per row page make two pages.
        assertTrue(text(r, R.id.current_page).contains("第1页/共2页"));
        assertTrue(text(r, R.id.total_num).endsWith("共20条"));

        r.findViewById(R.id.next).performClick();
        TestHost.waitFor("page 2", () -> text(r, R.id.current_page).contains("第2页/共2页"));
        // The first page went out as page=0 and Next asks for page=2.
        assertTrue(server.last("/lbsAdapter/querylbs.do").text().contains("&page=2"));
        assertEquals(10, lv.getAdapter().getCount());
        assertEquals("J\n中国人民大学\n海淀区中关村大街59号\n约2.5公里\n", row(lv, 9));
        r.findViewById(R.id.previous).performClick();
        TestHost.waitFor("page 1", () -> text(r, R.id.current_page).contains("第1页/共2页"));
        assertEquals(10, lv.getAdapter().getCount());

        // typing offers past keywords first, then the server's suggestions, asked once an edit
        server.requests.clear();
        final AutoCompleteTextView et = (AutoCompleteTextView) searchTab(fromHome())
                .findViewById(R.id.searchKeyword);
        et.setText("中关");
        TestHost.waitFor("suggestions", () -> et.getAdapter().getCount() > 1);
        TestHost.settle();
        assertEquals(1, server.requests.size());
        int watchers = 0;
        // TextView keeps its watchers in the private field mListeners; exactly one of them may be
        // a TextWatchWidget.
        for (Object w : (List<?>) ReflectionHelpers.getField(et, "mListeners")) {
            watchers += w instanceof TextWatchWidget ? 1 : 0;
        }
        assertEquals(1, watchers);
        assertEquals("input=中关&geoobj=116.300832;39.989783;116.301832;39.988783",
                server.last("/lbsAdapter/promptlbs.do").text().replaceAll("&authority.*", ""));
        // Item 0 is the keyword searched earlier in this test, coming from history; item 1 is the
        // server's suggestion.
        assertEquals("中关村", et.getAdapter().getItem(0));
        assertEquals("中关村软件园咖啡馆", et.getAdapter().getItem(1));
        // A click on the field leaves one entry in the list and shows the popup.
        et.performClick();
        assertEquals(1, et.getAdapter().getCount());
        assertTrue(et.isPopupShowing());
    }

    @Test
    public void aSearchGoesOutOnMobileDataWhoseAccessPointHasNoName() throws Exception {
        located();
        // Mobile data with subtype 0, available and connected, made the active network; the search
        // must still reach the server.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        cm.setActiveNetworkInfo(mobile);
        final SearchActivity s = searchTab(fromHome());
        search(s, "中关村");
        TestHost.waitFor("the result list", () -> shadowOf(s).peekNextStartedActivity() != null);
    }

    @Test
    public void correctsLocatesOrRoutesWhenTheAnswerIsNoList() throws Exception {
        located();
        SearchActivity s = searchTab(fromHome());
        // A misspelt keyword gets a dialog offering a correction, and choosing it starts a result
        // list for the corrected keyword.
        search(s, "肯德鸡");
        ShadowAlertDialog d = choices();
        assertEquals("搜索：\"肯德鸡\"无结果，您是不是查找:", d.getTitle());
        assertEquals("肯德基", d.getItems()[0]);
        d.clickOnItem(0);
        Intent i = started(s);
        assertEquals(SearchResultActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("肯德基", i.getStringExtra("keyword"));

        s = searchTab(fromHome());
        // A district name opens the map on that place instead of a list, and the name goes into
        // the district history.
        search(s, "海淀区");
        i = started(s);
        assertEquals(MapViewActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("searchpage.locate", i.getStringExtra("from"));
        POIEntity poi = (POIEntity) i.getSerializableExtra("poi");
        assertEquals("海淀区 110108 116.2983 39.9593",
                poi.name + " " + poi.adcode + " " + poi.X + " " + poi.Y);
        assertEquals("[海淀区]", DbHelper.getInstance().findQuanRecords().toString());

        s = searchTab(fromHome());
        // A name with two places offers a chooser; item 1 picks 朝阳市.
        search(s, "朝阳");
        d = choices();
        assertEquals("请选择搜索结果", d.getTitle());
        assertEquals("[朝阳区, 朝阳市]", Arrays.toString(d.getItems()));
        d.clickOnItem(1);
        assertEquals("朝阳市", ((POIEntity) started(s).getSerializableExtra("poi")).name);

        s = searchTab(fromHome());
        // A "从…到…" phrase is answered as a route: the tabs are started with both points settled
        // and routedirectly set.
        search(s, "从北京大学到颐和园");
        i = started(s);
        assertEquals(SearchTabActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getBooleanExtra("routedirectly", false));
        QueryPoint from = (QueryPoint) i.getSerializableExtra("startpoint");
        QueryPoint to = (QueryPoint) i.getSerializableExtra("endpoint");
        assertEquals("北京大学 39.9929 116.3105", from.mKeyword + " " + from.mLat + " " + from.mLng);
        assertEquals("颐和园 39.9999 116.2755", to.mKeyword + " " + to.mLat + " " + to.mLng);
        // Starting that intent selects tab 1, whose content intent carries the end point on to
        // LineActivity.
        SearchTabActivity tab = TestHost.start(SearchTabActivity.class, i);
        assertEquals(1, tab.getTabHost().getCurrentTab());
        Intent line = shadowOf(shadowOf(tab.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        assertEquals(LineActivity.class.getName(), line.getComponent().getClassName());
        assertEquals(to, line.getSerializableExtra("endpoint"));
    }

    private static String rows(ListView lv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Joins the POI names of all rows with commas, with none before the first.
            sb.append(i > 0 ? "," : "").append(((POIEntity) lv.getAdapter().getItem(i)).name);
        }
        return sb.toString();
    }

    /** The distance list that a tap on a category row of the search screen opens. */
    private static SearchResultDistanceActivity category(int group, int child) throws Exception {
        SearchActivity s = searchTab(fromHome());
        ExpandableListView cats = (ExpandableListView) s.findViewById(R.id.search_type_list);
        // Only this group is expanded on a fresh screen, and each group row takes one flat
        // position, so child c of group g sits at g + 1 + c; category(2, 9) taps position 12.
        cats.expandGroup(group);
        cats.performItemClick(null, group + 1 + child, 0);
        final SearchResultDistanceActivity r = TestHost.next(s);
        // The list exists before its adapter is set, so the wait is on the adapter.
        TestHost.waitFor("the list", () -> list(r).getAdapter() != null);
        return r;
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.search_result_lists);
    }

    @Test
    public void aCategoryOpensTheDistanceListThatTheSpinnersNarrow() throws Exception {
        final LocalServer server = located();
        final SearchResultDistanceActivity r = category(0, 0);
        // A category search uses the keyword endpoint but starts at page=1, unlike the page=0 of a
        // typed keyword.
        assertEquals("keywords=餐饮&geoobj=116.300832;39.989783;116.301832;39.988783&page=1",
                server.last("/lbsAdapter/querylbs.do").text().replaceAll("&authority.*", ""));
        assertEquals("中关村软件园咖啡馆,东来顺(海淀店),真功夫(海淀店),星巴克(中关村店),肯德基(中关村店),"
                + "海底捞火锅(中关村店),吉野家(苏州街店),全聚德(中关村店),呷哺呷哺(当代商城店),麦当劳(海淀黄庄店)",
                rows(list(r)));
        assertTrue(text(r, R.id.current_page).contains("第1页/共2页"));

        ((Spinner) r.findViewById(R.id.distance)).setSelection(1);
        TestHost.waitFor("1000 m", () -> rows(list(r)).endsWith("海底捞火锅(中关村店)"));
        assertEquals("keywords=餐饮&x=116.301332&y=39.989283&page=1&range=1000",
                server.last("/lbsAdapter/queryZhoubianlbs.do").text().replaceAll("&authority.*", ""));
        assertTrue(text(r, R.id.current_page).contains("第1页/共1页"));
        ((Spinner) r.findViewById(R.id.search_category)).setSelection(3);
        TestHost.waitFor("hot pot", () -> rows(list(r)).equals("东来顺(海淀店),海底捞火锅(中关村店)"));
        assertTrue(server.last("/lbsAdapter/queryZhoubianlbs.do").text().startsWith("keywords=火锅&"));
    }

    @Test
    public void theDistanceListKeepsItsPageAndResultsThroughCancelsBusLinesAndReturns() throws Exception {
        final LocalServer server = located();
        final SearchResultDistanceActivity r = category(0, 0);
        r.findViewById(R.id.next).performClick();
        TestHost.waitFor("page 2", () -> text(r, R.id.current_page).contains("第2页/共2页"));
        assertEquals("必胜客(海淀黄庄店)", rows(list(r)));
        // back from a POI's detail, the list comes back on the page it showed
        list(r).performItemClick(null, 0, 0);
        Activity detail = TestHost.next(r);
        detail.onBackPressed();
        final SearchResultDistanceActivity back = TestHost.next(detail);
        assertEquals("必胜客(海淀黄庄店)", rows(list(back)));
        assertTrue(text(back, R.id.current_page).contains("第2页/共2页"));

        // a reload cancelled for want of a network leaves page 1, so Next asks for page 2
        online(false);
        ((Spinner) back.findViewById(R.id.distance)).setSelection(3);
        idle();
        online(true);
        back.findViewById(R.id.next).performClick();
        TestHost.waitFor("page 2 within 5 km", () -> server.last("/lbsAdapter/queryZhoubianlbs.do") != null);
        assertEquals("keywords=餐饮&x=116.301332&y=39.989283&page=2&range=5000",
                server.last("/lbsAdapter/queryZhoubianlbs.do").text().replaceAll("&authority.*", ""));

        // after a bus line's row was opened, the list comes back with its results
        final SearchResultDistanceActivity metro = category(2, 9);
        String names = rows(list(metro));
        assertEquals("地铁4号线,中关村地铁站,海淀黄庄地铁站", names);
        // Tapping a bus line asks the server for that line's stops.
        list(metro).performItemClick(null, 0, 0);
        TestHost.waitFor("the line", () -> server.last("/lbsAdapter/queryBusByBusLineIdlbs.do") != null);
        TestHost.settle();
        // When the list is still open once the line has answered, row 1 is tapped, so that a next
        // screen has been started either way.
        if (!metro.isFinishing()) {
            list(metro).performItemClick(null, 1, 1);
        }
        Activity next = TestHost.next(metro);
        next.onBackPressed();
        Activity again = TestHost.next(next);
        // The reopened list gets the line's search JSON back in "searchjsondata" and shows the
        // same rows as before.
        assertTrue(String.valueOf(again.getIntent().getStringExtra("searchjsondata"))
                .contains("\"name\":\"地铁4号线\""));
        assertEquals(names, rows(list(again)));
    }

    /** The detail of the result row that a keyword's first page shows at this position. */
    private static POIDetailActivity detail(String keyword, int row) throws Exception {
        final SearchActivity s = searchTab(fromHome());
        search(s, keyword);
        SearchResultActivity r = TestHost.next(s);
        // Row and id are both the position, e.g. row 5 is the sixth result of the first page.
        list(r).performItemClick(null, row, row);
        return TestHost.next(r);
    }

    @Test
    public void aPoiDetailShowsThePlaceItsItemsAndLeadsOn() throws Exception {
        final LocalServer server = located();
        final POIDetailActivity d = detail("中关村", 5);
        assertEquals("海底捞火锅(中关村店)   约900米", text(d, R.id.poi_name));
        assertEquals("海淀区中关村大街19号", text(d, R.id.poi_address));
        ImageView icon = (ImageView) d.findViewById(R.id.poi_head_poi_icon);
        assertEquals(R.drawable.type_restaurant, shadowOf(icon.getDrawable()).getCreatedFromResId());
        String page = shadowOf((WebView) d.findViewById(R.id.webview_details)).getLastLoadedUrl();
        // The page loaded in the web view is built from Constant.Query.poiDetailsUrl, followed by
        // a uid and the POI id.
        assertTrue(page, page.startsWith(Constant.Query.poiDetailsUrl + "&uid=") && page.endsWith("&poiid=B001"));

        final ListView own = (ListView) d.findViewById(R.id.poi_detail_self_itemlist);
        final ListView near = (ListView) d.findViewById(R.id.poi_detail_near_itemlist);
        // The place's own items and the nearby items load separately: two and eleven.
        TestHost.waitFor("the items",
                () -> own.getAdapter().getCount() == 2 && near.getAdapter().getCount() == 11);
        // the list tab shows first, and the details tab on a tap of its indicator
        assertTrue(own.isShown());
        ((TabHost) d.findViewById(R.id.tabhost_detail)).getTabWidget().getChildTabViewAt(0).performClick();
        assertTrue(d.findViewById(R.id.webview_details).isShown());
        assertFalse(own.isShown());
        assertEquals("火锅聚会", ((ItemDetail) own.getAdapter().getItem(0)).mTitle);
        assertEquals("poiid=B001&x=116.3095&y=39.9836&uid=&page=0&count=10&requesttype=2",
                server.last("/poirecommend").text());
        d.findViewById(R.id.poi_detail_near_btn_bottom).performClick();
        assertEquals(View.VISIBLE, near.getVisibility());
        AbsListView.OnScrollListener scroll = shadowOf(near).getOnScrollListener();
        // First visible row 5 plus 6 visible rows reaches the total of 11, so the list is at its
        // end; going idle there asks for page=1 and one more item arrives.
        scroll.onScroll(near, 5, 6, 11);
        scroll.onScrollStateChanged(near, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestHost.waitFor("more items", () -> near.getAdapter().getCount() == 12);
        assertTrue(server.last("/poirecommend").text().contains("&page=1&"));

        // Bookmarking toasts success and stores the place by name, address and POI id.
        d.findViewById(R.id.bookmark_bnt).performClick();
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        assertTrue(DbHelper.getInstance().hasPoiBookmarked("海底捞火锅(中关村店)", "海淀区中关村大街19号", "B001"));

        own.performItemClick(null, 0, 0);
        assertEquals("火锅聚会", ((ItemDetail) started(d).getSerializableExtra("item")).mTitle);
        d.findViewById(R.id.p_tel_btn).performClick();
        Intent i = started(d);
        assertEquals(Intent.ACTION_DIAL + " tel:010-62551234", i.getAction() + " " + i.getData());
        d.findViewById(R.id.p_map_btn).performClick();
        i = started(d);
        assertEquals(MapViewActivity.class.getName() + " searchpage.locate 海底捞火锅(中关村店)",
                i.getComponent().getClassName() + " " + i.getStringExtra("from")
                        + " " + ((POIEntity) i.getSerializableExtra("poi")).name);
        d.findViewById(R.id.p_line_btn).performClick();
        i = started(d);
        // The route button opens tab 1 with the place as the routepoint; the nearby button opens
        // tab 0 with it as the search point.
        assertEquals(1, i.getIntExtra("currentTab", 0));
        assertEquals("海底捞火锅(中关村店)", ((QueryPoint) i.getSerializableExtra("routepoint")).mKeyword);
        d.findViewById(R.id.p_nearby_btn).performClick();
        i = started(d);
        assertEquals(0, i.getIntExtra("currentTab", -1));
        assertTrue(i.hasExtra("localsearch"));
        assertEquals(39.9836, ((QueryPoint) i.getSerializableExtra("point")).mLat, 0);
        // the nearby search's tab says around which place it searches
        assertEquals("将在[海底捞火锅(中关村店)]附近搜索", text(searchTab(i).getParent(), R.id.search_tab_text));

        // a place without items of its own offers to add one
        final POIDetailActivity none = detail("软件园", 0);
        TestHost.waitFor("the nearby items",
                () -> none.findViewById(R.id.poi_detail_near_btn_top).getVisibility() == View.VISIBLE);
        none.findViewById(R.id.poi_detail_near_btn_top).performClick();
        none.findViewById(R.id.poi_detail_image_please_add).performClick();
        i = started(none);
        assertEquals(CreateItemActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("B031", ((POIEntity) i.getSerializableExtra("poi")).poiid);
    }

    @Test
    public void theAdLineOfAResultListOpensItsPage() throws Exception {
        final LocalServer server = located();
        final SearchActivity s = searchTab(fromHome());
        search(s, "中关村");
        final SearchResultActivity r = TestHost.next(s);
        final TextView ad = (TextView) r.findViewById(R.id.search_ad_tv);
        TestHost.waitFor("the ad", () -> ad.getVisibility() == View.VISIBLE);
        assertEquals("中关村软件园咖啡馆  地址:海淀区海淀路65号", ad.getText().toString());
        // The list's ad is asked for around the current location, latitude first, with radius 3
        // and the searched keyword.
        assertTrue(server.last("/adapi/getAdPoiListByLocation").text()
                .contains("&location_radius_list=39.989283,116.301332,3&keyword=中关村"));
        ad.performClick();
        PoiAdView page = TestHost.next(r);
        assertEquals("http://203.0.113.10/lbsAdapter/poiInfolbs.do?authority=lbs&poiid=B031",
                shadowOf((WebView) page.findViewById(R.id.adwebview)).getLastLoadedUrl());

        // A category list has its own ad line; its click starts an intent carrying the ad's page
        // in "webUrl".
        final SearchResultDistanceActivity c = category(1, 7);
        final TextView cinemaAd = (TextView) c.findViewById(R.id.searchdistance_ad_tv);
        TestHost.waitFor("the ad", () -> cinemaAd.getVisibility() == View.VISIBLE);
        assertEquals("星美国际影城(中关村店)  地址:海淀区中关村大街19号新中关购物中心B1",
                cinemaAd.getText().toString());
        cinemaAd.performClick();
        assertEquals("http://203.0.113.10/lbsAdapter/poiInfolbs.do?authority=lbs&poiid=B007",
                started(c).getStringExtra("webUrl"));
    }

    @Test
    public void aKeywordListKeepsItsPlaceAndPage() throws Exception {
        final LocalServer server = located();
        // the nearby search of 北京大学's detail
        QueryPoint pku = new QueryPoint();
        pku.mKeyword = "北京大学";
        pku.mLat = 39.9929;
        pku.mLng = 116.3105;
        pku.mType = QueryPoint.QueryType.PARAM;
        final SearchActivity s = searchTab(new Intent(RuntimeEnvironment.getApplication(),
                SearchTabActivity.class).putExtra("currentTab", 0).putExtra("localsearch", 1).putExtra("point", pku));
        search(s, "中关村");
        TestHost.waitFor("the result list", () -> shadowOf(s).peekNextStartedActivity() != null);
        String around = server.last("/lbsAdapter/querylbs.do").form().get("geoobj");
        // The box is 北京大学 widened by 0.0005 each way: 116.3105 gives 116.31 and 116.311, and
        // 39.9929 gives 39.9934 and 39.9924.
        assertEquals("116.31;39.9934;116.311;39.9924", around);
        final SearchResultActivity r = TestHost.next(s);
        assertEquals("A\n如家快捷酒店(中关村店)\n海淀区海淀路10号\n约700米\n", row(list(r), 0));
        r.findViewById(R.id.next).performClick();
        TestHost.waitFor("page 2", () -> text(r, R.id.current_page).contains("第2页"));
        // Page 2 keeps the same box as page 1.
        assertEquals(around, server.last("/lbsAdapter/querylbs.do").form().get("geoobj"));

        // a quick-search slot's list, cancelled for want of a network, loads page 1 when resumed
        online(false);
        // setup() runs while offline, so its first load is cancelled; the pause and resume after
        // going online must load page 1.
        final ActivityController<SearchResultActivity> quick = Robolectric.buildActivity(
                SearchResultActivity.class, new Intent(s, SearchResultActivity.class)
                        .putExtra("keyword", "中关村").putExtra("localsearch", "localsearch")).setup();
        online(true);
        quick.pause().resume();
        TestHost.waitFor("page 1", () -> text(quick.get(), R.id.current_page).contains("第1页/共2页"));

        // measured between two points, latitude is latitude
        assertEquals(1037, ParseEntity.distance(new GeoPoint(39983600, 116309500),
                new GeoPoint(39992900, 116310500)), 1);

        final SearchActivity none = searchTab(fromHome());
        search(none, "不存在的地方");
        // A keyword with no match toasts that nothing was found.
        TestHost.waitFor("the answer", () -> "无相关结果，请重新查询".equals(ShadowToast.getTextOfLatestToast()));
    }
}
