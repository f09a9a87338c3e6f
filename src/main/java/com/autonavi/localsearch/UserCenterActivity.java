/*
 * Shows the user center: a tab host with five tabs (fav, good, common, bad, private), each running
 * its own child activity with an icon and a count in its indicator. onCreate reads the starting
 * tab index, builds the tabs from the still-empty UserCommentInfo, and starts a background request
 * for the first page of all comments (commentstate 0). onPostExecute runs on the UI thread only
 * after onCreate returns, so by then setupTabs has set tabWidget. It parses the items and comment
 * counts, rewrites the five indicator numbers in place through setupComments, and appends the
 * items to mData. Two buttons open the complete-info screen and the login screen.
 */
package com.autonavi.localsearch;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.localsearch.imagecache.ImageCacheManager;
import com.autonavi.localsearch.listitemadapter.ItemDetailAdapter;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.model.ItemDetail;
import com.autonavi.localsearch.model.UserCommentInfo;
import com.autonavi.search.net.ParseItemEntity;
import com.autonavi.search.net.XMLFromServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class UserCenterActivity extends BaseTabActivity implements TabHost.OnTabChangeListener,View.OnClickListener {

    ActivityTitleView mActivityTitle;
    /**
     * Receives the parsed items from each successful request; the adapter is built over this list.
     */
    List<ItemDetail> mData = new ArrayList<ItemDetail>();
    ItemDetailAdapter mAdapter;
    Button mCompleteInfo;
    Button mChangeUser;
    ImageView mReturnIv;
    LayoutInflater mInflater;
    Button mSubmitbtn;
    
    private TextView mLocalNum;
    /**
     * Starts with default counts, so the tabs first show those values; the background task later
     * overwrites them.
     */
    private UserCommentInfo mUserCommentInfo = new UserCommentInfo();

    private TabHost tabHost;
    private TabWidget tabWidget;
    /**
     * Index 0 to 4 of the tab to select, taken from the "currentTab" extra; UserCenterBadActivity
     * stores 3 under that key to come back to the bad tab.
     */
    private int mCurrentTab;
    
    /**
     * Page number sent in the query; it advances after each successful response.
     */
    int mPage = 0;
    public final int ITEM_PER_PAGE = 10;
    public final int MAX_ITEM = 10000;

    /*
     * 初始化数据，获得个人中心列表的评价信息
     * @see android.app.ActivityGroup#onCreate(android.os.Bundle)
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_center);
        
        // Must run before setupTabs, which selects mCurrentTab.
        initData();
        
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        mCompleteInfo = (Button)findViewById(R.id.user_to_complete_info);
        mChangeUser = (Button)findViewById(R.id.change_user);
        mLocalNum = (TextView)findViewById(R.id.user_name);
        // The first element is shown as the user name.
        List<String> userinfo = LBSApp.getApp().getUserInfoFromSharedPreference();
        // The stored user info is null when no user is stored yet.
        if (userinfo != null) mLocalNum.setText(userinfo.get(0));
        mCompleteInfo.setOnClickListener(this);
        mChangeUser.setOnClickListener(this);

        // In this class the adapter is only notified in onStop and read for its count in a log
        // line.
        mAdapter = new ItemDetailAdapter(this, mData);
        new GetCommontsAsynTask().execute();
        
        // 先获得所有tab的评价数据，然后启动Tabhost创建tab
        setupTabs(mCurrentTab);
        mActivityTitle = new ActivityTitleView(this);

    }
    
    protected void initData() {
        mCurrentTab = getIntent().getIntExtra("currentTab", 0);
    }
      
    
    /**
     * Looks up indicators by fixed positions 0 to 4, which must match the order in which setupTabs
     * adds the tabs. It needs tabWidget, so it can only run after setupTabs.
     */
    private void setupComments(){
        // 定位每个tab的textview
        LinearLayout allTabView = (LinearLayout)tabWidget.getChildTabViewAt(0);
        TextView allNum = (TextView)allTabView.findViewById(R.id.tab_text);
        allNum.setText(Integer.toString(mUserCommentInfo.mFavCount));
        
        LinearLayout allTabView1 = (LinearLayout)tabWidget.getChildTabViewAt(1);
        TextView allNum1 = (TextView)allTabView1.findViewById(R.id.tab_text);
        allNum1.setText(Integer.toString(mUserCommentInfo.mGoodCount));
        
        LinearLayout allTabView2 = (LinearLayout)tabWidget.getChildTabViewAt(2);
        TextView allNum2 = (TextView)allTabView2.findViewById(R.id.tab_text);
        allNum2.setText(Integer.toString(mUserCommentInfo.mCommonCount));
        
        LinearLayout allTabView3 = (LinearLayout)tabWidget.getChildTabViewAt(3);
        TextView allNum3 = (TextView)allTabView3.findViewById(R.id.tab_text);
        allNum3.setText(Integer.toString(mUserCommentInfo.mBadCount));
        
        LinearLayout allTabView4 = (LinearLayout)tabWidget.getChildTabViewAt(4);
        TextView allNum4 = (TextView)allTabView4.findViewById(R.id.tab_text);
        allNum4.setText(Integer.toString(mUserCommentInfo.mPrivateCount));
    }
    
    // 创建5个tab
    private void setupTabs(int index) {
        tabHost = this.getTabHost();
        tabWidget = tabHost.getTabWidget();
        // Clearing first means a repeated call rebuilds the five tabs instead of adding more.
        tabHost.clearAllTabs();
        tabHost.setup();
        createTabHost(UserCenterFavActivity.class, "fav", Integer.toString(mUserCommentInfo.mFavCount),R.drawable.usercenter_better,R.drawable.line_search_type_left_selector);
        createTabHost(UserCenterGoodActivity.class, "good", Integer.toString(mUserCommentInfo.mGoodCount),R.drawable.usercenter_good,R.drawable.line_search_type_mid_selector);
        createTabHost(UserCenterCommonActivity.class, "common", Integer.toString(mUserCommentInfo.mCommonCount),R.drawable.usercenter_normal,R.drawable.line_search_type_third_selector);
        createTabHost(UserCenterBadActivity.class, "bad", Integer.toString(mUserCommentInfo.mBadCount),R.drawable.usercenter_bad,R.drawable.line_search_type_third_selector);
        createTabHost(UserCenterPrivateActivity.class, "private", Integer.toString(mUserCommentInfo.mPrivateCount),R.drawable.usercenter_worse,R.drawable.line_search_type_right_selector);

        // Selected after all five tabs exist, so any index from 0 to 4 is valid.
        tabHost.setCurrentTab(index);
        tabHost.setOnTabChangedListener(this);

    }

    // 根据各自的Activity种类，tag，内容数目创建5个tab
    private void createTabHost(Class<?> cls, String tag, String tabText, int tabIcon,int background) {
        TabHost.TabSpec hostTabSpec = tabHost.newTabSpec(tag);
        // setupComments later finds the same tab_text view inside this indicator to update the
        // count.
        LinearLayout hostView = (LinearLayout) mInflater.inflate(R.layout.user_tabs_layout, null);
        hostView.setBackgroundResource(background);

        TextView hostTv = (TextView) hostView.findViewById(R.id.tab_text);
        hostTv.setText(tabText);
        
        ImageView hostIv = (ImageView) hostView.findViewById(R.id.tab_icon);
        hostIv.setImageResource(tabIcon);

        hostTabSpec.setIndicator(hostView);
        Intent intent = new Intent(this, cls);

        hostTabSpec.setContent(intent);
        tabHost.addTab(hostTabSpec);

    }
    
    
    @Override
    public void onTabChanged(String tag) {
         
    }



    // 个人中心完善品论的入口
    protected void openUserCompleteInfoActivity() {
        Intent i = new Intent(UserCenterActivity.this, UserCompleteInfoActivity.class);
        this.startActivity(i);
    }
    
    // 切换用户功能
    protected void openLoginActivity() {
        Intent i = new Intent(UserCenterActivity.this, LoginActivity.class);
        this.startActivity(i);
    }

    /*
     * 个人中心所有评论列表不分类联网请求
     * (non-Javadoc)
     * @see android.os.AsyncTask
     */
    private class GetCommontsAsynTask extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... param) {
            // Used only for logging; the download receives the base address and the query
            // separately.
            String request = "request:http://203.0.113.10/useritem" + completeURL();
            LBSApp.LOGGER.debug(request);
            String response = XMLFromServer.downloadTagXml("http://203.0.113.10/useritem", completeURL());
            LBSApp.LOGGER.debug("response:" + response + ":OF:" + request);
            return response;
        }

        @Override
        protected void onPreExecute() {
            
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A cancelled task applies nothing, even if a response arrived.
            if (!isCancelled()) {
                LBSApp.LOGGER.debug("Usercenter all task onPostExecute" + result);
                if (result != null) {
                    List<ItemDetail> tempList = new ArrayList<ItemDetail>();
                    // Only code 0 is handled; any other code is dropped silently with no toast.
                    int code = ParseItemEntity.parseJsonHttpRequestCode(result);
                    switch (code) {
                    case 0:
                        // 获取Item的json数据，并存储在链表tempList当中
                        try {
                            ParseItemEntity.parseJsonToItemListWithKey(result, tempList, "items");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // 获取所有评论的数目，然后设置评论属性
                        try {
                            ParseItemEntity.parseJsonToUserComments(result, mUserCommentInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Updates the indicator numbers before the items are appended.
                        setupComments();
                        mData.addAll(tempList);
                        // Moves to the next page; this class issues only the one request started
                        // in onCreate.
                        mPage++;
                        LBSApp.LOGGER.debug("User centerall ItemDetail size =" + Integer.toString(mData.size()));
                        LBSApp.LOGGER.debug("user center all Adapter size = " + mAdapter.getCount());
                        break;
                    default:
                        break;
                    }
                    
                } else {
                    Toast.makeText(UserCenterActivity.this, "获取数据失败，请重试", Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Builds the query for all comments of the current user. For example, uid "42" on page 0
         * gives "uid=42&commentstate=0&page=0&count=10".
         */
        private String completeURL() {
            StringBuffer sb = new StringBuffer();

            String uid = LBSApp.mUid;

            sb.append("uid=");
            sb.append(uid);
            sb.append("&commentstate=");
            sb.append("0");
            sb.append("&page=");
            sb.append(mPage);
            sb.append("&count=");
            sb.append(ITEM_PER_PAGE);

            return sb.toString();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // Clears the shared image cache whenever the screen stops, then refreshes the adapter.
        ImageCacheManager.getInstance().cleanCache();
        mAdapter.notifyDataSetChanged();

    }

    /*
     * 控制按钮的点击
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Dispatches by view id; only the two buttons registered in onCreate reach here.
        switch (v.getId()) {
        case R.id.user_to_complete_info:
            openUserCompleteInfoActivity();
            break;
        case R.id.change_user:
            openLoginActivity();
            break;
        default:
            break;
        }
        
    }

}
