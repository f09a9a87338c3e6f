/*
 * Robolectric tests drive the account screens against the local server that TestHost.device()
 * returns: the user centre's tab counts and paged lists, logging in and switching users, profile
 * editing with its checks and upload, and the favourites kept in the local database. Touch helpers
 * dispatch MotionEvents and advance the main looper between them, so scrolling, paging and
 * long-press timing run as they would on a device. Each test gets the server first, opens screens
 * through StartTest and TestHost, then checks the request bodies the server recorded and the user
 * list held in shared preferences. Counts and titles come from the server's fixture data.
 */
package com.autonavi.localsearch;

import static com.autonavi.localsearch.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.model.BusLine;
import com.autonavi.localsearch.model.DbHelper;
import com.autonavi.localsearch.model.ItemDetail;
import com.autonavi.search.net.POIEntity;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

/** User centre, login and switch user, profile, favourites. */
@RunWith(AppRunner.class)
public class UserTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String tabText(TabWidget w, int i) {
        // Reads the tab_text view inside the i-th tab indicator; in the user centre it holds that
        // tab's count.
        return ((TextView) w.getChildTabViewAt(i).findViewById(R.id.tab_text)).getText().toString();
    }

    /** The item titles a user-centre tab lists. */
    private static String titles(ListView l) {
        StringBuilder sb = new StringBuilder();
        // Stops one short of getCount(): these lists report one more entry than their titles, so
        // 11 entries yield ten titles and the last position is never cast to ItemDetail.
        for (int i = 0; i < l.getAdapter().getCount() - 1; i++) {
            sb.append(((ItemDetail) l.getAdapter().getItem(i)).mTitle).append(',');
        }
        return sb.toString();
    }

    /** A finger drags the list up slowly and lets go, until its last row shows. */
    private static void dragToEnd(ListView l) {
        // The finger starts horizontally centred and 10 px above the list's bottom edge; each
        // gesture then carries it 300 px up.
        float x = l.getWidth() / 2f, y = l.getHeight() - 10;
        // At most 20 gestures, and none at all once the last adapter position is visible, so a
        // short list is left untouched.
        for (int n = 0; n < 20 && l.getLastVisiblePosition() < l.getAdapter().getCount() - 1; n++) {
            long t = SystemClock.uptimeMillis();
            l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            // Ten moves of 30 px each, with 100 ms of looper time before every move, so the finger
            // travels 300 px over one second.
            for (int i = 1; i <= 10; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                l.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x,
                        y - i * 30, 0));
            }
            // The finger rests for 300 ms at the last point, y - 10 * 30 = y - 300, and is lifted
            // there.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            l.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x,
                    y - 300, 0));
            // Runs whatever the release posted, such as the request for the next page, before the
            // loop checks the last visible row again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void userCentreShowsTabCountsAndListsMoreOnScrollingAndOpensAnItem() throws Exception {
        // The server records every request, so the later assertions can read the exact query the
        // screens sent.
        final LocalServer server = TestHost.device();
        // 小刚 signed in before: he marked eleven items fav and one good, and created none
        LBSApp.getApp().setUserInfoSharedPreference("10003", "小刚", "abc123", "xiaogang@example.com", "男",
                "1988-8-8", "13700000000");
        HomeActivity home = StartTest.home();
        // Menu item 6 opens the user centre, which TestHost.next then returns.
        shadowOf(home).clickMenuItem(6);
        final UserCenterActivity centre = TestHost.next(home);
        // The user_name view shows the uid, not the nickname.
        assertEquals("10003", text(centre, R.id.user_name));
        final TabWidget tabs = centre.getTabWidget();
        // The counts arrive asynchronously, so the test polls until the first tab reads 11 before
        // it checks the other tabs.
        TestHost.waitFor("the counts", () -> tabText(tabs, 0).equals("11"));
        assertEquals("1", tabText(tabs, 1));
        assertEquals("0", tabText(tabs, 2));
        assertEquals("0", tabText(tabs, 3));
        assertEquals("0", tabText(tabs, 4));
        // The count request asks for page 0 of 10 with commentstate 0.
        assertEquals("uid=10003&commentstate=0&page=0&count=10", server.last("/useritem").text());

        UserCenterFavActivity fav = TestHost.tabChild(centre);
        final ListView list = (ListView) fav.findViewById(R.id.item_listview);
        // 11 entries means ten titles plus the extra entry that titles() skips.
        TestHost.waitFor("the first page", () -> list.getAdapter().getCount() == 11);
        assertEquals("唱歌好地方,小火锅,买书好去处,湖边散步,校园漫步,快餐方便,周末看电影,烤鸭不错,下午咖啡,火锅聚会,",
                titles(list));
        // a finger drags the list to its end: the next page
        dragToEnd(list);
        // The second page adds one item, so the count goes from 11 to 12.
        TestHost.waitFor("the second page", () -> list.getAdapter().getCount() == 12);
        assertTrue(titles(list).endsWith("火锅聚会,牛肉面真香,"));
        // The paging request switches to commentstate 2 and page 1.
        assertEquals("uid=10003&commentstate=2&page=1&count=10", server.last("/useritem").text());

        list.performItemClick(null, 0, 0);
        // getNextStartedActivity consumes the intent, so it is kept in detail and reused below to
        // start the detail screen.
        Intent detail = shadowOf(fav).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("唱歌好地方", ((ItemDetail) detail.getSerializableExtra("item")).mTitle);

        // the good tab, on a tap of its indicator
        tabs.getChildTabViewAt(1).performClick();
        UserCenterGoodActivity good = TestHost.tabChild(centre);
        final ListView goods = (ListView) good.findViewById(R.id.listview_lv);
        // Two entries means a single good item.
        TestHost.waitFor("the good items", () -> goods.getAdapter().getCount() == 2);
        assertEquals("公园晨练,", titles(goods));

        // the first item marked good instead: the centre opened again counts it anew
        ItemDetailActivity d = TestHost.start(ItemDetailActivity.class, detail);
        d.findViewById(R.id.item_detail_thump_up_iv).performClick();
        d.onBackPressed();
        // The mark is sent only after leaving the screen, so the test waits for the /updateitem
        // request before opening the centre again.
        TestHost.waitFor("the mark sent", () -> server.last("/updateitem") != null);
        shadowOf(home).clickMenuItem(6);
        // A new centre instance is opened from the menu, so the counts are fetched again.
        final TabWidget again = ((UserCenterActivity) TestHost.next(home)).getTabWidget();
        // Moving one item from favourite to good gives a good count of 2 and a favourite count of
        // 10.
        TestHost.waitFor("the new counts", () -> tabText(again, 1).equals("2"));
        assertEquals("10", tabText(again, 0));
    }

    /** Home, then the user centre from its menu. */
    private static UserCenterActivity centreFromHome() throws Exception {
        HomeActivity home = StartTest.home();
        // Waits until the home screen has stored a user, so the centre opens with that user.
        TestHost.waitFor("a user", () -> LBSApp.getApp().getUserInfoFromSharedPreference() != null);
        shadowOf(home).clickMenuItem(6);
        return TestHost.next(home);
    }

    private static void login(LoginActivity login, String name, String password) throws Exception {
        ((TextView) login.findViewById(R.id.loginname_text)).setText(name);
        ((TextView) login.findViewById(R.id.password_text)).setText(password);
        // Clears the last toast, so the wait below sees only this attempt's answer.
        ShadowToast.reset();
        login.findViewById(R.id.login_btn).performClick();
        // Returns on either outcome, a toast or a started screen; peek does not consume the
        // intent, so the caller can still take it with TestHost.next.
        TestHost.waitFor("the answer", () -> toast() != null || shadowOf(login).peekNextStartedActivity() != null);
    }

    @Test
    public void switchUserLogsInStoresTheUserAndOpensTheirUserCentre() throws Exception {
        final LocalServer server = TestHost.device();
        UserCenterActivity centre = centreFromHome();
        centre.findViewById(R.id.change_user).performClick();
        LoginActivity login = TestHost.next(centre);
        // the stored local user is offered
        assertEquals(LBSApp.mUid, text(login, R.id.loginname_text));

        login(login, "xiaoming@example.com", "123456");
        assertEquals("loginname=xiaoming@example.com&password=123456", server.last("/login").text());
        assertEquals("[10001, 小明, 123456, xiaoming@example.com, 男, 1990-1-1, 13800000000]",
                String.valueOf(LBSApp.getApp().getUserInfoFromSharedPreference()));
        // Login then opens a user centre for the new user.
        centre = TestHost.next(login);
        assertEquals("10001", text(centre, R.id.user_name));
        final TabWidget tabs = centre.getTabWidget();
        // The fifth tab counts the created items; its 6 is waited for before the first tab's 0 is
        // checked.
        TestHost.waitFor("the counts", () -> tabText(tabs, 4).equals("6"));
        assertEquals("0", tabText(tabs, 0));
        // the items they created
        tabs.getChildTabViewAt(4).performClick();
        UserCenterPrivateActivity mine = TestHost.tabChild(centre);
        final ListView list = (ListView) mine.findViewById(R.id.listview_lv);
        // Seven entries for six titles, because of the one extra entry.
        TestHost.waitFor("their items", () -> list.getAdapter().getCount() == 7);
        assertEquals("唱歌好地方,买书好去处,校园漫步,周末看电影,火锅聚会,牛肉面真香,", titles(list));
        assertEquals("203.0.113.1", server.last("/useritem").host);
    }

    @Test
    public void loginAnswersWrongPasswordAndUnverifiedMailAndTheCentreOpensWithNoUser() throws Exception {
        final LocalServer server = TestHost.device();
        // no user stored yet: the centre still opens
        UserCenterActivity centre = TestHost.start(UserCenterActivity.class,
                new Intent(app(), UserCenterActivity.class));
        // With no stored user the name view is empty, but the count request is still sent.
        assertEquals("", text(centre, R.id.user_name));
        TestHost.waitFor("the counts", () -> server.last("/useritem") != null);
        centre.findViewById(R.id.change_user).performClick();
        LoginActivity login = TestHost.next(centre);
        assertEquals("", text(login, R.id.loginname_text));

        // With empty fields the toast is checked at once, without login(): the check runs before
        // any request is made.
        login.findViewById(R.id.login_btn).performClick();
        assertEquals("用户名不能为空", toast());
        // A wrong password and an unverified mail each get their own toast.
        login(login, "xiaoming@example.com", "654321");
        assertEquals("用户名或密码错误", toast());
        login(login, "xiaohong@example.com", "654321");
        assertEquals("请完成邮箱验证", toast());
        // A failed login starts no screen and stores no user.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(LBSApp.getApp().getUserInfoFromSharedPreference());
    }

    /** Taps a profile field, types into the editor it opens and taps OK; true when it was taken. */
    private static boolean edit(UserCompleteInfoActivity info, int field, String text) {
        // The editor is started for a result, so the intent is read from the profile screen and
        // the editor is started by hand with it.
        info.findViewById(field).performClick();
        ShadowActivity.IntentForResult r = shadowOf(info).getNextStartedActivityForResult();
        UseInfoChangeActivity e = TestHost.start(UseInfoChangeActivity.class, r.intent);
        ((TextView) e.findViewById(R.id.userinfochange_text)).setText(text);
        ShadowToast.reset();
        e.findViewById(R.id.userchagne_activity_OK_btn).performClick();
        // The editor finishes only when it accepts the text; a rejected text leaves it open with a
        // toast, and then no result is handed back.
        if (e.isFinishing()) {
            // Delivers the editor's result code and intent to the profile screen, as returning
            // from the editor would.
            shadowOf(info).receiveResult(r.intent, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        }
        return e.isFinishing();
    }

    @Test
    public void profileFieldsAreEditedCheckedAndSavedWithUserinfo() throws Exception {
        final LocalServer server = TestHost.device();
        UserCenterActivity centre = centreFromHome();
        final String uid = LBSApp.mUid, password = LBSApp.getApp().getUserInfoFromSharedPreference().get(2);
        centre.findViewById(R.id.user_to_complete_info).performClick();
        final UserCompleteInfoActivity info = TestHost.next(centre);
        assertEquals(uid, text(info, R.id.user_name));

        // Each field is tried once with a rejected value and then with an accepted one; for the
        // password, "abc" is too short (3 of 5-12 characters) and "abc_def" has the right length
        // but contains an underscore.
        assertFalse(edit(info, R.id.nickname, "小明!"));
        assertEquals("昵称含有非法字符，请重输", toast());
        assertTrue(edit(info, R.id.nickname, "小明明"));
        assertFalse(edit(info, R.id.pwd, "abc"));
        assertEquals("密码长度应为5-12个字符，请重输", toast());
        assertFalse(edit(info, R.id.pwd, "abc_def"));
        assertEquals("密码只能是数字和字母的组合,请重输", toast());
        assertTrue(edit(info, R.id.pwd, "newpass1"));
        assertFalse(edit(info, R.id.email, "xm@"));
        assertEquals("邮箱不合法", toast());
        assertTrue(edit(info, R.id.email, "xiaom@example.com"));
        assertFalse(edit(info, R.id.mobile_number, "1380000"));
        assertEquals("手机号不合法", toast());
        assertTrue(edit(info, R.id.mobile_number, "13912345678"));

        info.findViewById(R.id.birthday).performClick();
        ShadowActivity.IntentForResult r = shadowOf(info).getNextStartedActivityForResult();
        DateSelectActivity date = TestHost.start(DateSelectActivity.class, r.intent);
        ((DatePicker) date.findViewById(R.id.datepick)).updateDate(1991, 1, 3);
        date.findViewById(R.id.dateselect_save_btn).performClick();
        shadowOf(info).receiveResult(r.intent, shadowOf(date).getResultCode(), shadowOf(date).getResultIntent());
        assertEquals("1991-2-3", text(info, R.id.birthday));

        info.findViewById(R.id.gender).performClick();
        AlertDialog genders = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 1 of the gender dialog sets the gender field.
        shadowOf(genders).clickOnItem(1);
        assertEquals("女", text(info, R.id.gender));

        // The title-bar button uploads the whole profile.
        info.findViewById(R.id.activity_title_addnewitem_btn).performClick();
        TestHost.waitFor("the upload", () -> "上传成功".equals(toast()));
        LocalServer.Request sent = server.last("/userinfo");
        // The form carries the old password from the stored list next to the new one, and an image
        // part.
        assertEquals("{uid=" + uid + ", nickname=小明明, gender=女, birthday=1991-2-3, phone=13912345678, "
                + "mail=xiaom@example.com, newpasswd=newpass1, oldpasswd=" + password + ", images=1.png/}",
                sent.query.toString());
        assertTrue(sent.headers.get("content-type").startsWith("multipart/form-data"));
        // After the upload the stored list holds the new values, in the same order as before.
        assertEquals("[" + uid + ", 小明明, newpass1, xiaom@example.com, 女, 1991-2-3, 13912345678]",
                String.valueOf(LBSApp.getApp().getUserInfoFromSharedPreference()));

        // a change left unsaved is offered on back; the server now knows the new password
        assertTrue(edit(info, R.id.mobile_number, "13700001111"));
        ShadowToast.reset();
        // Going back with an unsaved change opens a dialog; its positive button uploads the
        // change.
        info.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("the second upload", () -> "上传成功".equals(toast()));
        // The old password sent is now newpass1, the one stored by the first upload.
        assertEquals("newpass1", server.last("/userinfo").query.get("oldpasswd"));
        assertEquals("13700001111", LBSApp.getApp().getUserInfoFromSharedPreference().get(6));
        // After the second upload the profile screen finishes.
        assertTrue(info.isFinishing());
    }

    /** Reopens the favourites as going back from a detail screen does. */
    private static CollectionTabActivity back() {
        // Takes the screen saved on top of the app's stack and starts it again with its extras, as
        // leaving a detail screen would; the detail screen itself is never run.
        Pair<Class<?>, Bundle> top = LBSApp.getApp().pop();
        return TestHost.start(CollectionTabActivity.class, new Intent(app(), top.first).putExtras(top.second));
    }

    private static POIEntity place(String name, String address, String poiid, String srctype) {
        POIEntity p = new POIEntity();
        p.setName(name);
        p.setAddress(address);
        p.setPOIId(poiid);
        // Every place gets the same coordinates.
        p.setX(116.3095);
        p.setY(39.9836);
        // srctype decides the screen a favourite opens: a station opens BusStationActivity, while
        // "poi" and "" both lead to POIDetailActivity in the test below.
        p.srctype = srctype;
        return p;
    }

    /** The list of the tab shown. */
    private static ListView shown(CollectionTabActivity fav) {
        android.view.ViewGroup box = (ViewGroup) fav.findViewById(android.R.id.tabcontent);
        // Returns the list of the first visible child of the tab content.
        for (int i = 0;; i++) {
            if (box.getChildAt(i).getVisibility() == View.VISIBLE) {
                return (ListView) box.getChildAt(i).findViewById(R.id.listview_lv);
            }
        }
    }

    private static String rows(ListView l) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            // Favourite rows are maps; only their "name" value is read.
            sb.append(((Map<?, ?>) l.getAdapter().getItem(i)).get("name")).append(',');
        }
        return sb.toString();
    }

    /** A finger held on a row until the long press, then lifted; then an action of the dialog. */
    private static void longPressAndChoose(ListView l, int row, int action) {
        // Runs pending layout work first, so the list has child views to press.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only visible rows, so the adapter position is shifted by the first
        // visible position.
        View v = l.getChildAt(row - l.getFirstVisiblePosition());
        float x = v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // One second held without moving is longer than the long-press timeout, so the long click
        // fires before the finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        l.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Picks the action at this index in the dialog the long press opened; index 0 deletes in
        // the test below.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(action);
    }

    @Test
    public void favouritesListPlacesAndBusLinesOpenTheirDetailAndAreDeletedByLongPress() throws Exception {
        // The server is only started here; the favourites come from the local database.
        TestHost.device();
        // bookmarked as POIDetail, BusStation and BusLineDetail do it
        DbHelper db = DbHelper.getInstance();
        db.savePOI(place("海底捞火锅(中关村店)", "海淀区中关村大街19号", "B001", "poi"));
        db.savePOI(place("北京大学", "海淀区颐和园路5号", "B009", "")); // reached from an item
        POIEntity station = place("中关村", "中关村", "S01", "station");
        station.setLine("332路;运通105");
        db.savePOI(station);
        BusLine line = new BusLine();
        line.mName = "332路";
        line.mLines = "{\"stations\":[{\"name\":\"颐和园\"},{\"name\":\"中关村\"}]}";
        line.mStartTime = "0530";
        line.mEndTime = "2300";
        line.mLen = "6.9";
        db.saveBusLine(line);

        HomeActivity home = StartTest.home();
        home.findViewById(R.id.homeactivity_collection_btn).performClick();
        CollectionTabActivity fav = TestHost.next(home);
        ListView places = shown(fav);
        // The list is in reverse order of saving: the last saved place comes first.
        assertEquals("中关村,北京大学,海底捞火锅(中关村店),", rows(places));

        places.performItemClick(null, 1, 1);
        Intent open = shadowOf(fav).getNextStartedActivity();
        assertEquals(POIDetailActivity.class.getName(), open.getComponent().getClassName());
        // The intent carries the POIEntity, which keeps its POI id.
        assertEquals("B009", ((POIEntity) open.getSerializableExtra("poi")).getPOIId());
        fav = back();
        places = shown(fav);
        places.performItemClick(null, 0, 0);
        open = shadowOf(fav).getNextStartedActivity();
        assertEquals(BusStationActivity.class.getName(), open.getComponent().getClassName());
        // A station opens with its name under "buslinename" and its lines under "bustotal".
        assertEquals("中关村", open.getStringExtra("buslinename"));
        assertEquals("332路;运通105", open.getStringExtra("bustotal"));

        fav = back();
        places = shown(fav);
        // Deletes row 2, the first place saved; a long press opens no detail screen.
        longPressAndChoose(places, 2, 0);
        assertNull(shadowOf(fav).getNextStartedActivity());
        assertEquals("中关村,北京大学,", rows(places));
        // The database holds the two places that are left.
        assertEquals(2, db.QueryAllPOIFavorite().size());

        // the bus tab
        ((TabWidget) fav.findViewById(android.R.id.tabs)).getChildTabViewAt(2).performClick();
        ListView lines = shown(fav);
        assertEquals("332路,", rows(lines));
        lines.performItemClick(null, 0, 0);
        open = shadowOf(fav).getNextStartedActivity();
        assertEquals(BusLineDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("332路", open.getStringExtra("buslinename"));
        // The line's stations JSON is passed on unchanged.
        assertEquals(line.mLines, open.getStringExtra("stations"));
        assertEquals("0530", open.getStringExtra("starttime"));

        fav = back();
        lines = shown(fav);
        assertEquals("332路,", rows(lines));
        longPressAndChoose(lines, 0, 0);
        assertNull(shadowOf(fav).getNextStartedActivity());
        // Deleting the last bus line empties the list but leaves the screen open.
        assertFalse(fav.isFinishing());
        assertEquals("", rows(lines));
        assertTrue(db.getAllBusLine().isEmpty());
    }
}
