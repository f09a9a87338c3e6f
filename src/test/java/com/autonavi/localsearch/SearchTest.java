package com.autonavi.localsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;

/** J5-J9: keyword, category and nearby search, the answers other than a list, POI detail, ads. */
@RunWith(AppRunner.class)
@Config(shadows = SearchTest.Tabs.class)
public class SearchTest {

    /**
     * A TabActivity whose getTabHost is Android's (the TabHost of its layout): Robolectric's hands
     * out a bare TabHost of its own, on which setup() fails.
     */
    @Implements(TabActivity.class)
    public static class Tabs extends ShadowActivityGroup {
    }

    /** The app started and located (by the cell the local server knows), as the screens expect. */
    private static LocalServer located() throws Exception {
        LocalServer server = TestHost.device();
        Context app = RuntimeEnvironment.getApplication();
        final StartActivity start = TestHost.start(StartActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        TestHost.waitFor("the location", () -> shadowOf(start).peekNextStartedActivity() != null);
        shadowOf(start).getNextStartedActivity();
        server.requests.clear();
        return server;
    }

    /** The search tab as the home screen opens it, and its search child. */
    private static SearchActivity searchTab(Intent home) throws Exception {
        SearchTabActivity tab = TestHost.start(SearchTabActivity.class, home);
        SearchActivity s = TestHost.tabChild(tab);
        // Android gives a new window's first focusable view the focus (targetSdk 16); Robolectric's
        // activity reports no focus of its own
        shadowOf(s).setCurrentFocus(s.findViewById(R.id.searchKeyword));
        return s;
    }

    private static Intent fromHome() {
        return new Intent(RuntimeEnvironment.getApplication(), SearchTabActivity.class)
                .putExtra("currentTab", 0).putExtra("localsearch", true);
    }

    private static void search(SearchActivity s, String keyword) {
        ((AutoCompleteTextView) s.findViewById(R.id.searchKeyword)).setText(keyword);
        s.findViewById(R.id.start_search).performClick();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent started(final Activity a, String what) throws Exception {
        TestHost.waitFor(what, () -> shadowOf(a).peekNextStartedActivity() != null);
        return shadowOf(a).peekNextStartedActivity();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String row(ListView lv, int i) {
        return TestHost.texts(lv.getAdapter().getView(i, null, lv));
    }

    @Test
    public void keywordSearchPagesThroughResultsAndSuggestsWhileTyping() throws Exception {
        final LocalServer server = located();
        SearchActivity s = searchTab(fromHome());
        assertEquals("将在[我的位置]附近搜索", text(s.getParent(), R.id.search_tab_text));

        search(s, "");
        idle();
        assertEquals(1, shadowOf((View) s.findViewById(R.id.searchKeyword)).getAnimations().size());
        assertEquals("请输入关键字", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        search(s, "中关村");
        Intent i = started(s, "the result list");
        assertEquals("keywords=中关村&geoobj=116.300832;39.989783;116.301832;39.988783&page=0",
                server.last("/lbsAdapter/querylbs.do").text().replaceAll("&authority.*", ""));
        final SearchResultActivity r = TestHost.next(s);
        final ListView lv = (ListView) r.findViewById(R.id.search_result_lists);
        assertEquals(10, lv.getAdapter().getCount());
        assertEquals("A\n中关村软件园咖啡馆\n海淀区海淀路65号\n约31米\n", row(lv, 0));
        assertTrue(text(r, R.id.current_page).contains("第1页/共2页"));
        assertTrue(text(r, R.id.total_num).endsWith("共19条"));

        r.findViewById(R.id.next).performClick();
        TestHost.waitFor("page 2", () -> text(r, R.id.current_page).contains("第2页/共2页"));
        assertTrue(server.last("/lbsAdapter/querylbs.do").text().contains("&page=2"));
        assertEquals(9, lv.getAdapter().getCount());
        assertEquals("I\n中国人民大学\n海淀区中关村大街59号\n约2.5公里\n", row(lv, 8));
        r.findViewById(R.id.previous).performClick();
        TestHost.waitFor("page 1", () -> text(r, R.id.current_page).contains("第1页/共2页"));
        assertEquals(10, lv.getAdapter().getCount());

        // typing offers past keywords first, then the server's suggestions, asked once an edit
        s = searchTab(fromHome());
        server.requests.clear();
        final AutoCompleteTextView et = (AutoCompleteTextView) s.findViewById(R.id.searchKeyword);
        et.setText("中关");
        TestHost.waitFor("suggestions", () -> et.getAdapter().getCount() > 1);
        TestHost.settle();
        assertEquals(1, server.requests.size());
        assertEquals("input=中关&geoobj=116.300832;39.989783;116.301832;39.988783",
                server.last("/lbsAdapter/promptlbs.do").text().replaceAll("&authority.*", ""));
        assertEquals("中关村", et.getAdapter().getItem(0));
        assertEquals("中关村软件园咖啡馆", et.getAdapter().getItem(1));
        et.performClick();
        assertEquals(1, et.getAdapter().getCount());
        assertTrue(et.isPopupShowing());
    }
}
