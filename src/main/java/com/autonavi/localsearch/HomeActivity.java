/*
 * Drives the home screen of a local-search client: it binds the search, navigation and four
 * quick-search slot views, then loads a paged list of recommended items from the server. initData
 * restores the last known location and draws the quick-search slots from shared preferences. It
 * then either registers the user first (InitUserAsyncTask, which chains the other two tasks) or
 * runs the quick-search sync and recommendation tasks at once. Slot edits go through
 * changeCustomSearchButton, a managed dialog and onActivityResult, which save each change and set
 * mCustomSearchChanged so that onStop uploads the whole slot list on a background thread.
 * Recommendations page in as the list is scrolled to its end, and mPage, ITEM_PER_PAGE and
 * MAX_ITEM decide when paging stops.
 */
package com.autonavi.localsearch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.localsearch.adapter.CustomSearchTypeAdapter;
import com.autonavi.localsearch.imagecache.ImageCacheManager;
import com.autonavi.localsearch.listitemadapter.ItemDetailAdapter;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.localsearch.model.CustomSearchItem;
import com.autonavi.localsearch.model.ItemDetail;
import com.autonavi.localsearch.model.PoiCategories;
import com.autonavi.localsearch.model.QueryPoint;
import com.autonavi.localsearch.model.TagDetail;
import com.autonavi.localsearch.widget.AutoMarqueeTextView;
import com.autonavi.search.location.ApsLocationThread;
import com.autonavi.search.log.LogcatProcessor;
import com.autonavi.search.net.ParseItemEntity;
import com.autonavi.search.net.XMLFromServer;
import com.autonavi.search.util.ClientInfoUtil;
import com.autonavi.search.util.PackageUpdateUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * The activity is the click listener for every home button, the touch listener of the list and the
 * gesture listener for the screen, so the interface callbacks below all share this instance's
 * fields.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
        GestureDetector.OnGestureListener {
    /**
     * Ids passed to showDialog and matched in onCreateDialog: CUSTOM_SEARCH_DIALOG picks the kind
     * of quick search, and CUSTOM_SEARCH_UPDATE_DIALOG offers delete or modify for a filled slot.
     */
    public static final int CUSTOM_SEARCH_DIALOG = 0;
    public static final int CUSTOM_SEARCH_UPDATE_DIALOG = 1;
    public static final int RETRY_TO_GET_UID = 2;
    /**
     * Order matters: onCreateDialog maps index 0 to the tag editor and index 1 to the place
     * editor.
     */
    public static final CharSequence[] mCustomSearchDialog_items = { "添加标签搜索", "添加地点搜索" };
    public EditText mSearchImgText;// 搜索框
    public Button mSearchImgbtn;// 地理位置图标

    public Button mFindBtn; // 发现按钮

    public Button mLineBtn; // 收藏按钮

    public Button mRouteBtn; // 路线按钮

    /**
     * Starts as a task that is never executed, so its status is PENDING and the first "not
     * RUNNING" check replaces it and runs the replacement. Each page load needs a fresh instance
     * because an AsyncTask can execute only once.
     */
    MainpageRecommendAsynTask mTask = new MainpageRecommendAsynTask();

    /**
     * Dirty flag for the quick-search slots. Delete and a successful editor result set it; onStop
     * reads it and clears it.
     */
    private boolean mCustomSearchChanged = false;

    /**
     * Slot number, 1 to 4, of the quick-search button being edited. changeCustomSearchButton sets
     * it, and the dialog handlers and onActivityResult read it later.
     */
    public int mCurrentPos = -1;

    /**
     * Index 0 deletes the slot and index 1 reopens the type dialog to modify it; the handler in
     * onCreateDialog relies on this order.
     */
    private final CharSequence[] ACTIONS_CUSTOMER_SEARCH = { "删除", "修改" };
    // 创建条目
    public Button mAddItem;

    // 快捷搜索按钮
    public ImageView mAddBtn1, mAddBtn2, mAddBtn3, mAddBtn4;
    public AutoMarqueeTextView mAddTv1, mAddTv2, mAddTv3, mAddTv4;
    /**
     * Together with mCurrentTv, these are the views that setCustomSearchButton redraws.
     * changeCustomSearchButton sets them in the same call as mCurrentPos, so all three refer to
     * one slot.
     */
    public ImageView mCurrentSelectBtn;// 当前点击的快捷按钮
    public AutoMarqueeTextView mCurrentTv;// 当前点击的快捷按钮对应的TextView

    public ListView mRecommendItemList; // 推荐条目
    /**
     * The same list instance is handed to mAdapter, so new rows appear only after items are
     * appended here and notifyDataSetChanged is called.
     */
    public List<ItemDetail> mData;
    public ItemDetailAdapter mAdapter;

    private GestureDetector mGestureDetector;

    private TextView mTextNoNetwork; // 提示没网络信息

    /**
     * Coordinate strings. completeMainPageRecommendURL writes longitude to mx and latitude to my,
     * while refreshAdView writes them the other way round.
     */
    public String mx, my;

    Location mlocation;

    /**
     * Location sent with item creation, place searches and tag searches. initData fills it in
     * degrees only when a last location exists; otherwise it keeps QueryPoint's defaults.
     */
    private QueryPoint mParamPoint;

    // 更新升级用
    private PackageUpdateUtil mUpdater;

    public int ITEM_PER_PAGE = 10;
    /**
     * Upper bound on items, starting at 50 so that 5 pages of 10 can be shown. It is lowered to
     * the real total when a page comes back short, and that lower value also stops further loads
     * in MainpageRecommendAsynTask.onPreExecute.
     */
    public int MAX_ITEM = 50; // 获取50条数据，按每页10条显示，可以显示5页数据

    private ImageView mLoadingIvInit;

    /**
     * Index of the last visible row, computed in onScroll and compared with the adapter's last
     * index to detect the end of the list.
     */
    int mVisibleLastIndex = 0; // 最后的可视项索引

    int mVisibleItemCount; // 当前窗口可见项总数

    /**
     * Index of the next recommendation page to request; it advances only after a page has been
     * appended.
     */
    public int mPage = 0;

    public boolean mCanLoading = false;// 是否可以点击loading
    /**
     * The handler is created with the activity on the main thread, so refreshAdView runs on the UI
     * thread whatever message arrives. fetchLocation hands it to ApsLocationThread.
     */
    Handler mLocHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            refreshAdView();

        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // The quick-search slots are synced only when they changed. The upload runs on a plain
        // thread because it is a blocking network call and onStop runs on the UI thread.
        if (mCustomSearchChanged) {
            new Thread() {
                public void run() {
                    updateCustomSearch();
                }
            }.start();
        }
        // The flag is cleared as soon as the thread starts, so the next stop uploads only if the
        // slots change again.
        mCustomSearchChanged = false;
        ImageCacheManager.getInstance().cleanCache();

        mAdapter.notifyDataSetChanged();
    }

    // UI///////////////////
    protected int getContentAreaLayoutId() {
        return R.layout.homeactivity;
    }

    @Override
    protected void initComponent() {

        mLoadingIvInit = (ImageView) findViewById(R.id.homeactivity_loading);
        // The loading image keeps spinning until MainpageRecommendAsynTask gets a reply or a task
        // finds no network and hides it.
        Animation menuLoadingAnimation = AnimationUtils.loadAnimation(this, R.anim.gallery_loading);
        mLoadingIvInit.startAnimation(menuLoadingAnimation);

        mLoadingIvInit.setVisibility(View.VISIBLE);

        mSearchImgText = (EditText) findViewById(R.id.search_edit_iv);

        mSearchImgbtn = (Button) findViewById(R.id.map_location_iv);

        mFindBtn = (Button) findViewById(R.id.homeactivity_discovery_btn);

        mLineBtn = (Button) findViewById(R.id.homeactivity_collection_btn);

        mRouteBtn = (Button) findViewById(R.id.homeactivity_line_btn);

        mTextNoNetwork = ((TextView) findViewById(R.id.homeactivity_nonetwork_tv));

        // 添加条目按钮
        mAddItem = (Button) findViewById(R.id.homeactivity_submit_btn);

        // 快捷搜索添加按钮
        mAddBtn1 = (ImageView) findViewById(R.id.add1_btn);
        mAddBtn2 = (ImageView) findViewById(R.id.add2_btn);
        mAddBtn3 = (ImageView) findViewById(R.id.add3_btn);
        mAddBtn4 = (ImageView) findViewById(R.id.add4_btn);

        // 快捷搜索添加标签
        mAddTv1 = (AutoMarqueeTextView) findViewById(R.id.add1_tv);
        mAddTv2 = (AutoMarqueeTextView) findViewById(R.id.add2_tv);
        mAddTv3 = (AutoMarqueeTextView) findViewById(R.id.add3_tv);
        mAddTv4 = (AutoMarqueeTextView) findViewById(R.id.add4_tv);

        mData = new ArrayList<ItemDetail>();
        mRecommendItemList = (ListView) findViewById(R.id.listview_home);
        // The adapter receives mData by reference, plus the item limit and page size. MAX_ITEM is
        // passed by value here, so later reductions are pushed to the adapter with setMaxNum.
        mAdapter = new ItemDetailAdapter(this, mData, MAX_ITEM, ITEM_PER_PAGE, DiscoveryTabActivity.class, "想看更多...");

        mRecommendItemList.setAdapter(mAdapter);

        mAddBtn1.setOnClickListener(this);
        mAddBtn2.setOnClickListener(this);
        mAddBtn3.setOnClickListener(this);
        mAddBtn4.setOnClickListener(this);

        mAddItem.setOnClickListener(this);

        mAddTv1.setOnClickListener(this);
        mAddTv2.setOnClickListener(this);
        mAddTv3.setOnClickListener(this);
        mAddTv4.setOnClickListener(this);

        // Long-pressing a filled slot's label opens the delete-or-modify dialog for that slot. The
        // numbers 1 to 4 are the slot positions stored as pos in each CustomSearchItem.
        mAddTv1.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                changeCustomSearchButton(1, mAddBtn1, mAddTv1, CUSTOM_SEARCH_UPDATE_DIALOG);
                return true;
            }
        });
        mAddTv2.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                changeCustomSearchButton(2, mAddBtn2, mAddTv2, CUSTOM_SEARCH_UPDATE_DIALOG);
                return true;
            }
        });
        mAddTv3.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                changeCustomSearchButton(3, mAddBtn3, mAddTv3, CUSTOM_SEARCH_UPDATE_DIALOG);
                return true;
            }
        });
        mAddTv4.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                changeCustomSearchButton(4, mAddBtn4, mAddTv4, CUSTOM_SEARCH_UPDATE_DIALOG);
                return true;
            }
        });

        mFindBtn.setOnClickListener(this);

        mSearchImgbtn.setOnClickListener(this);
        mSearchImgText.setOnClickListener(this);
        mLineBtn.setOnClickListener(this);
        mRouteBtn.setOnClickListener(this);

        // Fed from onTouchEvent; because this activity is the listener, horizontal flings end up
        // in onFling.
        mGestureDetector = new GestureDetector(this);
    }

    /**
     * 工作自定义搜素时弹出的对话框
     */
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs are built once per id and reused by later showDialog calls. The handlers
        // below therefore read mCurrentPos and the mCurrent views when tapped, not when the dialog
        // is built.
        switch (id) {
        case CUSTOM_SEARCH_DIALOG:
            AlertDialog.Builder builder_csd = new AlertDialog.Builder(this);
            builder_csd.setTitle("选择类型");
            builder_csd.setItems(mCustomSearchDialog_items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {
                        Intent i1 = new Intent(HomeActivity.this, CustomizeSearchTagActivity.class);
                        // Both editors use request code 20. onActivityResult does not check the
                        // code and applies any OK result to the slot in mCurrentPos.
                        startActivityForResult(i1, 20);
                    } else if (item == 1) {
                        Intent i2 = new Intent(HomeActivity.this, CustomizeSearchPOIActivity.class);
                        startActivityForResult(i2, 20);
                    }
                    dialog.dismiss();
                }
            });
            AlertDialog csdlg = builder_csd.create();

            return csdlg;

        case CUSTOM_SEARCH_UPDATE_DIALOG:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("请选择：");
            builder.setItems(ACTIONS_CUSTOMER_SEARCH, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {
                    case 0:// 删除
                        // Type -1 marks an empty slot: it is stored with an empty keyword and the
                        // add image is shown again.
                        setCustomSearchButton(-1, "", mCurrentPos);
                        mCustomSearchChanged = true;
                        break;
                    case 1:// 修改
                        // Modify reuses the type dialog, so a changed slot is replaced through the
                        // same editor path as a new one.
                        showDialog(CUSTOM_SEARCH_DIALOG);
                        break;
                    default:
                        break;
                    }
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            return dialog;

        default:
            break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results change the slot, and data is read without a null check.
        if (resultCode == RESULT_OK) { // 返回修改后的数据
            mCustomSearchChanged = true;
            String keyword = data.getStringExtra("keyword");
            // A missing "type" extra defaults to -1, which empties the slot just as delete does.
            int type = data.getIntExtra("type", -1);
            setCustomSearchButton(type, keyword, mCurrentPos);
        }
    }

    /**
     * 捕捉手机的back键，弹出对话框
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is consumed, not auto-repeats while the key is held. It shows
        // dialog 1503 instead of passing the key to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            showDialog(1503);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void initData() {

        mParamPoint = new QueryPoint();

        LBSApp.getApp().recoverLocation();
        if (LBSApp.mMapData.mMyLocation != null) {
            // Degrees come from the E6 integers divided by 1e6; for example, 39908000 becomes
            // 39.908.
            double lat = ((double) LBSApp.mMapData.mMyLocation.getLatitudeE6() / 1e6);
            double lng = ((double) LBSApp.mMapData.mMyLocation.getLongitudeE6() / 1e6);
            mParamPoint.mLat = lat;
            mParamPoint.mLng = lng;
        }
        // Slots are drawn from shared preferences first, so they show the saved values before the
        // server copy arrives.
        initCustomSearchButton();

        LBSApp.getApp().getMyLocationPOI();

        // With no stored user, the uid is fetched first and InitUserAsyncTask starts the other two
        // tasks itself, because both requests send LBSApp.mUid.
        if (LBSApp.getApp().getUserInfoFromSharedPreference() == null) {
            new InitUserAsyncTask().execute();
        } else {
            // 并发执行
            // 自定义搜索
            new CustomQuickSearchAsynTask().execute();
            // 主页推荐
            if (mTask.isCancelled() || (mTask.getStatus() != AsyncTask.Status.RUNNING)) {
                // The task is replaced only when none is in flight. A second concurrent task would
                // request the same mPage and append a duplicate page.
                mTask = null;
                mTask = new MainpageRecommendAsynTask();
                mTask.execute();
            }

        }

        mRecommendItemList.setOnTouchListener(this);
        mAdapter.notifyDataSetChanged();

        mRecommendItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Ignores taps on rows past the end of mData, since the adapter's row count can
                // differ from the data size.
                if (position < mData.size()) {
                    openItemDetailActivity(position);

                }
            }
        });

        mRecommendItemList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int itemsLastIndex = mAdapter.getCount() - 1; // 数据集最后一项的索引
                int lastIndex = itemsLastIndex;

                Log.i("LOADMORE111", "loading...");
                // The next page loads only when scrolling has stopped with the adapter's last row
                // visible. Example: with 10 rows, a first visible row of 5 and 5 visible rows give
                // mVisibleLastIndex 9, which equals getCount() - 1, so a page is requested if no
                // task is running.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mVisibleLastIndex == lastIndex) {
                    // 滑动到最底部时加载下一页

                    Log.i("LOADMORE", "loading...");
                    if (mTask.isCancelled() || (mTask.getStatus() != AsyncTask.Status.RUNNING)) {
                        mTask = null;
                        mTask = new MainpageRecommendAsynTask();
                        mTask.execute();
                    }

                }
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mVisibleLastIndex == lastIndex
                        && mVisibleLastIndex == (MAX_ITEM - 1)) {

                }

            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mVisibleItemCount = visibleItemCount;
                // Example: firstVisibleItem 3 and visibleItemCount 7 give a last visible index of
                // 9.
                mVisibleLastIndex = firstVisibleItem + visibleItemCount - 1;
            }
        });

    }

    public void openDiscoveryActivity() {
        Intent i = new Intent(this, DiscoveryTabActivity.class);
        startActivity(i);
    }

    public void onClick(View v) {

        // Reloads the shared slot list from preferences before every click, so openSearchTag and
        // the dialogs see the latest saved slots.
        LBSApp.mCustomSearch = LBSApp.getApp().getCustomSharedPreference();

        switch (v.getId()) {
        case R.id.search_edit_iv:
            // The search box opens tab 0 of the search screen; the homeactivity_line_btn case
            // below opens tab 1 of the same screen.
            openSearchTabActivity(0);
            break;
        case R.id.map_location_iv:
            openMapViewActivity();
            break;
        case R.id.homeactivity_discovery_btn:
            openDiscoveryActivity();
            break;
        case R.id.homeactivity_line_btn:
            openSearchTabActivity(1);
            break;
        case R.id.homeactivity_collection_btn:
            openCollectionTabActvity();
            break;
        case R.id.homeactivity_submit_btn:
            // 创建条目
            onCreateItem();
            break;
        // The add image of an empty slot goes straight to the type dialog for slot 1.
        case R.id.add1_btn:
            // 设置快捷搜索 ：设置第一个快捷按钮
            changeCustomSearchButton(1, mAddBtn1, mAddTv1, CUSTOM_SEARCH_DIALOG);
            break;
        // Labels use zero-based list indexes, so slot 1's label opens entry 0.
        case R.id.add1_tv:
            // 打开第一个快捷搜索栏目
            openSearchTag(0);
            break;
        case R.id.add2_btn:
            changeCustomSearchButton(2, mAddBtn2, mAddTv2, CUSTOM_SEARCH_DIALOG);
            break;
        case R.id.add2_tv:
            openSearchTag(1);
            break;
        case R.id.add3_btn:
            changeCustomSearchButton(3, mAddBtn3, mAddTv3, CUSTOM_SEARCH_DIALOG);
            break;
        case R.id.add3_tv:
            openSearchTag(2);
            break;
        case R.id.add4_btn:
            changeCustomSearchButton(4, mAddBtn4, mAddTv4, CUSTOM_SEARCH_DIALOG);
            break;
        case R.id.add4_tv:
            openSearchTag(3);
            break;
        default:
            ;
        }
    }

    private void openCollectionTabActvity() {
        Intent i = new Intent(this, CollectionTabActivity.class);
        startActivity(i);
    }

    private void onCreateItem() {
        Intent i = new Intent(HomeActivity.this, CreateItemActivity.class);
        // Passes mParamPoint, which still holds QueryPoint's defaults if no location was known
        // when initData ran.
        i.putExtra("loc", mParamPoint);
        startActivity(i);
    }

    public void openSearchTag(int index) {
        LBSApp.mCustomSearch = LBSApp.getApp().getCustomSharedPreference();

        // Assumes the saved list is ordered by slot, so that index 0 holds slot 1; an index past
        // the list's size throws.
        CustomSearchItem item = LBSApp.mCustomSearch.get(index);

        Intent i = null;

        // Type 0 is a place search; any other type value is treated as a tag search.
        if (item.type == 0) { // 地点搜索
            // A null result from matchType means the keyword names no category, so a plain keyword
            // search is used.
            String flagstr = CustomSearchTypeAdapter.matchType(item.keyword);
            if (flagstr != null) {
                flagstr = flagstr.trim();
            }
            if (flagstr == null) {
                // 关键字搜索
                i = new Intent(this, SearchResultActivity.class);
                i.putExtra("keyword", item.keyword);
                i.putExtra("localsearch", "localsearch");
            } else {
                int catecode = -1;
                int subcatecode = -1;

                // Sub-categories are scanned first and top-level categories second, and later
                // matches overwrite earlier ones, so a top-level match wins with subcatecode 0.
                // Example: a name found only at SubPoiType[2][5] gives catecode 2 and subcatecode
                // 5.
                for (int k = 0; k < PoiCategories.SubPoiType.length; k++) {
                    for (int j = 0; j < PoiCategories.SubPoiType[k].length; j++) {
                        if (flagstr.equalsIgnoreCase(PoiCategories.SubPoiType[k][j])) {
                            catecode = k;
                            subcatecode = j;
                        }
                    }
                }
                for (int l = 0; l < PoiCategories.PoiType.length; l++) {
                    if (flagstr.equalsIgnoreCase(PoiCategories.PoiType[l])) {
                        catecode = l;
                        subcatecode = 0;
                    }
                }

                // Category search is used only when the trimmed keyword itself equals the matched
                // name, ignoring case. Any other keyword falls back to a keyword search.
                if ((catecode != -1) && (subcatecode != -1) && item.keyword.trim().equalsIgnoreCase(flagstr)) { // 找到对应的快捷搜索的分类。
                    i = new Intent(this, SearchResultDistanceActivity.class);
                    i.putExtra("keyword", item.keyword);
                    i.putExtra("catecode", catecode);
                    i.putExtra("subcatecode", subcatecode);
                    i.putExtra("point", mParamPoint);
                    i.putExtra("localsearch", true);
                } else { // 没有找到对应的快捷搜索的分类，按照关键字查询。
                    i = new Intent(this, SearchResultActivity.class);
                    i.putExtra("keyword", item.keyword);
                    i.putExtra("localsearch", "localsearch");
                }
            }
        } else { // 标签搜索
            // A tag search sends mParamPoint's longitude as X and its latitude as Y.
            i = new Intent(this, TagDetailActivity.class);
            TagDetail tagdetail = new TagDetail();
            tagdetail.mTagName = item.keyword;
            tagdetail.X = mParamPoint.mLng;
            tagdetail.Y = mParamPoint.mLat;
            i.putExtra("tag", tagdetail);
        }

        if (i != null) {
            startActivity(i);
        }

    }

    /**
     * Records which slot and views the coming dialog acts on, then shows it. The dialog handlers
     * and onActivityResult depend on these three fields.
     */
    public void changeCustomSearchButton(int pos, ImageView image, AutoMarqueeTextView txt, int dialogtype) {
        mCurrentPos = pos;
        mCurrentSelectBtn = image;
        mCurrentTv = txt;
        showDialog(dialogtype);
    }

    // ///////////////////////////////
    // Gesture events
    // ///////////////////////////////
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no child view consumed reach here. The list's onTouch returns false,
        // so the list keeps its own scrolling.
        return mGestureDetector.onTouchEvent(event);
    }

    public boolean onDown(MotionEvent e) {

        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // A horizontal travel of more than 30 pixels counts. A swipe from x 200 to x 150 (50
        // pixels left) opens the collection screen, and a swipe right opens the map. The method
        // returns false either way.
        if (e1.getX() - e2.getX() > 30) {
            openFavorityActivity();
        } else if (e2.getX() - e1.getX() > 30) {
            openMapViewActivity();
        }
        return false;
    }

    public void onLongPress(MotionEvent e) {

    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    public void openMapViewActivity() {
        Intent i = new Intent(this, MapViewActivity.class);
        startActivity(i);
    }

    public void openFavorityActivity() {

        Intent i = new Intent(this, CollectionTabActivity.class);
        startActivity(i);
    }

    public void openPOIDetailActivity(int index) {
        Intent i = new Intent(this, POIDetailActivity.class);
        startActivity(i);
    }

    public void openItemDetailActivity(int index) {
        Intent i = new Intent(this, ItemDetailActivity.class);
        // Passes a new ItemDetail built from the tapped entry rather than the entry held in mData.
        ItemDetail detail = new ItemDetail(mData.get(index));
        i.putExtra("item", detail);
        startActivity(i);
    }

    public void openCustomSearchActivity() {
        Intent i1 = new Intent(this, CustomizeSearchPOIActivity.class);
        startActivity(i1);
    }

    private void fetchLocation() {

        ApsLocationThread aps = new ApsLocationThread(mLocHandler);
        aps.start();
    }

    /**
     * 设置位置，同步就行
     */
    private void refreshAdView() {
        LBSApp.getApp().recoverCityCode();
        String mMyCityCode = LBSApp.mMapData.mMyCityCode;

        // Expects mMyLocation to be set; unlike initData, this method does not check it for null.
        double lat = ((double) LBSApp.mMapData.mMyLocation.getLatitudeE6() / 1e6);
        double lng = ((double) LBSApp.mMapData.mMyLocation.getLongitudeE6() / 1e6);

        mx = Double.toString(lat);
        my = Double.toString(lng);

    }

    public String completeInitUserURL() {

        ClientInfoUtil info = ClientInfoUtil.getInstance();
        String para = info.toStringForInitUsr();
        return para;
    }

    public String completeCoustomQuickSearchURL() {
        // The quick-search request identifies the user only by uid, so LBSApp.mUid must already be
        // filled by InitUserAsyncTask or the stored user info.
        String uid = LBSApp.mUid;
        String para = "uid=" + uid;
        return para;
    }

    public String completeMainPageRecommendURL() {
        LBSApp.LOGGER.error("LBSApp.mMapData.mMyLocation  befor");

        // Runs on the background thread, and doInBackground calls it three times (for the log, the
        // fetch and the response log), so each call re-reads the location and rewrites mx and my.
        LBSApp.getApp().recoverLocation();

        double lat = ((double) LBSApp.mMapData.mMyLocation.getLatitudeE6() / 1e6);
        double lng = ((double) LBSApp.mMapData.mMyLocation.getLongitudeE6() / 1e6);

        LBSApp.LOGGER.error("LBSApp.mMapData.mMyLocation.getLatitudeE6() end");

        mx = Double.toString(lng);
        my = Double.toString(lat);

        String uid = LBSApp.mUid;

        // Example: uid u1, longitude 116.397, latitude 39.908 and page 0 give
        // "uid=u1&x=116.397&y=39.908&page=0&count=10", with x carrying longitude and y latitude.
        String para = String.format("uid=%1$s&x=%2$s&y=%3$s&page=%4$s&count=%5$s", uid, mx.toString(), my.toString(),
                mPage + "", ITEM_PER_PAGE);

        return para;
    }

    public void showSelectDialog() {

    }

    /**
     * Each saved entry's pos (1 to 4) selects a slot. Type -1 shows the add image and hides the
     * label; any other type shows the keyword as the label. Positions outside 1 to 4 are ignored,
     * and slots with no entry keep their current visibility.
     */
    public void initCustomSearchButton() {
        LBSApp.mCustomSearch = LBSApp.getApp().getCustomSharedPreference();
        for (CustomSearchItem x : LBSApp.mCustomSearch) {
            switch (x.pos) {
            case 1:
                if (x.type != -1) {
                    mAddBtn1.setVisibility(View.GONE);
                    mAddTv1.setVisibility(View.VISIBLE);
                    mAddTv1.setText(x.keyword);

                } else {
                    mAddBtn1.setVisibility(View.VISIBLE);
                    mAddTv1.setVisibility(View.GONE);
                }
                break;
            case 2:
                if (x.type != -1) {
                    mAddBtn2.setVisibility(View.GONE);
                    mAddTv2.setVisibility(View.VISIBLE);
                    mAddTv2.setText(x.keyword);

                } else {
                    mAddBtn2.setVisibility(View.VISIBLE);
                    mAddTv2.setVisibility(View.GONE);
                }
                break;
            case 3:
                if (x.type != -1) {
                    mAddBtn3.setVisibility(View.GONE);
                    mAddTv3.setVisibility(View.VISIBLE);
                    mAddTv3.setText(x.keyword);

                } else {
                    mAddBtn3.setVisibility(View.VISIBLE);
                    mAddTv3.setVisibility(View.GONE);
                }
                break;
            case 4:
                if (x.type != -1) {
                    mAddBtn4.setVisibility(View.GONE);
                    mAddTv4.setVisibility(View.VISIBLE);
                    mAddTv4.setText(x.keyword);

                } else {
                    mAddBtn4.setVisibility(View.VISIBLE);
                    mAddTv4.setVisibility(View.GONE);
                }
                break;
            default:
                break;
            }
        }
    }

    public void setCustomSearchButton(int type, String keyword, int pos) {

        // Saves to preferences first, then redraws the views stored by the last
        // changeCustomSearchButton call, so that call and this pos must refer to the same slot.
        LBSApp.getApp().setCustomSharedPreference(type, keyword, pos);
        if (type != -1) {
            mCurrentSelectBtn.setVisibility(View.GONE);
            mCurrentTv.setVisibility(View.VISIBLE);
            mCurrentTv.setText(keyword);
        } else {
            mCurrentSelectBtn.setVisibility(View.VISIBLE);
            mCurrentTv.setVisibility(View.GONE);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item ids 2 to 13 are the keys onOptionsItemSelected switches on. Group 1 holds the
        // navigation entries and group 2 the rest, all of group 2 with order 6.
        MenuItem bt_search = menu.add(1, 2, 1, "搜索");
        bt_search.setIcon(getResources().getDrawable(R.drawable.menu_sousuo));

        MenuItem bt_find = menu.add(1, 3, 2, "发现");
        bt_find.setIcon(getResources().getDrawable(R.drawable.menu_find));

        MenuItem bt_map = menu.add(1, 4, 3, "地图");
        bt_map.setIcon(getResources().getDrawable(R.drawable.menu_map));

        MenuItem bt_line = menu.add(1, 5, 4, "收藏");
        bt_line.setIcon(getResources().getDrawable(R.drawable.menu_shoucang));

        MenuItem bt_my = menu.add(2, 6, 6, "用户");
        bt_my.setIcon(getResources().getDrawable(R.drawable.menu_gengduo));

        MenuItem bt_upgrade_item = menu.add(2, 8, 6, "升级");
        bt_upgrade_item.setIcon(getResources().getDrawable(R.drawable.menu_gengduo));

        MenuItem bt_about_item = menu.add(2, 9, 6, "关于");
        bt_about_item.setIcon(getResources().getDrawable(R.drawable.menu_gengduo));

        MenuItem bt_copyright_item = menu.add(2, 10, 6, "服务条款");
        bt_copyright_item.setIcon(getResources().getDrawable(R.drawable.menu_gengduo));

        MenuItem bt_aboutus_item = menu.add(2, 11, 6, "帮助");
        bt_aboutus_item.setIcon(getResources().getDrawable(R.drawable.menu_gengduo));

        MenuItem bt_test_item = menu.add(2, 12, 6, "提交错误日志");
        bt_test_item.setIcon(getResources().getDrawable(R.drawable.menu_gengduo));

        MenuItem bt_quit_item = menu.add(2, 13, 6, "退出");
        bt_quit_item.setIcon(getResources().getDrawable(R.drawable.menu_gengduo));

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // Every selection is reported as handled by returning true, including unknown ids.
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
        // Navigation
        case 2:
            navIntent(0);
            break;
        case 3:
            Intent i_find = new Intent(this, DiscoveryTabActivity.class);
            startActivity(i_find);
            break;
        case 4:
            openMapViewActivity();
            break;
        case 5:
            Intent i = new Intent(this, CollectionTabActivity.class);
            startActivity(i);
            break;

        case 13:
            exit();
            break;
        case 6:
            Intent i_my = new Intent(this, UserCenterActivity.class);
            startActivity(i_my);
            break;
        case 9:
            openAboutActivity();
            break;
        case 11:
            openHelpUrl();
            break;
        case 10:
            openCopyRightActivity();
            break;
        case 8:
            checkVersion(true);
            break;
        case 12:
            testLog();
            break;
        default:
            break;
        }
        return true;
    }

    void openCopyRightActivity() {
        Intent intent = new Intent(HomeActivity.this, CopyRightActivity.class);
        startActivity(intent);
    }

    /**
     * @param tabId 第一入口：0； 第二入口：1
     */

    private void openSearchTabActivity(int tabId) {
        Intent intent = new Intent(HomeActivity.this, SearchTabActivity.class);
        // key value pairs
        intent.putExtra("currentTab", tabId);
        intent.putExtra("localsearch", true);
        startActivity(intent);
    }

    /**
     * @param tabId 第一入口：0； 第二入口：1
     */
    public void navIntent(int tabId) {
        openSearchTabActivity(tabId);
    }

    public void openHelpUrl() {
        Intent i = new Intent(HomeActivity.this, HelperActivity.class);
        startActivity(i);
    }

    public void openFavoriteActivity() {
        Intent i = new Intent(this, CollectionTabActivity.class);
        startActivity(i);
    }

    public void openAboutActivity() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("版本号:2.0测试版\n示例软件有限公司");
        builder.setTitle("示例本地搜索");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();

        alert.show();
    }

    public void exit() {
        // App-level cleanup runs first, then the process is killed.
        LBSApp.getApp().exit();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public void checkVersion(boolean showTip) {
        // The updater is created on the first check and reused by later ones.
        if (mUpdater == null) {
            mUpdater = new PackageUpdateUtil(this);
        }
        mUpdater.checkDownLoad(showTip);
        mUpdater.checkVersionEx();
    }

    public void testLog() {
        // 提交log
        LogcatProcessor.getInstance().processLog();
        LogcatProcessor.getInstance().sendLogToServer(this, true);
    }

    // -------------------------------------------------------------------
    // -------------------------- 自定义线程方法
    // ------------------------------
    // -------------------------------------------------------------------

    /**
     * 
     * 与服务器同步自定义标签
     */
    public void updateCustomSearch() {
        // Builds "uid=U&quicksearch=" followed by keyword,type,pos| for each entry. For example,
        // two entries give "uid=u1&quicksearch=coffee,0,1|,-1,2|", with a trailing bar and an
        // empty keyword for a cleared slot. Keywords are appended as they are.
        StringBuffer sb = new StringBuffer();

        sb.append("uid=");
        sb.append(LBSApp.mUid);

        sb.append("&quicksearch=");

        // Re-reads preferences so the upload carries the latest saved slots, including those
        // written just before onStop.
        LBSApp.mCustomSearch = LBSApp.getApp().getCustomSharedPreference();

        for (CustomSearchItem x : LBSApp.mCustomSearch) {
            sb.append(x.keyword);
            sb.append(",");
            sb.append(x.type);
            sb.append(",");
            sb.append(x.pos);
            sb.append("|");
        }

        String requestParams = sb.toString();
        LBSApp.LOGGER.debug("request:" + "http://203.0.113.10/updatequicksearch" + requestParams);
        // Blocking call; onStop runs this method on its own thread, and the reply is not used.
        XMLFromServer.GetXMLFromTagServer("http://203.0.113.10/updatequicksearch", requestParams);
    }

    @Override
    protected void onPause() {// 恢复地图到我的位置
        super.onPause();
        // Resets the shared map state to the user's own location each time this screen is paused.
        LBSApp.mMapData.changeToMyGeoObj();
    }

    /**
     * Fetches the server copy of the user's quick-search slots and, on success, overwrites the
     * local preferences and slot views with it.
     */
    class CustomQuickSearchAsynTask extends AsyncTask<Object, Void, String> {

        protected String doInBackground(Object... params) {
            if (isCancelled()) {
                return null;
            } else {
                LBSApp.LOGGER.debug("request:" + "http://203.0.113.10/customquicksearch"
                        + completeCoustomQuickSearchURL());
                String tmp = XMLFromServer.GetXMLFromTagServer("http://203.0.113.10/customquicksearch",
                        completeCoustomQuickSearchURL());
                LBSApp.LOGGER.debug("response:" + tmp + ":OF:" + "http://203.0.113.10/customquicksearch"
                        + completeCoustomQuickSearchURL());
                return tmp;
            }

        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // A null reply or a cancelled task leaves the local slots untouched; only response
            // code 0 is applied.
            if (!isCancelled() && result != null) {
                int code = ParseItemEntity.parseJsonHttpRequestCode(result);
                switch (code) {

                case 0:// success
                    // Parses into the shared LBSApp.mCustomSearch list in place, then writes every
                    // entry back to preferences before redrawing the slots from them.
                    ParseItemEntity.parseJsonToCoustomSearch(result, LBSApp.mCustomSearch);
                    // 更新项目
                    for (CustomSearchItem x : LBSApp.mCustomSearch) {
                        int type = x.type, pos = x.pos;
                        String keyword = x.keyword;
                        LBSApp.getApp().setCustomSharedPreference(type, keyword, pos);
                    }
                    initCustomSearchButton();
                    break;
                default:
                    break;
                }
            }

        }

        /**
         * Without a network, the no-network text replaces the list and the task is cancelled
         * before any request is made.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            // 如果没有网络，直接返回
            if (checkNetwork()) {
                mTextNoNetwork.setVisibility(View.GONE);
                mRecommendItemList.setVisibility(View.VISIBLE);
                mRecommendItemList.bringToFront();

            }

            else {
                mLoadingIvInit.setVisibility(View.GONE);
                mTextNoNetwork.setVisibility(View.VISIBLE);
                mTextNoNetwork.bringToFront();
                mRecommendItemList.setVisibility(View.GONE);
                cancel(true);
            }

        }

    }

    /**
     * Fetches one page of recommendations for the current location and mPage, and appends it to
     * mData on the UI thread.
     */
    class MainpageRecommendAsynTask extends AsyncTask<Object, Void, String> {

        protected String doInBackground(Object... params) {
            LBSApp.LOGGER.debug("MainPageRecommend doinbackground");
            LBSApp.LOGGER.debug("request:" + "http://203.0.113.10/mainpagerecommend" + completeMainPageRecommendURL());
            String rdata = XMLFromServer.downloadTagXml("http://203.0.113.10/mainpagerecommend",
                    completeMainPageRecommendURL());
            LBSApp.LOGGER.debug("response:" + rdata + ":OF:" + "http://203.0.113.10/mainpagerecommend"
                    + completeMainPageRecommendURL());
            return rdata;
        }

        protected void onPostExecute(String result) {
            // The initial spinner is hidden on any reply, including failures and empty pages.
            mLoadingIvInit.clearAnimation();
            mLoadingIvInit.setVisibility(View.GONE);
            super.onPostExecute(result);

            if (!isCancelled()) {
                LBSApp.LOGGER.debug("MainPageRecommend onPostExecute");

                if (result != null) {
                    List<ItemDetail> tempList = new ArrayList<ItemDetail>();
                    try {

                        int code = ParseItemEntity.parseJsonHttpRequestCode(result);
                        switch (code) {

                        case 0:// success
                            ParseItemEntity.parseJsonToItemList(result, tempList);

                            // An empty first page shows a toast and leaves mPage at 0; an empty
                            // later page takes the short-page branch.
                            if (tempList.size() == 0 && mPage == 0) {
                                Toast toast = Toast.makeText(HomeActivity.this, "还没有人上传哦～快来添加吧", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            } else {
                                if (tempList.size() < ITEM_PER_PAGE) {
                                    // A short page ends the list. Example: mPage 2 and 4 items
                                    // make MAX_ITEM 24 and mPage 3, and the next onPreExecute sees
                                    // 3 >= 24 / 10 = 2 and cancels.
                                    MAX_ITEM = mPage * ITEM_PER_PAGE + tempList.size();
                                    mAdapter.setMaxNum(MAX_ITEM);
                                    mData.addAll(tempList);
                                    mAdapter.notifyDataSetChanged();
                                    mPage++;

                                }

                                else if (tempList.size() == ITEM_PER_PAGE) {
                                    // A full page keeps MAX_ITEM as it is. A page with more than
                                    // ITEM_PER_PAGE items matches neither branch, so nothing is
                                    // appended and mPage does not advance.
                                    mData.addAll(tempList);
                                    mAdapter.notifyDataSetChanged();
                                    mPage++;
                                }

                            }
                            break;
                        default:
                            break;
                        }

                    } catch (JSONException e) {
                        // A reply that cannot be parsed leaves mData and mPage unchanged, so the
                        // next end-of-list scroll asks for the same page again.
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(HomeActivity.this, "获取列表失败，请重试", Toast.LENGTH_SHORT).show();
                }
            }

        }

        protected void onPreExecute() {
            super.onPreExecute();
            LBSApp.LOGGER.debug("MainPageRecommend onPreExecute");
            // Integer division: with MAX_ITEM 50 and ITEM_PER_PAGE 10, pages 0 to 4 are fetched,
            // and once mPage reaches 5 every later request is cancelled.
            if ((mPage >= MAX_ITEM / ITEM_PER_PAGE)) {
                cancel(true);
            }
            // 如果没有网络，直接返回
            else if (checkNetwork()) {
                mTextNoNetwork.setVisibility(View.GONE);
                mRecommendItemList.setVisibility(View.VISIBLE);
                mRecommendItemList.bringToFront();

            } else {
                mTextNoNetwork.setVisibility(View.VISIBLE);
                mRecommendItemList.setVisibility(View.GONE);
                mTextNoNetwork.bringToFront();
                mLoadingIvInit.setVisibility(View.GONE);
                cancel(true);
            }

        }

    }

    /**
     * Registers this client with the server to obtain a uid, stores it, and then starts the
     * quick-search and recommendation tasks one after the other.
     */
    class InitUserAsyncTask extends AsyncTask<Object, Void, String> {

        protected void onPreExecute() {
            super.onPreExecute();
            if (!isCancelled()) {
                if (checkNetwork()) {
                    mTextNoNetwork.setVisibility(View.GONE);
                    mRecommendItemList.setVisibility(View.VISIBLE);
                    mRecommendItemList.bringToFront();
                } else {
                    mTextNoNetwork.setVisibility(View.VISIBLE);
                    mLoadingIvInit.setVisibility(View.GONE);
                    mTextNoNetwork.bringToFront();
                    mRecommendItemList.setVisibility(View.GONE);
                    cancel(true);
                }
            }

        }

        protected String doInBackground(Object... params) {
            // Null marks "no reply", and onPostExecute treats it as a failure.
            String uid = "";
            if (isCancelled()) {
                uid = null;
            } else {
                LBSApp.LOGGER.debug("request:" + "http://203.0.113.10/inituser" + completeInitUserURL());
                uid = XMLFromServer.downloadTagXml("http://203.0.113.10/inituser", completeInitUserURL());
                Log.d("intiUser-", "uid:" + uid);
            }
            return uid;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                int code = ParseItemEntity.parseJsonHttpRequestCode(result);
                switch (code) {
                case 0:// 成功
                    String uidInfo = ParseItemEntity.parseJsonToUid(result);
                    if (uidInfo != null) {
                        // The uid field may carry a second value after ";". "u1;abc" stores uid u1
                        // and passes abc as the third argument, while "u1" alone passes null. The
                        // uid is used for both of the first two arguments.
                        String[] parts = uidInfo.split(";");
                        LBSApp.mUid = parts[0];
                        LBSApp.getApp().setUserInfoSharedPreference(LBSApp.mUid, LBSApp.mUid,
                                parts.length > 1 ? parts[1] : null, null, null,
                                null, null);
                    }
                    break;
                default:
                    break;
                }
            } else {
                LBSApp.LOGGER.debug("No network did not get uid");
                Toast.makeText(HomeActivity.this, "初始化本地号失败，请重试", Toast.LENGTH_SHORT).show();
            }
            // 顺序执行
            // 自定义搜索
            new CustomQuickSearchAsynTask().execute();
            // 主页推荐
            if (mTask.isCancelled() || (mTask.getStatus() != AsyncTask.Status.RUNNING)) {
                mTask = null;
                mTask = new MainpageRecommendAsynTask();
                mTask.execute();
            }

        }

    }

    @Override
    public void saveBundle() {

    }

}
