package com.autonavi.localsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.model.ItemDetail;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** J24-J27: user centre, login and switch user, profile, favourites. */
@RunWith(AppRunner.class)
@Config(shadows = { Tabs.Activity.class, Tabs.Host.class, Tabs.Spec.class })
public class UserTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Home as StartActivity opens it. */
    private static HomeActivity home() {
        return TestHost.start(HomeActivity.class, new Intent(app(), HomeActivity.class));
    }

    private static String tabText(TabWidget w, int i) {
        return ((TextView) w.getChildTabViewAt(i).findViewById(R.id.tab_text)).getText().toString();
    }

    /** The item titles a user-centre tab lists. */
    private static String titles(ListView l) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < l.getAdapter().getCount() - 1; i++) {
            sb.append(((ItemDetail) l.getAdapter().getItem(i)).mTitle).append(',');
        }
        return sb.toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void userCentreShowsTabCountsAndListsMoreOnScrollingAndOpensAnItem() throws Exception {
        final LocalServer server = TestHost.device();
        // 小刚 signed in before: he marked eleven items fav and one good, and created none
        LBSApp.getApp().setUserInfoSharedPreference("10003", "小刚", "abc123", "xiaogang@example.com", "男",
                "1988-8-8", "13700000000");
        HomeActivity home = home();
        shadowOf(home).clickMenuItem(6);
        final UserCenterActivity centre = TestHost.next(home);
        assertEquals("10003", ((TextView) centre.findViewById(R.id.user_name)).getText().toString());
        final TabWidget tabs = centre.getTabWidget();
        TestHost.waitFor("the counts", () -> tabText(tabs, 0).equals("11"));
        assertEquals("1", tabText(tabs, 1));
        assertEquals("0", tabText(tabs, 2));
        assertEquals("0", tabText(tabs, 3));
        assertEquals("0", tabText(tabs, 4));
        assertEquals("uid=10003&commentstate=0&page=0&count=10", server.last("/useritem").text());

        UserCenterFavActivity fav = TestHost.tabChild(centre);
        final ListView list = (ListView) fav.findViewById(R.id.item_listview);
        TestHost.waitFor("the first page", () -> list.getAdapter().getCount() == 11);
        assertEquals("唱歌好地方,小火锅,买书好去处,湖边散步,校园漫步,快餐方便,周末看电影,烤鸭不错,下午咖啡,火锅聚会,",
                titles(list));
        // scrolled to the end and stopped: the next page
        list.setSelection(list.getAdapter().getCount() - 1);
        TestHost.settle();
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list,
                AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestHost.waitFor("the second page", () -> list.getAdapter().getCount() == 12);
        assertTrue(titles(list).endsWith("火锅聚会,牛肉面真香,"));
        assertEquals("uid=10003&commentstate=2&page=1&count=10", server.last("/useritem").text());

        list.performItemClick(null, 0, 0);
        Intent detail = shadowOf(fav).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("唱歌好地方", ((ItemDetail) detail.getSerializableExtra("item")).mTitle);

        // the good tab, on a tap of its indicator
        tabs.getChildTabViewAt(1).performClick();
        UserCenterGoodActivity good = TestHost.tabChild(centre);
        final ListView goods = (ListView) good.findViewById(R.id.listview_lv);
        TestHost.waitFor("the good items", () -> goods.getAdapter().getCount() == 2);
        assertEquals("公园晨练,", titles(goods));
    }
}
