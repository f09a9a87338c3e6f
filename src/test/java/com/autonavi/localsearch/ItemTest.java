/*
 * Drives the item screens end to end under Robolectric against a local server: creating an item
 * with photos, a title and tags; the item detail's marks, tags and image edits; hot items and near
 * tags in discovery; and a tag's item list. Every test begins with home(), which stores the server
 * in a field, and later steps read that server's last request for a path to check what the app
 * sent. camera() and album() play the outside camera and gallery apps. Each answers the activity's
 * started-for-result intent with a file that picture() writes, and the pictures counter makes each
 * file differ.
 */
package com.autonavi.localsearch;

import static com.autonavi.localsearch.TestHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.localsearch.model.ItemDetail;
import com.autonavi.localsearch.model.TagDetail;
import com.autonavi.search.net.POIEntity;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

/** Creating an item, its detail, discovery of hot items and near tags, a tag's detail. */
@RunWith(AppRunner.class)
public class ItemTest {

    /**
     * Set by home() from TestHost.device(), so home() must run before any check on server.
     */
    private LocalServer server;
    /**
     * Pictures made so far in this test. picture() reads and increments it, and album() names its
     * content address and file after it.
     */
    private int pictures;

    /** The app started by a returning user: start screen, then home with its user made. */
    private HomeActivity home() throws Exception {
        server = TestHost.device();
        // The first launch's screen, help per the comment, is handed to started() and left there;
        // only the second launch is followed with next() to HomeActivity.
        TestHost.started(TestHost.launch()); // help, the first time
        final HomeActivity home = TestHost.next(TestHost.launch());
        // Returns only once the recommended list holds an item, so callers may read
        // home.mData.get(0) at once.
        TestHost.waitFor("recommended items", () -> home.mData.size() > 0);
        return home;
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void choose(int item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(item);
        // Idling the main looper runs what the click posted, such as a started activity or a
        // second dialog, before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A picture file as a camera or an album would hold it. */
    private File picture(File f) throws Exception {
        Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        // The red channel steps by 40 for each picture: the first gets 0 and the second 40, so two
        // pictures in one test hold different bytes.
        b.eraseColor(Color.rgb(40 * pictures++, 120, 200));
        // The camera's output path may point into a folder that does not exist yet.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return f;
    }

    /** Picks the camera in the app's choice and answers as the camera app: a photo in the file asked for. */
    private void camera(Activity a) throws Exception {
        choose(0);
        // The latest activity started for result must be the capture intent; its EXTRA_OUTPUT
        // names the file where the app expects the photo.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
        picture(new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // No result data, because the photo already sits at the output path the app chose.
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the album and answers as the gallery app: the content address of a picture. */
    private void album(Activity a) throws Exception {
        choose(1);
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        // The content address and the file name both read pictures before picture() increments it,
        // so they share a number. For example, with pictures at 1 they are .../media/1 and
        // album1.jpg, and pictures then becomes 2.
        Uri uri = Uri.parse("content://media/external/images/media/" + pictures);
        File f = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "album" + pictures + ".jpg"));
        // Registers the file's bytes under that address, so when the app opens the uri through its
        // content resolver it reads this picture.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new FileInputStream(f));
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view under a root that shows this text. */
    private static boolean tap(View v, String text) {
        // Depth-first search: the view itself is checked before its children, which are visited in
        // order. The first match is clicked and its performClick result returned; false means no
        // view under the root shows the text.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v.performClick();
        }
        // The instanceof test in the loop condition also stops at views that are not groups, which
        // have no children.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (tap(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** The texts of a tag row container's tags. */
    private static String tags(View rows) {
        // texts() puts one text per line, so the lines 火车站 and 火锅 become 火车站,火锅.
        return TestHost.texts(rows).trim().replace('\n', ',');
    }

    @Test
    public void createsAnItemWithPhotosATitleAndSuggestedTags() throws Exception {
        HomeActivity home = home();
        // The submit button on home opens CreateItemActivity.
        click(home, R.id.homeactivity_submit_btn);
        final CreateItemActivity c = TestHost.next(home);
        // Two add-photo rounds, one through the camera and one through the album, each add one
        // path to mUserUpdateBitmapsDIR.
        click(c, R.id.create_item_activity_addphoto_btn);
        camera(c);
        click(c, R.id.create_item_activity_addphoto_btn);
        album(c);
        assertEquals(2, c.mUserUpdateBitmapsDIR.size());
        type(c, R.id.create_item_activity_title_et, "周末火锅");

        // One typed character brings up suggestions; the parent of the first suggestion row holds
        // all of them.
        type(c, R.id.create_item_activity_tag_et, "火");
        View suggested = (View) c.findViewById(R.id.auto_complete_tags_llayout1).getParent();
        assertEquals("火车站,火锅", tags(suggested));
        // Tapping a suggestion adds it as a tag without the add button.
        tap(suggested, "火锅");
        type(c, R.id.create_item_activity_tag_et, "实惠");
        click(c, R.id.create_item_activity_addtag_btn);
        type(c, R.id.create_item_activity_tag_et, "好吃");
        click(c, R.id.create_item_activity_addtag_btn);
        // A fourth tag is refused with the limit toast, so at most three stay, in the order added.
        type(c, R.id.create_item_activity_tag_et, "聚会");
        click(c, R.id.create_item_activity_addtag_btn);
        assertTrue(ShadowToast.showedToast("超过可输入标签上限"));
        assertEquals("火锅,实惠,好吃", tags((View) c.findViewById(R.id.added_tags_llayout1).getParent()));

        // OK sends /uploaditem with the tags joined by commas and the title in the query and both
        // photos as files, then finishes the screen.
        click(c, R.id.create_item_activity_OK_btn);
        TestHost.waitFor("the upload", () -> ShadowToast.showedToast("上传成功!"));
        // last() gives the newest request to the path, or null when none was made, which the next
        // test relies on.
        LocalServer.Request up = server.last("/uploaditem");
        assertEquals("203.0.113.10", up.host);
        assertEquals("火锅,实惠,好吃", up.query.get("tags"));
        assertEquals("周末火锅", up.query.get("title"));
        assertEquals(2, up.files().size());
        assertTrue(c.isFinishing());
    }

    @Test
    public void createItemSaysWhatIsMissingAndUploadsNoDroppedPhoto() throws Exception {
        HomeActivity home = home();
        click(home, R.id.homeactivity_submit_btn);
        CreateItemActivity c = TestHost.next(home);
        // The checks run in this order: title, then at least one tag, then at least one picture.
        // Each OK shows only the first check that fails.
        click(c, R.id.create_item_activity_OK_btn);
        assertEquals("请给图片添加名字", ShadowToast.getTextOfLatestToast());
        type(c, R.id.create_item_activity_title_et, "面馆");
        click(c, R.id.create_item_activity_OK_btn);
        assertEquals("请添加至少一个标签", ShadowToast.getTextOfLatestToast());
        // Six characters, one over the five allowed, so the tag is refused.
        type(c, R.id.create_item_activity_tag_et, "很好吃的面条");
        click(c, R.id.create_item_activity_addtag_btn);
        assertEquals("标签长度大于5，请重入", ShadowToast.getTextOfLatestToast());
        type(c, R.id.create_item_activity_tag_et, "拉面");
        click(c, R.id.create_item_activity_addtag_btn);
        // The same tag again is refused as a duplicate.
        type(c, R.id.create_item_activity_tag_et, "拉面");
        click(c, R.id.create_item_activity_addtag_btn);
        assertEquals("该标签已存在", ShadowToast.getTextOfLatestToast());
        click(c, R.id.create_item_activity_OK_btn);
        assertEquals("请至少添加一张图片", ShadowToast.getTextOfLatestToast());

        // a photo replaced, then deleted, leaves nothing to upload
        click(c, R.id.create_item_activity_addphoto_btn);
        camera(c);
        String first = c.mUserUpdateBitmapsDIR.get(0);
        AdapterView<?> gallery = c.findViewById(R.id.create_item_galley);
        // Tapping a photo opens a dialog where item 1 replaces it (here through the album) and
        // item 0 deletes it.
        gallery.performItemClick(null, 0, 0);
        choose(1);
        album(c);
        assertEquals(1, c.mUserUpdateBitmapsDIR.size());
        // A replacement takes the old path's place instead of adding a second entry.
        assertFalse(first.equals(c.mUserUpdateBitmapsDIR.get(0)));
        gallery.performItemClick(null, 0, 0);
        choose(0);
        assertEquals(0, c.mUserUpdateBitmapsDIR.size());
        // The reset makes the toast checked next come from this click, not from the earlier
        // identical one.
        ShadowToast.reset();
        click(c, R.id.create_item_activity_OK_btn);
        assertEquals("请至少添加一张图片", ShadowToast.getTextOfLatestToast());
        // Lets pending work run, so an upload started late would already be recorded before
        // asserting none.
        TestHost.settle();
        assertNull(server.last("/uploaditem"));
    }

    /** Opens the first recommended item of home. */
    private ItemDetailActivity firstItem(HomeActivity home) throws Exception {
        ListView list = home.findViewById(R.id.listview_home);
        // Row 0 of the home list, whose model the tests read as home.mData.get(0).
        list.performItemClick(null, 0, 0);
        return TestHost.next(home);
    }

    private static int count(Activity a, int id) {
        // Throws NumberFormatException if the view's text is not a plain integer.
        return Integer.parseInt(text(a, id));
    }

    @Test
    public void itemDetailShowsTheItemMovesItsCountersAndUpdatesIt() throws Exception {
        HomeActivity home = home();
        ItemDetail item = home.mData.get(0);
        final ItemDetailActivity d = firstItem(home);
        assertEquals(item.mTitle, text(d, R.id.item_detail_itemname));
        assertEquals(item.mPoiName, text(d, R.id.item_detail_poiname_tv));
        assertEquals(item.mAddress, text(d, R.id.item_detail_poiaddress_tv));
        // The starting counts, kept to measure each change a mark makes.
        int fav = item.mFav, good = item.mGood;
        assertEquals(fav, count(d, R.id.item_detail_fav_count_tv));
        assertEquals(item.mBad, count(d, R.id.item_detail_bad_count_tv));
        String tags = TestHost.texts(d.findViewById(R.id.item_detail_tags_ll));
        for (String t : item.mTags) {
            assertTrue(tags.contains(t));
        }
        // The counter reads position/total, so 1/2 means the first of two images is shown.
        TestHost.waitFor("the gallery", () -> "1/2".equals(text(d, R.id.item_detail_gallery_tv)));
        String big = item.mImagePlainUrl.get(0);
        // The large image is cached under LBSA/pic on external storage and named by the last path
        // segment of its plain URL, so .../a/b.jpg becomes LBSA/pic/b.jpg.
        final File cached = new File(Environment.getExternalStorageDirectory(),
                "LBSA/pic/" + big.substring(big.lastIndexOf('/') + 1));
        TestHost.waitFor("the picture in the image cache", () -> cached.exists());

        // The heart marks the item: fav rises by one and the heart is selected.
        click(d, R.id.item_detail_heart_iv);
        assertEquals(fav + 1, count(d, R.id.item_detail_fav_count_tv));
        assertTrue(d.findViewById(R.id.item_detail_heart_iv).isSelected());
        // Thumb up moves the single mark from heart to good, so fav returns to its start and good
        // rises by one. A second tap on the mark already held changes nothing.
        click(d, R.id.item_detail_thump_up_iv);
        click(d, R.id.item_detail_thump_up_iv);
        assertEquals(fav, count(d, R.id.item_detail_fav_count_tv));
        assertEquals(good + 1, count(d, R.id.item_detail_good_count_tv));
        assertFalse(d.findViewById(R.id.item_detail_heart_iv).isSelected());

        // Spaces around an existing tag still count as that tag, so input is trimmed before it is
        // compared.
        type(d, R.id.item_detail_input_et, " " + item.mTags.get(0) + " ");
        click(d, R.id.item_detail_addtag_btn);
        assertEquals("此标签已经存在,无需添加", ShadowToast.getTextOfLatestToast());
        type(d, R.id.item_detail_input_et, "新奇");
        click(d, R.id.item_detail_addtag_btn);
        // A new tag is put first in the tag row.
        assertTrue(TestHost.texts(d.findViewById(R.id.item_detail_tags_ll)).startsWith("新奇\n"));

        // The update carries only the tags added on this screen, the held mark as comment, and no
        // files, because no image changed.
        click(d, R.id.item_detail_addnewitem_all);
        TestHost.waitFor("the update", () -> ShadowToast.showedToast("更新成功!"));
        LocalServer.Request up = server.last("/updateitem");
        assertEquals(item.mID, up.query.get("itemid"));
        assertEquals("新奇", up.query.get("tags"));
        assertEquals("good", up.query.get("comment"));
        assertEquals(0, up.files().size());

        // Map opens MapViewActivity with a list starting with this item; the POI row opens
        // POIDetailActivity with a POIEntity named after the item's place.
        click(d, R.id.item_detail_tomap_btn);
        Intent map = shadowOf(d).getNextStartedActivity();
        assertEquals(MapViewActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(item.mID, ((List<ItemDetail>) map.getSerializableExtra("items")).get(0).mID);
        click(d, R.id.item_detail_poi);
        Intent poi = shadowOf(d).getNextStartedActivity();
        assertEquals(POIDetailActivity.class.getName(), poi.getComponent().getClassName());
        assertEquals(item.mPoiName, ((POIEntity) poi.getSerializableExtra("poi")).name);
    }

    /** Moves the item detail's gallery one page (1 forward, -1 back) as a finger would. */
    private static void swipe(Activity a, int step) {
        long t = SystemClock.uptimeMillis();
        // Forward drags from x 300 to 20 and back drags from 20 to 300, passing 160 halfway. All
        // events sit at y 200 and span 300 ms of event time.
        float from = step > 0 ? 300 : 20, to = step > 0 ? 20 : 300;
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, (from + to) / 2, 200, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, to, 200, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, to, 200, 0));
        // Idling lets the gallery settle on its new page before its counter is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void itemDetailUploadsOnlyTheImagesStillShownWhenLeft() throws Exception {
        final ItemDetailActivity d = firstItem(home());
        // Child 1 of gallery_rl is the view whose click opens the picture dialog for the page
        // shown.
        View gallery = ((ViewGroup) d.findViewById(R.id.gallery_rl)).getChildAt(1);
        swipe(d, 1);
        assertEquals("2/2", text(d, R.id.item_detail_gallery_tv));
        // Here the click leads straight to the source choice, and camera() adds a photo.
        gallery.performClick();
        camera(d);
        swipe(d, 1);
        gallery.performClick();
        album(d);
        assertEquals("3/4", text(d, R.id.item_detail_gallery_tv));
        // Two pages back reach the first image. There, item 1 replaces it with a camera photo,
        // which then asks for its source; one page on, item 0 deletes the page shown.
        swipe(d, -1);
        swipe(d, -1);
        gallery.performClick();
        choose(1);
        camera(d);
        swipe(d, 1);
        gallery.performClick();
        choose(0);
        // Three pictures remain after the one deletion.
        assertEquals("2/3", text(d, R.id.item_detail_gallery_tv));

        // Back alone sends /updateitem, and its request must carry exactly one file.
        d.onBackPressed();
        TestHost.waitFor("the update", () -> server.last("/updateitem") != null);
        assertEquals(1, server.last("/updateitem").files().size());
    }

    @Test
    public void aHeldMarkShowsWhenTheItemOpensAgainAndMovesToTheNewOne() throws Exception {
        HomeActivity home = home();
        ItemDetail item = home.mData.get(0);
        ItemDetailActivity d = firstItem(home);
        click(d, R.id.item_detail_heart_iv);
        click(d, R.id.item_detail_addnewitem_all);
        TestHost.waitFor("the update", () -> ShadowToast.showedToast("更新成功!"));
        assertEquals("fav", server.last("/updateitem").query.get("comment"));

        // opened again from the map, it is fetched anew with the user's mark
        Intent fromMap = new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class)
                .putExtra("item", item).putExtra("from", "MapActivity");
        // The extra from=MapActivity opens the detail as if from the map, which fetches the item
        // anew; waiting for the selected heart waits for that fetch.
        final ItemDetailActivity again = TestHost.start(ItemDetailActivity.class, fromMap);
        TestHost.waitFor("the item", () -> again.findViewById(R.id.item_detail_heart_iv).isSelected());
        int fav = count(again, R.id.item_detail_fav_count_tv), bad = count(again, R.id.item_detail_bad_count_tv);
        // The fetched count already includes this user's earlier fav.
        assertEquals(item.mFav + 1, fav);
        // Tapping the mark already held leaves the count as it is.
        click(again, R.id.item_detail_heart_iv);
        assertEquals(fav, count(again, R.id.item_detail_fav_count_tv));
        // Thumb down moves the mark: fav drops by one and bad rises by one.
        click(again, R.id.item_detail_thump_down_iv);
        assertEquals(fav - 1, count(again, R.id.item_detail_fav_count_tv));
        assertEquals(bad + 1, count(again, R.id.item_detail_bad_count_tv));
        // Without the reset, showedToast would still match the first update's toast and end the
        // wait at once.
        ShadowToast.reset();
        click(again, R.id.item_detail_addnewitem_all);
        TestHost.waitFor("the update", () -> ShadowToast.showedToast("更新成功!"));
        assertEquals("bad", server.last("/updateitem").query.get("comment"));
    }

    /** Waits for a list screen's answer to the request whose form holds this pair. */
    private void answered(String path, String key, String value) throws Exception {
        // Reads the request's form body, not its query. Each check calls server.last again, so a
        // newer request to the path takes the older one's place.
        TestHost.waitFor(path + " " + key + "=" + value,
                () -> server.last(path) != null && value.equals(server.last(path).form().get(key)));
        // Settling lets the screen handle the answer before its data is read.
        TestHost.settle();
    }

    private static int counted(List<TagDetail> tags) {
        int n = 0;
        for (TagDetail t : tags) {
            // The sum of item counts over all tags, used to show that a wider range counts more.
            n += t.mCount;
        }
        return n;
    }

    /** Home, then discovery with its near tab open. */
    TagNearActivity nearTags() throws Exception {
        HomeActivity home = home();
        click(home, R.id.homeactivity_discovery_btn);
        return nearTab(TestHost.next(home));
    }

    /** Discovery's near tab, once its first tags are in. */
    private TagNearActivity nearTab(DiscoveryTabActivity tabs) throws Exception {
        // Tab 1 is the near tab; switching to it sends its first /nearhottag with disrange 0.
        tabs.getTabHost().setCurrentTab(1);
        TagNearActivity near = TestHost.tabChild(tabs);
        answered("/nearhottag", "disrange", "0");
        return near;
    }

    /** Home's new-item button: a camera photo, a title and a tag, uploaded; then back home. */
    private HomeActivity upload(HomeActivity home, String title, String tag) throws Exception {
        click(home, R.id.homeactivity_submit_btn);
        CreateItemActivity c = TestHost.next(home);
        click(c, R.id.create_item_activity_addphoto_btn);
        camera(c);
        type(c, R.id.create_item_activity_title_et, title);
        type(c, R.id.create_item_activity_tag_et, tag);
        click(c, R.id.create_item_activity_addtag_btn);
        click(c, R.id.create_item_activity_OK_btn);
        TestHost.waitFor("the upload", () -> ShadowToast.showedToast("上传成功!"));
        // After the upload the create screen moves on to a new home, which the caller uses from
        // here.
        return TestHost.next(c);
    }

    @Test
    public void discoveryListsHotItemsByTimeAndCityAndNearTagsByDistance() throws Exception {
        // An item uploaded first gives today's list a known title.
        HomeActivity home = upload(home(), "今日新店", "新店");
        click(home, R.id.homeactivity_discovery_btn);
        DiscoveryTabActivity tabs = TestHost.next(home);
        // The hot tab is shown first, so its child is taken before any switch.
        final ItemHotActivity hot = TestHost.tabChild(tabs);
        answered("/hotrecommend", "timerange", "0");
        assertEquals("203.0.113.1", server.last("/hotrecommend").host);
        assertEquals("010", server.last("/hotrecommend").form().get("citycode"));
        assertEquals("北京", text(hot, R.id.item_list_common_city_btn));
        // Page 0 holds ten items, ordered by score from highest down.
        assertEquals(10, hot.mData.size());
        for (int i = 1; i < hot.mData.size(); i++) {
            assertTrue(hot.mData.get(i - 1).mScore >= hot.mData.get(i).mScore);
        }
        // Reaching the list end asks for page 1 and appends it.
        TestHost.scrollToEnd(hot.mListview);
        answered("/hotrecommend", "page", "1");
        assertTrue(hot.mData.size() > 10);

        // Radio 2 asks for timerange 1. Every ID then starts with u, and the upload is among the
        // items.
        click(hot, R.id.item_list_common_radio_btn2);
        answered("/hotrecommend", "timerange", "1");
        String titles = "";
        for (ItemDetail i : hot.mData) {
            assertTrue(i.mID + " is from today", i.mID.startsWith("u"));
            titles += i.mTitle + ",";
        }
        assertTrue(titles.contains("今日新店,"));

        click(hot, R.id.item_list_common_city_btn);
        // The chooser is started for result but not run, so the test starts it by hand and feeds
        // its result intent back.
        Intent asked = shadowOf(hot).getNextStartedActivityForResult().intent;
        ChooseCityActivity city = TestHost.start(ChooseCityActivity.class, asked);
        assertEquals("北京", text(city, R.id.current_city_tv));
        ((ListView) city.findViewById(R.id.city_lv)).performItemClick(null, 1, 1);
        // Picking row 1 finishes the chooser with that city.
        assertTrue(city.isFinishing());
        shadowOf(hot).receiveResult(asked, Activity.RESULT_OK, shadowOf(city).getResultIntent());
        // City code 021 goes out; that city has no items, so the list empties and the empty-list
        // toast shows.
        answered("/hotrecommend", "citycode", "021");
        assertEquals("上海", text(hot, R.id.item_list_common_city_btn));
        assertEquals(0, hot.mData.size());
        assertEquals("还没有人上传哦～快来添加吧", ShadowToast.getTextOfLatestToast());

        TagNearActivity near = nearTab(tabs);
        assertEquals("203.0.113.7", server.last("/nearhottag").host);
        // The sum at disrange 0. Radio 5 asks for disrange 4, which must give a larger sum, with
        // tags still ordered by count.
        int within1km = counted(near.mData);
        click(near, R.id.tag_list_common_radio_btn5);
        answered("/nearhottag", "disrange", "4");
        assertTrue(counted(near.mData) > within1km);
        for (int i = 1; i < near.mData.size(); i++) {
            assertTrue(near.mData.get(i - 1).mCount >= near.mData.get(i).mCount);
        }
        // Opening a tag passes the tag, searchtype 0 and the range now chosen, 4.
        near.mListview.performItemClick(null, 0, 0);
        Intent open = shadowOf(near).getNextStartedActivity();
        assertEquals(TagDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(near.mData.get(0).mTagName, ((TagDetail) open.getSerializableExtra("tag")).mTagName);
        assertEquals(0, open.getIntExtra("searchtype", -1));
        assertEquals(4, open.getIntExtra("disrange", -1));
    }

    @Test
    public void tagDetailPagesItsItemsPerRangeAndShowsThemOnTheMap() throws Exception {
        // The keyword search below is made after widening to disrange 4.
        TagNearActivity near = nearTags();
        click(near, R.id.tag_list_common_radio_btn5);
        answered("/nearhottag", "disrange", "4");
        type(near, R.id.search_tag_item_tx, "海淀");
        // Searching opens TagDetailActivity with the keyword as its title.
        click(near, R.id.search_tag_item_bt);
        final TagDetailActivity t = TestHost.next(near);
        answered("/searchtagdetail", "page", "0");
        assertEquals("海淀", server.last("/searchtagdetail").form().get("keyword"));
        assertEquals("海淀", text(t, R.id.tag_detail_title_tv));
        assertEquals(10, t.mData.size());
        assertTrue(TestHost.texts(t.mListview).contains(t.mData.get(0).mTitle));
        String header = text(t, R.id.tag_detail_count_tv);
        // The header reads 共N项|M分, and N is taken between the first character and 项, so 共23项|4分
        // gives 23.
        assertTrue(header, header.matches("共\\d+项\\|\\d+分"));
        final int total = Integer.parseInt(header.substring(1, header.indexOf('项')));
        // More than one page of ten, so a second page exists.
        assertTrue(total > 10);

        // the end of the list reached, the next page comes
        TestHost.scrollToEnd(t.mListview);
        answered("/searchtagdetail", "page", "1");
        // After page 1 the list holds every item, so all of them fit in two pages.
        assertEquals(total, t.mData.size());

        // Radio 1 asks for disrange 0, which gives fewer items and no distance given in 公里.
        click(t, R.id.tag_detail_radio_btn1);
        answered("/searchtagdetail", "disrange", "0");
        assertTrue(t.mData.size() > 0 && t.mData.size() < total);
        assertTrue(TestHost.texts(t.mListview).contains(t.mData.get(0).mTitle));
        for (ItemDetail i : t.mData) {
            assertFalse(i.mDistance, i.mDistance.contains("公里"));
        }

        // Map passes every listed item, with the extras zoomlever and center.
        click(t, R.id.tag_detail_map);
        Intent map = shadowOf(t).getNextStartedActivity();
        assertEquals(MapViewActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(t.mData.size(), ((List<?>) map.getSerializableExtra("items")).size());
        assertTrue(map.hasExtra("zoomlever") && map.hasExtra("center"));
    }
}
