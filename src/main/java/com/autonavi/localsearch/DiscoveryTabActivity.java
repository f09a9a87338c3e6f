/*
 * Shows a two-tab screen in which each tab runs its own embedded activity, ItemHotActivity first
 * and TagNearActivity second. onCreate stores the host and widget, sets the layout and reads the
 * start tab in initData. showTabs then builds both tabs through createTabHost, swaps the widget's
 * private strip drawables by reflection, and selects that tab. The title view is created only
 * after the tabs exist.
 */
package com.autonavi.localsearch;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.lang.reflect.Field;

public class DiscoveryTabActivity extends BaseTabActivity implements TabHost.OnTabChangeListener {

	/**
	 * Index of the tab to select on start. 0 is the "hot" tab and 1 the "near" tab, following the
	 * order in which showTabs adds them.
	 */
	private int mCurrentTab;
	TabHost mTabs;
	TabWidget mTabWidget;
	LocalActivityManager mLocalActivityManager;
	ActivityTitleView mActivityTitle;

	/**
	 * Reflected handles to the TabWidget's private strip drawables. Which field names are looked
	 * up depends on the platform release.
	 */
	Field mBottomLeftStrip;
	Field mBottomRightStrip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TabHost ttTabs = getTabHost();
		TabWidget tttabWidget = ttTabs.getTabWidget();
		
		mTabs = ttTabs;
		mTabWidget = tttabWidget;
		
		setContentView(R.layout.discovery_activity);

		// Obtain the intent depends on the current tab.
		initData();

		showTabs(mCurrentTab);
		
		mActivityTitle = new ActivityTitleView(this);
	}

	/**
	 * Get the current tab from the launching intent.
	 */
	protected void initData() {
		Intent in = getIntent();
		// Defaults to the first tab (0) when the launching intent has no "currentTab" extra.
		mCurrentTab = in.getIntExtra("currentTab", 0);
	}

	/**
	 * Show each tab on the page.
	 */
	private void showTabs(int currentTab) {

		LayoutInflater localLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mTabs = getTabHost();
		mTabWidget = mTabs.getTabWidget();
		// setup() is called on the host before the first addTab below.
		mTabs.setup();
		// The order of these calls fixes the tab indices that currentTab refers to.
		createTabHost(ItemHotActivity.class, "hot",
				R.drawable.discovery_tab_hot_bg_selector, R.string.item_hot, 0);
		createTabHost(TagNearActivity.class, "near",
				R.drawable.discovery_tab_near_bg_selector, R.string.tag_near, 1);
		for (int i = 0; i < mTabWidget.getChildCount(); i++) {
			String release = Build.VERSION.RELEASE;
			// The release string is cut to at most three characters and parsed as a float. For
			// example, "2.1" takes this branch, while "4.0.3" becomes 4.0 and takes the else
			// branch. A release whose first characters are not a number makes Float.valueOf throw
			// here, outside the try.
			if (Float.valueOf(release.substring(0, Math.min(3, release.length()))) <= 2.1) {
				try {
					// Up to release 2.1 the drawables are named mBottomLeftStrip and
					// mBottomRightStrip; later releases use mLeftStrip and mRightStrip. Both
					// branches give both sides the same divider drawable.
					mBottomLeftStrip = mTabWidget.getClass().getDeclaredField(
							"mBottomLeftStrip");
					mBottomRightStrip = mTabWidget.getClass().getDeclaredField(
							"mBottomRightStrip");
					if (!mBottomLeftStrip.isAccessible()) {
						mBottomLeftStrip.setAccessible(true);
					}
					if (!mBottomRightStrip.isAccessible()) {
						mBottomRightStrip.setAccessible(true);
					}

					mBottomLeftStrip.set(mTabWidget, getResources().getDrawable(
							R.drawable.layout_divider));
					mBottomRightStrip.set(mTabWidget, getResources().getDrawable(
							R.drawable.layout_divider));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					mBottomLeftStrip = mTabWidget.getClass().getDeclaredField(
							"mLeftStrip");
					mBottomRightStrip = mTabWidget.getClass().getDeclaredField(
							"mRightStrip");
					if (!mBottomLeftStrip.isAccessible()) {
						mBottomLeftStrip.setAccessible(true);
					}
					if (!mBottomRightStrip.isAccessible()) {
						mBottomRightStrip.setAccessible(true);
					}

					mBottomLeftStrip.set(mTabWidget, getResources().getDrawable(
							R.drawable.layout_divider));
					mBottomRightStrip.set(mTabWidget, getResources().getDrawable(
							R.drawable.layout_divider));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Passed to the host as read from the intent, with no range check.
		mTabs.setCurrentTab(currentTab);
	}

	/**
	 * Builds one tab. Its indicator is a fresh discovery_tab_bg layout with bgRes as its
	 * background, and its content is an intent that starts clazz inside the tab.
	 */
	private void createTabHost(Class<?> clazz, String tag, int bgRes,
			int inidcatorTextRes, int itemId) {
		Intent t = new Intent(this, clazz);
		TabHost.TabSpec localTabSpec = mTabs.newTabSpec(tag);
		LayoutInflater localLayoutInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout itemLayout = (RelativeLayout) localLayoutInflater.inflate(
				R.layout.discovery_tab_bg, null);
		itemLayout.setBackgroundResource(bgRes);
		localTabSpec.setIndicator(itemLayout);
		localTabSpec.setContent(t);

		mTabs.addTab(localTabSpec);
	}

	@Override
	public void onTabChanged(String tabId) {

		if ("search".equals(tabId)) {

		} else if ("line".equals(tabId)) {

		} else if ("bus".equals(tabId)) {

		}
	}

}
