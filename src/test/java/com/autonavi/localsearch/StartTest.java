/*
 * Robolectric tests that drive the start screen, the help pages, home and the quick-search slot
 * editors against the LocalServer that TestHost.device() returns. Each test asserts on the
 * requests that server recorded and on the static LBSApp state the screens fill in. StartEndpoints
 * fields such as apsDelay and initUserPassword are set before launching to change how the server
 * answers. The helper opened consumes the next started intent, so its checks must follow the
 * clicks in the same order. homeLoaded waits for the first recommendation page, so slot and list
 * checks start from a filled home.
 */
package com.autonavi.localsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.autonavi.localsearch.imagecache.ImageCacheManager;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.localsearch.model.ItemDetail;
import com.autonavi.localsearch.model.QueryPoint;
import com.autonavi.localsearch.model.TagDetail;

import localserver.LocalServer;
import localserver.StartEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimerTask;

/**
 * The start screen locates, fetches the city code and opens help first, home after; the help
 * pages and the terms; home; customizing a quick-search slot.
 */
@RunWith(AppRunner.class)
public class StartTest {

    @Test
    public void locatesByTheCellThenOpensHelpOnFirstStartAndHomeAfter() throws Exception {
        // The server's recorded requests are read later through last and count; the cell set next
        // is what the start screen reads when it locates by cell.
        final LocalServer server = TestHost.device();
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4301, 20443);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);

        // The first launch must open help; the second launch at the end must open home.
        StartActivity first = TestHost.launch();
        opened(first, HelperActivity.class);
        // Dots are removed so the check does not depend on how many the status text carries when
        // it is read.
        assertEquals("定位完毕", TestHost.text(first, R.id.startactivity_text).replace(".", ""));
        // The E6 values are degrees times one million, so 39983600 is 39.9836 degrees latitude.
        assertEquals(39983600, LBSApp.mMapData.mMyLocation.getLatitudeE6());
        assertEquals(116309500, LBSApp.mMapData.mMyLocation.getLongitudeE6());
        // The city code only comes after the location is known, so the test waits for that request
        // before reading mMyCityCode.
        TestHost.waitFor("the city code", () -> server.last("/lbsAdapter/queryRangelbs.do") != null);
        assertEquals("010", LBSApp.mMapData.mMyCityCode);

        opened(TestHost.launch(), HomeActivity.class);
    }

    @Test
    public void saysTimeoutAndGoesOnWhenLocatingHangs() throws Exception {
        TestHost.device();
        // A 3000 ms delay keeps the location answer from arriving before the timeout task is run
        // by hand below.
        StartEndpoints.apsDelay = 3000;
        StartActivity a = TestHost.launch();
        // the 20 s timer's task, run now as if the time had passed
        ((TimerTask) ReflectionHelpers.getField(a, "mTaskTimeout")).run();
        // Lets the UI work posted by the timeout task run before the status text is read.
        TestHost.settle();
        assertEquals("定位超时！", TestHost.text(a, R.id.startactivity_text));
        // After a timeout the screen still moves on to some next activity.
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void leavingTheStartScreenWhileLocatingOpensNothingLater() throws Exception {
        final LocalServer server = TestHost.device();
        // long enough that the answer comes after the screen is gone, even on a slow machine
        StartEndpoints.apsDelay = 5000;
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class,
                TestHost.launcher()).setup();
        // The screen is fully destroyed before the delayed location answer can arrive.
        start.pause().stop().destroy();
        // the late location still asks for the city code, then decides what to open
        TestHost.waitFor("the late location",
                () -> server.last("/lbsAdapter/queryRangelbs.do") != null);
        TestHost.settle();
        // The destroyed screen must not start help or home, even though the city code request was
        // still made.
        assertNull(shadowOf(start.get()).getNextStartedActivity());
    }

    /** A finger dragged across the screen from x0 to x1 within 100 ms. */
    private static void drag(Activity a, float x0, float x1) {
        // All events share the down time t; their event times step 20 ms, so the five moves and
        // the up span 100 ms.
        long t = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 200, 0));
        for (int i = 1; i <= 5; i++) {
            // For x0 = 280 and x1 = 40 the moves land at 232, 184, 136, 88 and 40, all at y = 200.
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 5, 200, 0));
        }
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, 200, 0));
    }

    /** Which of the help page dots is the white one, and how many there are. */
    private static String dots(Activity a) {
        // The dot images sit in the first child of the scroll view, one ImageView per help page.
        ViewGroup bar = (ViewGroup) ((ViewGroup) a.findViewById(R.id.helper_gallery_scroll)).getChildAt(0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bar.getChildCount(); i++) {
            int res = shadowOf(((ImageView) bar.getChildAt(i)).getDrawable()).getCreatedFromResId();
            // The white dot becomes 'o' and every other dot '.', so seven pages on the first page
            // read "o......".
            sb.append(res == R.drawable.item_detail_gallery_sroll_white_point ? 'o' : '.');
        }
        return sb.toString();
    }

    @Test
    public void helpPagesFlingAndSkipAndTermsOpenFromTheMenu() throws Exception {
        TestHost.device();
        HelperActivity help = TestHost.next(TestHost.launch());
        TestHost.settle();
        assertEquals("o......", dots(help));
        // Dragging right to left moves forward one page; dragging left to right moves back.
        drag(help, 280, 40);
        TestHost.settle();
        assertEquals(".o.....", dots(help));
        drag(help, 40, 280);
        drag(help, 40, 280); // the first page has none before it
        TestHost.settle();
        assertEquals("o......", dots(help));

        help.findViewById(R.id.helper_skip_iv).performClick();
        HomeActivity home = TestHost.next(help);
        // Menu item 10 opens the terms, the same mapping the home menu loop checks.
        assertTrue(shadowOf(home).clickMenuItem(10));
        CopyRightActivity terms = TestHost.next(home);
        assertTrue(TestHost.texts(terms.getWindow().getDecorView()).contains("服务条款"));
    }

    /** Home as the start screen opens it. */
    static HomeActivity home() {
        // Started with a plain intent naming HomeActivity, the way the start screen opens it.
        return TestHost.start(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    }

    /** The screen an activity starts next, checked and consumed. */
    private static Intent opened(Activity a, Class<?> screen) throws Exception {
        // Takes the intent off the queue of started activities, so each call checks the next
        // screen in click order.
        Intent i = TestHost.started(a);
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void homeMakesTheUserShowsSlotsAndItemsAndOpensItsScreens() throws Exception {
        LocalServer server = TestHost.device();
        final HomeActivity home = homeLoaded().get();
        // Home first creates the user with an inituser request, then stores the returned uid in
        // preferences and sends it with customquicksearch.
        assertEquals("89860000000000000001", server.last("/inituser").form().get("imei"));
        assertEquals(LBSApp.mUid, LBSApp.getApp().getUserInfoFromSharedPreference().get(0));
        assertEquals(LBSApp.mUid, server.last("/customquicksearch").form().get("uid"));
        assertEquals("火锅", slot(home, R.id.add1_tv));
        // Slot 4 has no text shown, so slot reports it as "+".
        assertEquals("+", slot(home, R.id.add4_tv));
        // The first recommendation page holds 10 items.
        assertEquals(10, home.mData.size());
        final ListView list = (ListView) home.findViewById(R.id.listview_home);
        final ImageView pic = (ImageView) list.getChildAt(0).findViewById(R.id.item_detail_adapter_logo_img);
        // The picture counts as loaded once the list row's drawable no longer wraps the cache's
        // default bitmap.
        TestHost.waitFor("the first item's picture", () -> ((BitmapDrawable) pic.getDrawable()).getBitmap()
                != ImageCacheManager.mDefaultBitmap);

        // scrolled to the end, the next page comes; the last one ends in the discovery button
        TestHost.scrollToEnd(list);
        TestHost.waitFor("page 2", () -> home.mData.size() > 10);
        // The request for the second page sends page "1".
        assertEquals("1", server.last("/mainpagerecommend").form().get("page"));
        // Building the row at the last position yields the footer, which on the last page holds
        // the discovery button.
        View end = list.getAdapter().getView(list.getCount() - 1, null, list).findViewById(R.id.footview_end_btn);
        assertEquals("想看更多...", ((TextView) end).getText().toString());

        // back asks first; cancelled, home stays
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The exit confirmation is the dialog with id 1503.
        AlertDialog exit = (AlertDialog) shadowOf(home).getDialogById(1503);
        assertTrue(exit.isShowing());
        // The negative button cancels, so home must not be finishing.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(home.isFinishing());

        end.performClick();
        opened(home, DiscoveryTabActivity.class);
        list.performItemClick(null, 0, 0);
        // The tapped item is handed over as the serializable extra "item"; its title must match
        // the first list entry.
        assertEquals(home.mData.get(0).mTitle,
                ((ItemDetail) opened(home, ItemDetailActivity.class).getSerializableExtra("item")).mTitle);
        home.findViewById(R.id.search_edit_iv).performClick();
        // The search field opens the search tabs on tab 0 and the line button on tab 1.
        assertEquals(0, opened(home, SearchTabActivity.class).getIntExtra("currentTab", -1));
        home.findViewById(R.id.homeactivity_line_btn).performClick();
        assertEquals(1, opened(home, SearchTabActivity.class).getIntExtra("currentTab", -1));
        home.findViewById(R.id.map_location_iv).performClick();
        opened(home, MapViewActivity.class);
        home.findViewById(R.id.homeactivity_discovery_btn).performClick();
        opened(home, DiscoveryTabActivity.class);
        home.findViewById(R.id.homeactivity_collection_btn).performClick();
        opened(home, CollectionTabActivity.class);
        home.findViewById(R.id.homeactivity_submit_btn).performClick();
        // The submit button passes the current point as "loc"; its latitude is compared within
        // 1e-6.
        assertEquals(39.989283, ((QueryPoint) opened(home, CreateItemActivity.class)
                .getSerializableExtra("loc")).mLat, 1e-6);
        // Menu ids and screens are paired by index, so id 2 opens SearchTabActivity and id 11
        // opens HelperActivity.
        int[] menu = { 2, 3, 4, 5, 6, 10, 11 };
        Class<?>[] screens = { SearchTabActivity.class, DiscoveryTabActivity.class, MapViewActivity.class,
                CollectionTabActivity.class, UserCenterActivity.class, CopyRightActivity.class,
                HelperActivity.class };
        for (int i = 0; i < menu.length; i++) {
            shadowOf(home).clickMenuItem(menu[i]);
            opened(home, screens[i]);
        }
        // Menu item 9 opens no screen; it shows a dialog whose message holds the version text.
        shadowOf(home).clickMenuItem(9);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("版本号"));
    }

    private static ActivityController<HomeActivity> homeLoaded() throws Exception {
        final ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup();
        // setup alone does not wait for the network, so this blocks until the first page has
        // filled mData.
        TestHost.waitFor("home", () -> c.get().mData.size() > 0);
        return c;
    }

    private static String slot(Activity home, int id) {
        TextView tv = (TextView) home.findViewById(id);
        // A hidden slot text means the slot is empty, and it is reported as "+".
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "+";
    }

    /** Picks an item of the home dialog that is showing (0: new slot type, 1: delete/modify). */
    private static void choose(Activity home, int dialog, int item) {
        // The dialog is looked up by its home dialog id, then one of its list items is clicked
        // through the shadow.
        shadowOf((AlertDialog) shadowOf(home).getDialogById(dialog)).clickOnItem(item);
    }

    /** The customizing screen's answer, handed back to home as Android does. */
    private static void answer(Activity home, Activity screen) {
        // The customizing screen finishes only after it accepts the input, so a refused input
        // fails here.
        assertTrue(screen.isFinishing());
        // Delivers the finished screen's result code and data to home under request code 20.
        shadowOf(home).callOnActivityResult(20, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }

    @Test
    public void slotsAreSetByCategoryOrTagChangedByLongPressAndSentWhenHomeStops() throws Exception {
        LocalServer server = TestHost.device();
        ActivityController<HomeActivity> c = homeLoaded();
        HomeActivity home = c.get();

        // slot 4: a sub-category from the category list
        home.findViewById(R.id.add4_btn).performClick();
        // Item 1 of the new slot type dialog opens the category list; item 0 opens the tag screen.
        choose(home, HomeActivity.CUSTOM_SEARCH_DIALOG, 1);
        CustomizeSearchPOIActivity poi = TestHost.next(home);
        ((ExpandableListView) poi.findViewById(R.id.search_type_list)).expandGroup(3);
        TestHost.settle();
        TestHost.find(poi.findViewById(R.id.search_type_list), GridView.class).performItemClick(null, 2, 2);
        poi.findViewById(R.id.custome_poi_search_btn).performClick();
        answer(home, poi);
        assertEquals("ATM", slot(home, R.id.add4_tv));

        // slot 1 deleted; slot 2 changed to a recommended tag
        home.findViewById(R.id.add1_tv).performLongClick();
        // In the update dialog, item 0 deletes the slot and item 1 reopens the slot type dialog to
        // change it.
        choose(home, HomeActivity.CUSTOM_SEARCH_UPDATE_DIALOG, 0);
        assertEquals("+", slot(home, R.id.add1_tv));
        home.findViewById(R.id.add2_tv).performLongClick();
        choose(home, HomeActivity.CUSTOM_SEARCH_UPDATE_DIALOG, 1);
        choose(home, HomeActivity.CUSTOM_SEARCH_DIALOG, 0);
        final CustomizeSearchTagActivity tag = TestHost.next(home);
        final GridView tags = (GridView) tag.findViewById(R.id.custom_searchtag_gridview);
        TestHost.waitFor("recommended tags", () -> tags.getAdapter() != null);
        // Recommended tags are asked for with the city code found while locating.
        assertEquals("010", server.last("/tagrecommend").form().get("citycode"));
        String first = (String) tags.getAdapter().getItem(0);
        tags.performItemClick(null, 0, 0);
        tag.findViewById(R.id.custom_searchtag_bt).performClick();
        answer(home, tag);
        assertEquals(first, slot(home, R.id.add2_tv));

        // the slot tap runs its search: a category one, near me
        home.findViewById(R.id.add4_tv).performClick();
        Intent search = opened(home, SearchResultDistanceActivity.class);
        assertEquals("ATM", search.getStringExtra("keyword"));
        assertEquals(3, search.getIntExtra("catecode", -1));
        assertEquals(2, search.getIntExtra("subcatecode", -1));

        // Stopping home is what makes it upload the slots.
        c.pause().stop();
        TestHost.waitFor("the slots sent", () -> server.last("/updatequicksearch") != null);
        // Each slot is sent as name,type,position|. Deleted slot 1 becomes ",-1,1|", the two tag
        // slots use type 1 and the ATM category slot uses type 0 at position 4.
        assertEquals("uid=" + LBSApp.mUid + "&quicksearch=,-1,1|" + first + ",1,2|实惠,1,3|ATM,0,4|",
                server.last("/updatequicksearch").text());
    }

    @Test
    public void slotTapsSearchByKeywordOrTagAndOddInputIsRefused() throws Exception {
        TestHost.device();
        HomeActivity home = homeLoaded().get();
        // Slot 3 holds a tag, so tapping it opens the tag detail screen rather than a search.
        home.findViewById(R.id.add3_tv).performClick();
        TagDetail tag = (TagDetail) opened(home, TagDetailActivity.class).getSerializableExtra("tag");
        assertEquals("实惠", tag.mTagName);
        assertEquals(116.301332, tag.X, 1e-6);

        home.findViewById(R.id.add4_btn).performClick();
        choose(home, HomeActivity.CUSTOM_SEARCH_DIALOG, 1);
        CustomizeSearchPOIActivity poi = TestHost.next(home);
        AutoCompleteTextView kw = (AutoCompleteTextView) poi.findViewById(R.id.custom_poi_acitivity_searchkeyword);
        // Both the empty keyword and the one with punctuation are refused; the toast checked below
        // is the one from the last try.
        for (String odd : new String[] { "", "海底捞!" }) {
            kw.setText(odd);
            poi.findViewById(R.id.custome_poi_search_btn).performClick();
            assertFalse(poi.isFinishing());
        }
        assertEquals("非法字符，请重输", ShadowToast.getTextOfLatestToast());
        // Surrounding spaces are trimmed, and a keyword slot opens SearchResultActivity, not the
        // distance search a category slot opens.
        kw.setText(" 海底捞 ");
        poi.findViewById(R.id.custome_poi_search_btn).performClick();
        answer(home, poi);
        home.findViewById(R.id.add4_tv).performClick();
        Intent search = opened(home, SearchResultActivity.class);
        assertEquals("海底捞", search.getStringExtra("keyword"));

        home.findViewById(R.id.add1_tv).performLongClick();
        choose(home, HomeActivity.CUSTOM_SEARCH_UPDATE_DIALOG, 1);
        choose(home, HomeActivity.CUSTOM_SEARCH_DIALOG, 0);
        CustomizeSearchTagActivity tags = TestHost.next(home);
        ((TextView) tags.findViewById(R.id.custom_searchtag_keyword)).setText("六个字的标签");
        tags.findViewById(R.id.custom_searchtag_bt).performClick();
        assertFalse(tags.isFinishing());
        assertEquals("标签长度大于5，请重输", ShadowToast.getTextOfLatestToast());
        ((TextView) tags.findViewById(R.id.custom_searchtag_keyword)).setText(" 公园 ");
        tags.findViewById(R.id.custom_searchtag_bt).performClick();
        answer(home, tags);
        assertEquals("公园", slot(home, R.id.add1_tv));
    }

    @Test
    public void slotEditsSurviveComingBackHome() throws Exception {
        final LocalServer server = TestHost.device();
        ActivityController<HomeActivity> c = homeLoaded();
        // Slot 1 is deleted through the update dialog before home stops and uploads.
        c.get().findViewById(R.id.add1_tv).performLongClick();
        choose(c.get(), HomeActivity.CUSTOM_SEARCH_UPDATE_DIALOG, 0);
        c.pause().stop();
        TestHost.waitFor("the slots sent", () -> server.last("/updatequicksearch") != null);

        HomeActivity again = homeLoaded().get();
        // The second home fetches the slots again, so two customquicksearch requests exist, and it
        // shows the edited slots.
        assertEquals(2, server.count("/customquicksearch"));
        assertEquals("+", slot(again, R.id.add1_tv));
        assertEquals("银行", slot(again, R.id.add2_tv));
    }

    @Test
    public void homeGoesOnWhenInitUserGivesNoPasswordAndWaitsForANetwork() throws Exception {
        LocalServer server = TestHost.device();
        // inituser now answers without a password, yet home must still store the uid and fetch the
        // slots.
        StartEndpoints.initUserPassword = false;
        homeLoaded();
        assertEquals(LBSApp.mUid, LBSApp.getApp().getUserInfoFromSharedPreference().get(0));
        assertEquals(LBSApp.mUid, server.last("/customquicksearch").form().get("uid"));

        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Clearing the log ensures the null checks below see only requests from the second home.
        server.requests.clear();
        HomeActivity home = home();
        TestHost.settle();
        // Offline, home shows the no-network text and sends neither the slot nor the
        // recommendation request.
        assertEquals(View.VISIBLE, home.findViewById(R.id.homeactivity_nonetwork_tv).getVisibility());
        assertNull(server.last("/customquicksearch"));
        assertNull(server.last("/mainpagerecommend"));
    }
}
