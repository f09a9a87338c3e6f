/*
 * Lists hot tags near the user's current location page by page, filtered by one of five distance
 * ranges, and opens a detail screen for a tapped tag or for a typed or spoken keyword.
 * GetDataAsyncTask downloads one page using the shared fields mPage, mDisRange and MAX_ITEM,
 * appends it to mData and advances mPage. The scroll listener starts the next page when scrolling
 * stops on the last row, and the radio group resets paging and reloads. initComponent must run
 * before initData, because initData writes to mSearchText and mRadioGroup, which initComponent
 * assigns. saveBundle stores the range and keyword under the same keys that initData reads.
 */
package com.autonavi.localsearch;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.autonavi.localsearch.imagecache.ImageCacheManager;
import com.autonavi.localsearch.listitemadapter.TagListInDiscoveryAdapter;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.model.TagDetail;
import com.autonavi.search.net.ParseItemEntity;
import com.autonavi.search.net.XMLFromServer;
import com.autonavi.search.util.RecognizeCallback;
import com.autonavi.search.util.voice.XunFeiVoiceUtil;

import java.util.ArrayList;
import java.util.List;

public class TagNearActivity extends BaseActivity implements View.OnClickListener, RecognizeCallback
{

    /**
     * Every page loaded so far, in order; it is the adapter's backing list, so each change to it
     * is followed by notifyDataSetChanged.
     */
    public List<TagDetail> mData = new ArrayList<TagDetail>();
    public ListView mListview;
    public TagListInDiscoveryAdapter mAdapter;
    private Animation mAnima;
    private ImageView mLoadingIvInit;
    private RadioGroup mRadioGroup;

    private AutoCompleteTextView mSearchText;
    private ImageButton mSearchBtn;
    private ImageView mAudioReco;
    /**
     * Index 0 to 4 of the checked distance button; it is sent as disrange in the request and
     * passed to the detail screen.
     */
    private int mDisRange = 0;
    /**
     * Zero-based number of the next page to request; it rises after each appended page and goes
     * back to 0 when the range changes.
     */
    private int mPage = 0;
    /**
     * Upper bound on the total item count; it starts large so paging stays open and is lowered to
     * the exact total when a short page arrives.
     */
    int MAX_ITEM = 1000000;
    int ITEM_PER_PAGE = 10;
    int mVisibleItemCount;
    /**
     * Adapter position of the last visible row, set by onScroll and compared in
     * onScrollStateChanged.
     */
    int mVisibleLastIndex;
    /**
     * Replaced by a new instance before every start, because an AsyncTask instance can be executed
     * only once.
     */
    private GetDataAsyncTask mTask = new GetDataAsyncTask();

    /**
     * Assigned in onResume and used by the voice button in onClick.
     */
    XunFeiVoiceUtil mVoiceUtil;

    @Override
    protected int getContentAreaLayoutId()
    {
        return R.layout.tag_list_common;
    }

    @Override
    protected void initData()
    {
        // 获取首页传递的关键词和距离范围
        Bundle bd = getParent().getIntent().getExtras();
        if (bd != null)
        {
            if (bd.containsKey("keyword"))
            {
                mSearchText.setText(bd.getString("keyword"));
            }
            if (bd.containsKey("disrange"))
            {
                mDisRange = bd.getInt("disrange");
            }
        }
        // Checks the button whose id is mDisRange past the first button's id, so the five ids must
        // be consecutive and in order: a range of 2 checks the third button.
        mRadioGroup.check(R.id.tag_list_common_radio_btn1 + mDisRange);
        // The adapter gets the same limit and page size; later limit changes are passed to it
        // through setMaxNum.
        mAdapter = new TagListInDiscoveryAdapter(this, mData, MAX_ITEM, ITEM_PER_PAGE);
        mListview.setAdapter(mAdapter);
        // 开始执行后台任务
        if (mTask.isCancelled() || (mTask.getStatus() != AsyncTask.Status.RUNNING))
        {
            // The task made by the field initializer is still PENDING rather than RUNNING, so this
            // branch loads the first page.
            mTask = null;
            mTask = new GetDataAsyncTask();
            mTask.execute();
        }
    }

    @Override
    protected void initComponent()
    {
        mAnima = AnimationUtils.loadAnimation(this, R.anim.gallery_loading);
        mLoadingIvInit = (ImageView) findViewById(R.id.tag_list_common_loadinginit_iv);
        // The loading image is shown and animated from the start, and onPostExecute hides it.
        mLoadingIvInit.setVisibility(View.VISIBLE);
        mLoadingIvInit.setAnimation(mAnima);
        mLoadingIvInit.bringToFront();

        mListview = (ListView) findViewById(android.R.id.list);
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Only positions inside mData open a detail page; any other row position is
                // ignored.
                if (position < mData.size())
                    clickTagDetailActivity(position);
            }
        });

        mListview.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                int itemsLastIndex = mAdapter.getCount() - 1;
                int lastIndex = itemsLastIndex;
                Log.i("LOADMORE111", "loading...");
                // Loads the next page when scrolling stops with the last adapter row visible. For
                // example, first visible 5 and 6 visible rows give a last index of 10, which
                // matches an adapter count of 11. Any running task is cancelled and replaced
                // first.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mVisibleLastIndex == lastIndex)
                {
                    Log.i("LOADMORE", "loading...");
                    if (!mTask.isCancelled())
                        mTask.cancel(true);
                    mTask = null;
                    mTask = new GetDataAsyncTask();
                    mTask.execute();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                mVisibleItemCount = visibleItemCount;
                // For example, first visible 5 and 6 visible rows give 5 + 6 - 1 = 10.
                mVisibleLastIndex = firstVisibleItem + visibleItemCount - 1;
            }
        });

        mRadioGroup = (RadioGroup) findViewById(R.id.tag_list_radio_group);
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // A new range restarts paging: page 0, an empty list and the initial limit, so the
                // old range's rows disappear before the new ones load.
                mPage = 0;
                mData.clear();
                MAX_ITEM = 1000000;
                if (mAdapter != null)
                {
                    mAdapter.setMaxNum(MAX_ITEM);
                    mAdapter.notifyDataSetChanged();
                }
                // Each case cancels the current task before it sets the new range, so a reply for
                // the old range is not appended after the clear.
                switch (checkedId)
                {
                    case R.id.tag_list_common_radio_btn1:
                    {
                        if (!mTask.isCancelled())
                            mTask.cancel(true);
                        mDisRange = 0;
                    }
                    break;
                    case R.id.tag_list_common_radio_btn2:
                    {
                        if (!mTask.isCancelled())
                            mTask.cancel(true);
                        mDisRange = 1;
                    }
                    break;
                    case R.id.tag_list_common_radio_btn3:
                    {
                        if (!mTask.isCancelled())
                            mTask.cancel(true);
                        mDisRange = 2;
                    }
                    break;
                    case R.id.tag_list_common_radio_btn4:
                    {
                        if (!mTask.isCancelled())
                            mTask.cancel(true);
                        mDisRange = 3;
                    }
                    break;
                    case R.id.tag_list_common_radio_btn5:
                    {
                        if (!mTask.isCancelled())
                            mTask.cancel(true);
                        mDisRange = 4;
                    }
                    break;
                }
                // After a cancel this condition holds, so a fresh task loads page 0 of the new
                // range.
                if (mTask.isCancelled() || (mTask.getStatus() != AsyncTask.Status.RUNNING))
                {
                    mTask = null;
                    mTask = new GetDataAsyncTask();
                    mTask.execute();
                }
            }
        });
        // 设置搜索框架
        mSearchText = (AutoCompleteTextView) findViewById(R.id.search_tag_item_tx);
        mSearchBtn = (ImageButton) findViewById(R.id.search_tag_item_bt);
        // onClick dispatches both the search button and the voice button by view id.
        mSearchBtn.setOnClickListener(this);
        // 语音搜索
        mAudioReco = (ImageView) findViewById(R.id.tag_audiorecognize);
        mAudioReco.setOnClickListener(this);
    }

    /**
     * 发起搜索动作
     */
    public void searchTagKeywordActivity(String tagkeyword)
    {
        // A null or empty keyword shows a short toast and opens nothing.
        if (TextUtils.isEmpty(tagkeyword))
        {
            Toast.makeText(this, "\u8bf7\u8f93\u5165\u641c\u7d20\u5185\u5bb9", Toast.LENGTH_SHORT).show();
        } else
        {
            Intent i = new Intent(this, TagDetailActivity.class);
            // A new TagDetail carries only the current location and the keyword; searchtype is 1
            // here and 0 in clickTagDetailActivity.
            TagDetail care = new TagDetail();
            // An E6 integer divided by 1E6 gives degrees, so 39904200 becomes 39.9042.
            care.Y = (((double) LBSApp.mMapData.mMyLocation.getLatitudeE6()) / 1E6);
            care.X = (((double) LBSApp.mMapData.mMyLocation.getLongitudeE6()) / 1E6);
            care.mTagName = tagkeyword;
            i.putExtra("tag", care);
            i.putExtra("searchtype", 1);
            i.putExtra("disrange", mDisRange);
            startActivity(i);
        }
    }

    /**
     * 点击列表内容获取tagdetail 实体内容并传输
     */
    public void clickTagDetailActivity(int index)
    {
        Intent i = new Intent(this, TagDetailActivity.class);
        // The list item itself gets the current location before it is sent, so the object held in
        // mData changes too.
        TagDetail care = mData.get(index);
        care.Y = (((double) LBSApp.mMapData.mMyLocation.getLatitudeE6()) / 1E6);
        care.X = (((double) LBSApp.mMapData.mMyLocation.getLongitudeE6()) / 1E6);
        i.putExtra("tag", care);
        i.putExtra("searchtype", 0);
        i.putExtra("disrange", mDisRange);
        startActivity(i);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.search_tag_item_bt:
            {
                searchTagKeywordActivity(mSearchText.getText().toString());
            }
            break;
            case R.id.tag_audiorecognize:
            {
                // Recognized text comes back through startSearch.
                mVoiceUtil.start();
            }
            break;
        }
    }

    /**
     * Loads page mPage for mDisRange: onPreExecute and onPostExecute run on the UI thread, and the
     * download runs in doInBackground.
     */
    class GetDataAsyncTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (isCancelled())
                return;
            else
            {
                // Stops once every page is known. With MAX_ITEM 34 there are 34 / 10 = 3 pages, so
                // at mPage 4 the task cancels itself and requests nothing.
                if (mPage >= MAX_ITEM / ITEM_PER_PAGE)
                {
                    cancel(true);
                } else
                {
                    // The indicator appears only for the first page; later pages load without it.
                    if (mPage == 0)
                    {
                        mLoadingIvInit.setVisibility(View.VISIBLE);
                        mLoadingIvInit.setAnimation(mAnima);
                        mLoadingIvInit.bringToFront();
                    }
                }
            }
        }

        @Override
        protected String doInBackground(String... arg0)
        {
            // The cancel state is checked both before and after the download, so a cancel during
            // either step discards the result.
            if (isCancelled())
            {
                return null;
            }

            String url = "http://203.0.113.7/nearhottag" + '?' + completeURL();
            LBSApp.LOGGER.debug("request:" + url);
            // The parameters are built a second time here for the actual request.
            String result = XMLFromServer.downloadTagXml("http://203.0.113.7/nearhottag", completeURL());

            if (isCancelled())
            {
                return null;
            }
            LBSApp.LOGGER.debug("response:" + result + ":OF:" + url);
            return result;
        }

        public String completeURL()
        {
            // If any step throws, para stays empty and the request is sent without parameters.
            String para = "";
            try
            {
                String uid = LBSApp.mUid;
                double yy = ((double) LBSApp.mMapData.mMyLocation.getLatitudeE6()) / 1E6;
                double xx = ((double) LBSApp.mMapData.mMyLocation.getLongitudeE6()) / 1E6;
                String my = Double.toString(yy);
                String mx = Double.toString(xx);
                // Positional arguments: longitude goes in as x and latitude as y. count is the
                // literal 10, equal to ITEM_PER_PAGE, so change both together or the page-end test
                // in onPostExecute breaks.
                para = String.format("uid=%1$s&x=%2$s&y=%3$s&disrange=%4$s&page=%5$s&count=%6$s&citycode=%7$s", uid,
                        mx, my, mDisRange, mPage, 10, LBSApp.mMapData.mMyCityCode);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            return para;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // The indicator is hidden before the cancel check, so it does not stay on screen for a
            // discarded result.
            mLoadingIvInit.clearAnimation();
            mLoadingIvInit.setVisibility(View.GONE);
            if (isCancelled())
                return;
            else
            {
                if (result != null)
                {
                    // Only code 0 is handled; any other code leaves the list unchanged and shows
                    // no message.
                    int code = ParseItemEntity.parseJsonHttpRequestCode(result);
                    switch (code)
                    {
                        case 0:
                        {
                            List<TagDetail> tempList = new ArrayList<TagDetail>();
                            ParseItemEntity.parseJsonToTagList(result, tempList);
                            // An empty first page shows a centered long toast; an empty later page
                            // goes to the else branch.
                            if (tempList.size() == 0 && mPage == 0)
                            {
                                Toast toast = Toast.makeText(TagNearActivity.this,
                                        "\u8fd8\u6ca1\u6709\u4eba\u4e0a\u4f20\u54e6\uff5e\u5feb\u6765\u6dfb\u52a0\u5427",
                                        Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            } else
                            {
                                // A short page, including an empty later one, fixes the total. On
                                // page 3 with 4 items, MAX_ITEM becomes 3 * 10 + 4 = 34. mPage
                                // then becomes 4, which is at least 34 / 10 = 3, so the next
                                // onPreExecute stops.
                                if (tempList.size() < ITEM_PER_PAGE)
                                {
                                    MAX_ITEM = mPage * ITEM_PER_PAGE + tempList.size();
                                    mAdapter.setMaxNum(MAX_ITEM);
                                    mData.addAll(tempList);
                                    mAdapter.notifyDataSetChanged();
                                    mPage++;
                                } else if (tempList.size() == ITEM_PER_PAGE)
                                {
                                    // A full page is appended and paging stays open.
                                    mData.addAll(tempList);
                                    mAdapter.notifyDataSetChanged();
                                    mPage++;
                                }
                            }
                        }
                        break;
                    }
                } else
                {
                    // A null result shows a short toast.
                    Toast.makeText(TagNearActivity.this, "\u83b7\u53d6\u5217\u8868\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Fetched again on each resume with this activity as the callback, so recognized speech
        // reaches startSearch.
        mVoiceUtil = XunFeiVoiceUtil.getInstance(this, this, 2);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Drops cached images when the activity stops, then notifies the adapter so its rows are
        // redrawn.
        ImageCacheManager.getInstance().cleanCache();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void startSearch(String str)
    {
        // The voice result fills the box and goes straight to the keyword search; an empty result
        // shows the toast.
        mSearchText.setText(str);
        searchTagKeywordActivity(str);
    }

    @Override
    public void saveBundle()
    {
        // Leaves a DiscoveryTabActivity entry on top of the app stack holding currentTab 1, the
        // current range and the keyword.
        Pair<Class<?>, Bundle> pair = null;
        if (LBSApp.getApp().getStackSize() > 0)
            pair = LBSApp.getApp().pop();
        if (pair != null)
        {
            // If the top entry is already that class, its bundle is updated in place and the entry
            // is pushed back.
            if (pair.first.equals(DiscoveryTabActivity.class))
            {
                pair.second.putInt("currentTab", 1);
                pair.second.putInt("disrange", mDisRange);
                pair.second.putString("keyword", new String(mSearchText.getText().toString()));
                LBSApp.getApp().push(pair);
            } else
            {
                // Any other entry is pushed back unchanged, and the new entry goes above it.
                LBSApp.getApp().push(pair);
                pair = new Pair<Class<?>, Bundle>(DiscoveryTabActivity.class, new Bundle());
                pair.second.putInt("currentTab", 1);
                pair.second.putInt("disrange", mDisRange);
                pair.second.putString("keyword", new String(mSearchText.getText().toString()));
                LBSApp.getApp().push(pair);
            }
        } else
        {
            // An empty stack just gets the new entry.
            pair = new Pair<Class<?>, Bundle>(DiscoveryTabActivity.class, new Bundle());
            pair.second.putInt("currentTab", 1);
            pair.second.putInt("disrange", mDisRange);
            pair.second.putString("keyword", new String(mSearchText.getText().toString()));
            LBSApp.getApp().push(pair);
        }
    }

}
