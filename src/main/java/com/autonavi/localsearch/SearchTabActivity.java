/*
 * Hosts three tabs, search, line and bus, each an activity started with this screen's own intent
 * extras, plus a hint text line above them that only the search tab uses. onCreate builds the
 * view, reads the starting tab from the intent, then creates the tabs, so showTabs sees the tab
 * chosen by initData. SearchActivity writes the hint through setLocalText and setLocalTextVisible,
 * and onTabChanged hides it on the other two tabs.
 */
package com.autonavi.localsearch;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * 
 * <b>description</b>：<br />
 * @see BaseTabActivity
 */
public class SearchTabActivity extends BaseTabActivity implements
        TabHost.OnTabChangeListener {
    private TabHost mTabs;

    ActivityTitleView mActivityTitle;

    private int mCurrentTab;

    private TextView mLocalView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.search_tab);

        initComponent();
        initData();

        showTabs(mCurrentTab);
    }

    
    protected void initData() {
        Intent intent = getIntent();
        // "currentTab" picks the start tab and defaults to 0; a "rotuePath" extra forces tab 1,
        // the line tab.
        mCurrentTab = intent.getIntExtra("currentTab", 0);
        if (intent.hasExtra("rotuePath")) {
            mCurrentTab = 1;
        }
    }

    private void initComponent() {
        mActivityTitle = new ActivityTitleView(this);
        mLocalView = (TextView) findViewById(R.id.search_tab_text);
    }

    public void setLocalText(String loc) {
        mLocalView.setText(loc);
    }

    public void setLocalTextVisible(boolean show) {
        mLocalView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
    private void showTabs(int tabId) {
        mTabs = getTabHost();
        // setup must come before adding tabs; they are added as 0 search, 1 line and 2 bus, which
        // is what the index passed to setCurrentTab refers to.
        mTabs.setup();
        
        createTabHost(SearchActivity.class, "search",
                R.drawable.search_tab_classical_search_bg_selector);
        createTabHost(LineActivity.class, "line",
                R.drawable.search_tab_lineroute_bg_selector);
        createTabHost(BusActivity.class, "bus",
                R.drawable.search_tab_bus_bg_selector);
        mTabs.setCurrentTab(tabId);
        // The listener is set after setCurrentTab, so the initial selection does not call
        // onTabChanged.
        mTabs.setOnTabChangedListener(this);
    }

    private void createTabHost(Class<?> classTo, String tag, int bgRes) {
        Intent intent = new Intent(this, classTo);
        Bundle bd = getIntent().getExtras();
        // Every tab activity gets the same extras, so keys such as "point" or "searchkeyword"
        // reach each of them.
        intent.putExtras(bd);

        TabHost.TabSpec spec = mTabs.newTabSpec(tag);

        LinearLayout v = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.search_tabs_layout, null);
        v.setBackgroundResource(bgRes);

        spec.setIndicator(v);
        spec.setContent(intent);
        mTabs.addTab(spec);
    }

    @Override
    public void onTabChanged(String tabId) {
        if ("search".equals(tabId)) {
            setLocalTextVisible(true);
        } else if ("line".equals(tabId)) {
            setLocalTextVisible(false);
        } else if ("bus".equals(tabId)) {
            setLocalTextVisible(false);
        }
    }
}
