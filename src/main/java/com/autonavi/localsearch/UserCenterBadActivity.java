/*
 * Shows the user's bad-review list as one tab of the user center. It fetches pages of
 * ITEM_PER_PAGE items (commentstate 5) in the background and appends them to mData behind an
 * ItemDetailAdapter. The first page loads in initData. Each later page loads when scrolling stops
 * with the last data row visible, and only when the previous task is not running. A page shorter
 * than ITEM_PER_PAGE fixes MAX_ITEM to the exact total, and onPreExecute then cancels any further
 * load. saveBundle rewrites LBSApp's back stack so leaving this screen returns to the user center
 * on tab 3.
 */
package com.autonavi.localsearch;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.autonavi.localsearch.imagecache.ImageCacheManager;
import com.autonavi.localsearch.listitemadapter.ItemDetailAdapter;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.model.ItemDetail;
import com.autonavi.search.net.ParseItemEntity;
import com.autonavi.search.net.XMLFromServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

// 个人中心差评列表Activity
public class UserCenterBadActivity extends BaseActivity {
    ListView mListView;
    ItemDetailAdapter mAdapter;
    private int mPage = 0;
    List<ItemDetail> mData = new ArrayList<ItemDetail>();
    public final int ITEM_PER_PAGE = 10;
    /**
     * Starts as a cap of 10000 items (1000 pages) and is lowered to the real total once a short
     * page arrives.
     */
    public int MAX_ITEM = 10000;
    /**
     * Replaced by a new task for each load, since an AsyncTask can be executed only once.
     */
    GetBadAsyncTask mTask = new GetBadAsyncTask();
    private int mVisibleItemCount;  // 当前窗口可见项总数
    private int mVisibleLastIndex;   // 最后的可视项索引

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.listview;
    }
    
    /*
     * 显示Item的详细信息
     */
    public void openItemDetailActivity(int index) {
        // The index must be below mData.size(); the click listener drops positions at or past it.
        Intent i = new Intent(this,ItemDetailActivity.class);
        ItemDetail detail = mData.get(index);
        i.putExtra("item", detail);
        startActivity(i);
    }

    @Override
    protected void initData() {

        // initData uses mListView, so initComponent must already have run.
        mData = new ArrayList<ItemDetail>();
        mAdapter = new ItemDetailAdapter(this, mData,MAX_ITEM,ITEM_PER_PAGE);
        mListView.setAdapter(mAdapter);
        
        // 给listview添加item项的click监听
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < mData.size()) {
                    openItemDetailActivity(position);
                }
            }
        });
        
        // 给滑动listview添加滑动监听
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Example: with 10 rows, lastIndex is 9; rows 3 to 9 on screen give
                // mVisibleLastIndex 9, so an idle scroll state triggers the next page.
                int itemsLastIndex = mAdapter.getCount() - 1;  // 数据集最后一项的索引
                int lastIndex = itemsLastIndex;
                Log.i("LOADMORE111", "loading...");
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && mVisibleLastIndex == lastIndex) {
                    // 滑到底部时异步加载下一页数据
                    Log.i("LOADMORE", "loading...");
                    // Starts a load only if the current task is cancelled or not running, so
                    // repeated scroll stops don't run overlapping requests.
                    if (mTask.isCancelled() || mTask.getStatus() != AsyncTask.Status.RUNNING) {
                        mTask = null;
                        mTask = new GetBadAsyncTask();
                        mTask.execute();
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                mVisibleItemCount = visibleItemCount;
                // The last visible position, e.g. first 3 plus 7 visible minus 1 gives 9;
                // onScrollStateChanged compares it with the adapter's last index.
                mVisibleLastIndex = firstVisibleItem + visibleItemCount - 1;
                
            }
        });
        
        // 第一次启动异步进程，获得数据
        if (mTask.isCancelled() || mTask.getStatus() != AsyncTask.Status.RUNNING) {
            mTask = null;
            mTask = new GetBadAsyncTask();
            mTask.execute();
        }
    }
    


    @Override
    protected void initComponent() {
        mListView = (ListView) findViewById(R.id.listview_lv);
    }

    


    /*
     * 返回当前Activity的url，用来进行网络请求，需要在url后面加参数
     */
    public String completeURL() {
        StringBuffer sb = new StringBuffer();

        String uid = LBSApp.mUid;

        sb.append("uid=");
        sb.append(uid);
        sb.append("&commentstate=");
        sb.append("5");
        sb.append("&page=");
        sb.append(mPage);
        sb.append("&count=");
        sb.append(ITEM_PER_PAGE);
        return sb.toString();
    }

    /*
     * 个人中心列表要进行联网请求，在子线程中进行数据请求，在UI线程中显示View
     * (non-Javadoc)
     * @see android.os.AsyncTask 实现异步处理
     */
    private class GetBadAsyncTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Stops loading once mPage reaches MAX_ITEM / ITEM_PER_PAGE. For example, pages 0 and
            // 1 are full and page 2 returns 3 items, so MAX_ITEM becomes 23 and mPage 3; the next
            // check, 3 >= 2, cancels. A total of exactly 20 works the same way, because page 2
            // returns 0 items.
            if (mPage >= MAX_ITEM / ITEM_PER_PAGE) {
                // 已加载到最大item数
                this.cancel(true);
            }
        }

        // 在子线程中执行联网请求,返回的json数据
        @Override
        protected String doInBackground(String... param) {
            String request = "request:http://203.0.113.10/useritem" + completeURL();
            LBSApp.LOGGER.debug(request);
            String response = XMLFromServer.downloadTagXml("http://203.0.113.10/useritem", completeURL());
            LBSApp.LOGGER.debug("response:" + response + ":OF:" + request);
            return response;
        }

        // 获取到的json数据在此路中UI线程中完成解析，显示在view中
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Results of a cancelled task are ignored.
            if (!isCancelled()) {
                LBSApp.LOGGER.debug("UserFav task onPostExecute" + result);
                if (result != null) {
                    List<ItemDetail> tempList = new ArrayList<ItemDetail>();

                    try {
                        int code = ParseItemEntity.parseJsonHttpRequestCode(result);
                        switch (code) {
                        case 0:
                            // 获取Item的json数据
                            ParseItemEntity.parseJsonToItemListWithKey(result, tempList, "items");
                            // A full page means more may follow: append it and move to the next
                            // page.
                            if (tempList.size() == ITEM_PER_PAGE) {
                                mData.addAll(tempList);
                                mPage++;
                                mAdapter.notifyDataSetChanged();
                            }
                            // 达到最大评论数
                            else if (tempList.size() < ITEM_PER_PAGE) {
                                // A short or empty page is the last one: the count of full pages
                                // times ITEM_PER_PAGE plus this page's size gives the exact total,
                                // which the adapter and onPreExecute then use.
                                MAX_ITEM = mPage * ITEM_PER_PAGE + tempList.size();
                                mAdapter.setMaxNum(MAX_ITEM);
                                mData.addAll(tempList);
                                mAdapter.notifyDataSetChanged();
                                mPage++;
                            }
                            break;
                        // mPage is not advanced, so the next scroll to the bottom requests the
                        // same page again.
                        default:   // 获取Item详细信息失败
                            break;
                        }
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // No new request starts here; the same page is requested on the next scroll to
                    // the bottom.
                    Toast.makeText(UserCenterBadActivity.this, "获取列表失败，正在重试", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // Clears the shared image cache whenever the screen stops, then refreshes the adapter.
        ImageCacheManager.getInstance().cleanCache();
        mAdapter.notifyDataSetChanged();

    }
    
    // 判断前一个activity是什么，决定back的定位
    @Override
    public void saveBundle() {
        // Pops the top entry of LBSApp's stack when there is one. If that entry is
        // UserCenterActivity, its bundle gets currentTab 3 and it goes back. Otherwise it goes
        // back and a new UserCenterActivity entry with tab 3 is pushed on top; an empty stack also
        // gets such an entry. Index 3 is the "bad" tab in UserCenterActivity.setupTabs.
        Pair<Class<?>, Bundle> pair = null;
        if (LBSApp.getApp().getStackSize() > 0) {
            pair = LBSApp.getApp().pop();
        }
        if (pair != null) {
            if(pair.first.equals(UserCenterActivity.class)) {
                pair.second.putInt("currentTab", 3);
                LBSApp.getApp().push(pair);

            } else {
                LBSApp.getApp().push(pair);
                Class cls = UserCenterActivity.class;
                Pair<Class<?>, Bundle> nowpair = new Pair<Class<?>, Bundle>(cls, new Bundle());
                nowpair.second.putInt("currentTab", 3);
                LBSApp.getApp().push(nowpair);

            }

        } else {
            Class cls = UserCenterActivity.class;
            Pair<Class<?>, Bundle> nowpair = new Pair<Class<?>, Bundle>(cls, new Bundle());
            nowpair.second.putInt("currentTab", 3);
            LBSApp.getApp().push(nowpair);
        }

    }

}
