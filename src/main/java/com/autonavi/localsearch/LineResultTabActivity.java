/*
 * Runs the route result screen: a title with start and end keywords and a mode icon, above a
 * TabHost whose tabs each hold a LineBusResultActivity. mModeType chooses the tab set and the
 * starting mMode. In the driving and bus sets, each tab selects its own mMode and starts a
 * GetLinesTask. That task fills LBSApp.mRoutes in the background, then asks the current child tab
 * to show or clear its list. onCreate needs its order: initModeType before showTabs, because the
 * tabs depend on mModeType, and showTabs before initData, because setDefaultWordsColor reads the
 * tab widget.
 */
package com.autonavi.localsearch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.model.QueryPoint;
import com.mapabc.mapapi.GeoPoint;
import com.mapabc.mapapi.Route;

import java.util.ArrayList;

public class LineResultTabActivity extends BaseTabActivity implements
		View.OnClickListener, TabHost.OnTabChangeListener {
	private TabHost tabs;
	private TabWidget tabWidget;
	private TextView mFromTE;
	private TextView mEndTE;
	private ImageView mModeIv;
	private Button startToPlan;
	ActivityTitleView mActivityTitle;

	private int mCurrentTab = 0;
	private int mMode = 0;
	// 0: 驾车, 1: 公交, 2: 步行
	int mModeType = 1;
	/**
	 * While true, onTabChanged ignores tab events fired as tabs are added or removed.
	 */
	public boolean isChangingModeType = false;
	private String mStartKeyWord, mEndKeyWord;
	public QueryPoint mStartPoint;
	public QueryPoint mEndPoint;
	private GeoPoint startPoint;
	private GeoPoint endPoint;
	private ProgressDialog progressDialog;
	public String startPos;
	public String endPos;
	/**
	 * Acts once: when false, the next GetLinesTask skips the query and resets it to true, so later
	 * tab changes query again.
	 */
	private boolean mNeedAccessWork = true;

	/**
	 * Adds the new mode's tabs, then removes the old indicators from the front of the widget. For
	 * example, bus to walking (tmpMode 1) appends one walking tab after the four bus tabs, then
	 * removes four views. The mode is changed, but no query is started here.
	 */
	public void selectModeType(int id) {
		isChangingModeType = true;
		int tmpMode = mModeType;
		mModeType = id;
		if (mModeType == 0) {
			mMode = 10;
		} else if (mModeType == 1) {
			mMode = 4;
		} else if (mModeType == 2) {
			mMode = 4;
		}
		int count = tabs.getChildCount();
		int ana = tabs.getTabWidget().getChildCount();
		if (mModeType == 0) {
			createDrivingModeTab();
		} else if (mModeType == 1) {
			createBusModeTab();
		} else if (mModeType == 2) {
			createWalkingModeTab();
		}
		tabs.getTabWidget().setCurrentTab(0);
		ana = tabs.getTabWidget().getChildCount();
		// Counts match the tab sets: one walking tab, four driving or bus tabs.
		if (tmpMode == 2) {
			tabs.getTabWidget().removeViewsInLayout(0, 1);
		} else if (tmpMode == 0|| tmpMode == 1) {
			tabs.getTabWidget().removeViewsInLayout(0, 4);
		}
		count = tabs.getChildCount();
		isChangingModeType = false;
		tabs.setEnabled(true);
		tabs.setFocusable(false);
		// The listener is set again once rebuilding ends and isChangingModeType is false.
		tabs.setOnTabChangedListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.line_result_tab);
		mFromTE = (TextView) findViewById(R.id.line_result_start_tv);
		mEndTE = (TextView) findViewById(R.id.line_result_end_tv);
		mModeIv = (ImageView) findViewById(R.id.line_mode_logo_img);
		initModeType();
		showTabs();
		initData();
		mActivityTitle = new ActivityTitleView(this);
	}
	
	/**
	 * Expects launch extras. Without "modetype", the defaults stay: mModeType 1 and mMode 0.
	 */
	private void initModeType() {
		Intent intent = getIntent();
		Bundle bd = intent.getExtras();
		if (bd.containsKey("modetype")) {
			mModeType = bd.getInt("modetype");
			if (mModeType == 0) {
				mMode = 10;
			} else if (mModeType == 1) {
				mMode = 4;
			} else if (mModeType == 2) {
				mMode = 4;
			}
		}
	}

	/**
	 * "startpoint" and "endpoint" must be present, because their keywords are read at once. A
	 * stored "mode" replaces the mode from initModeType. An entry written by
	 * LineBusResultActivity.saveBundle sets mNeedAccessWork false, so the first task reuses the
	 * stored mRoutes.
	 */
	protected void initData() {
		Intent intent = getIntent();
		Bundle bd = intent.getExtras();
		mStartPoint = (QueryPoint) bd.getSerializable("startpoint");
		mEndPoint = (QueryPoint) bd.getSerializable("endpoint");
		if (bd.containsKey("mode")) {
			mMode = bd.getInt("mode", 0);
		}

		setData(mMode, mStartPoint.mKeyword, mEndPoint.mKeyword);
		if (bd.containsKey("mNeedAccessWork")) {
			mNeedAccessWork = bd.getBoolean("mNeedAccessWork", true);
		}
		setDefaultWordsColor();
		new GetLinesTask().execute();
	}

	/**
	 * Only tab 0's label is colored here; the other labels keep their layout color until a tab
	 * change recolors them.
	 */
	public void setDefaultWordsColor() {
		TextView tv0 = (TextView) tabs.getTabWidget().getChildTabViewAt(0)
				.findViewById(R.id.tab_label);
		if (tv0 != null)
			tv0.setTextColor(getResources().getColor(R.color.black));
	}

	/**
	 * The restored tab is selected before the listener is registered, so this first selection
	 * neither triggers onTabChanged nor starts a second query.
	 */
	private void showTabs() {
		tabs = getTabHost();
		tabs.setup();
		tabWidget = tabs.getTabWidget();
		tabWidget.setDividerDrawable(R.drawable.line_mode_tab_divider);

		if (mModeType == 0) {
			createDrivingModeTab();
		} else if (mModeType == 1) {
			createBusModeTab();
		} else if (mModeType == 2) {
			createWalkingModeTab();
		}

		isChangingModeType = false;
		Intent intent = getIntent();
		Bundle bd = intent.getExtras();
		if (bd != null) {
			mCurrentTab = bd.getInt("currentTab", 0);
		}
		tabs.setCurrentTab(mCurrentTab);
		tabs.setOnTabChangedListener(this);
	}

	/**
	 * Tab order matters: onBusTabChanged colors labels by these indexes, 0 to 3.
	 */
	private void createBusModeTab() {
		createTabHost(LineBusResultActivity.class, "default",
				R.drawable.tab_fast_selector, R.string.tab_fast);
		createTabHost(LineBusResultActivity.class, "leastChange",
				R.drawable.tab_least_change_selector, R.string.tab_least_change);
		createTabHost(LineBusResultActivity.class, "leastWalk",
				R.drawable.tab_least_walk_selector, R.string.tab_least_walk);
		createTabHost(LineBusResultActivity.class, "noSubway",
				R.drawable.tab_nosubway_selector, R.string.tab_nosubway);
	}

	private void createWalkingModeTab() {
		createTabHost(LineBusResultActivity.class, "walking",
				R.drawable.tab_fast_selector, R.string.tab_walk_default);
	}

	private void createDrivingModeTab() {
		createTabHost(LineBusResultActivity.class, "drivingdefault",
				R.drawable.tab_fast_selector, R.string.tab_drive_default);
		createTabHost(LineBusResultActivity.class, "leastdistant",
				R.drawable.tab_least_change_selector,
				R.string.tab_drive_leasedistant);
		createTabHost(LineBusResultActivity.class, "nofastroad",
				R.drawable.tab_least_walk_selector, R.string.tab_drive_nofast);
		createTabHost(LineBusResultActivity.class, "savemoney",
				R.drawable.tab_nosubway_selector, R.string.tab_drive_savemoney);
	}

	/**
	 * Each tab's content is a separate launch of cls. Its indicator is an inflated view whose
	 * tab_label text the tab handlers recolor.
	 */
	private void createTabHost(Class<?> cls, String tabSpec, int drawable,
			int tabTitle) {
		Intent intent = new Intent(this, cls);
		TabHost.TabSpec localTabSpec = tabs.newTabSpec(tabSpec);
		View tabView = LayoutInflater.from(this).inflate(
				R.layout.tabs_only_text_layout, null);
		tabView.setBackgroundResource(R.drawable.line_result_selector);
		TextView hostTv = (TextView) tabView.findViewById(R.id.tab_label);
		hostTv.setText(tabTitle);
		localTabSpec.setIndicator(tabView);
		localTabSpec.setContent(intent);
		tabs.addTab(localTabSpec);
	}

	/**
	 * Needs exactly four indicators at indexes 0 to 3. Tab to mode: drivingdefault 10,
	 * leastdistant 12, nofastroad 13, savemoney 11. The chosen label turns black and the others
	 * near-white. A query runs only when mMode actually changes.
	 */
	private void onDrivingTabChange(String tabId) {
		TabWidget tw = tabs.getTabWidget();
		TextView tv0 = (TextView) tw.getChildTabViewAt(0).findViewById(
				R.id.tab_label);
		TextView tv1 = (TextView) tw.getChildTabViewAt(1).findViewById(
				R.id.tab_label);
		TextView tv2 = (TextView) tw.getChildTabViewAt(2).findViewById(
				R.id.tab_label);
		TextView tv3 = (TextView) tw.getChildTabViewAt(3).findViewById(
				R.id.tab_label);
		if (tv0 == null || tv1 == null || tv2 == null || tv3 == null)
			return;
		if ("drivingdefault".equals(tabId)) {
			tv0.setTextColor(getResources().getColor(R.color.black));
			tv1.setTextColor(Color.rgb(250, 250, 250));
			tv2.setTextColor(Color.rgb(250, 250, 250));
			tv3.setTextColor(Color.rgb(250, 250, 250));
			if (mMode != 10) {
				mCurrentTab = 0;
				mMode = 10;
				new GetLinesTask().execute();
			}
		} else if ("leastdistant".equals(tabId)) {
			tv0.setTextColor(Color.rgb(250, 250, 250));
			tv1.setTextColor(getResources().getColor(R.color.black));
			tv2.setTextColor(Color.rgb(250, 250, 250));
			tv3.setTextColor(Color.rgb(250, 250, 250));
			if (mMode != 12) {
				mCurrentTab = 1;
				mMode = 12;
				new GetLinesTask().execute();
			}
		} else if ("nofastroad".equals(tabId)) {
			tv0.setTextColor(Color.rgb(250, 250, 250));
			tv1.setTextColor(Color.rgb(250, 250, 250));
			tv2.setTextColor(getResources().getColor(R.color.black));
			tv3.setTextColor(Color.rgb(250, 250, 250));
			if (mMode != 13) {
				mCurrentTab = 2;
				mMode = 13;
				new GetLinesTask().execute();
			}
		} else if ("savemoney".equals(tabId)) {
			tv0.setTextColor(Color.rgb(250, 250, 250));
			tv1.setTextColor(Color.rgb(250, 250, 250));
			tv2.setTextColor(Color.rgb(250, 250, 250));
			tv3.setTextColor(getResources().getColor(R.color.black));
			if (mMode != 11) {
				mCurrentTab = 3;
				mMode = 11;
				new GetLinesTask().execute();
			}
		}
	}

	/**
	 * Same pattern for bus tabs: default 4, leastChange 2, leastWalk 3, noSubway 1. For example,
	 * choosing leastWalk while mMode is 4 sets tab 2 and mode 3, then queries.
	 */
	private void onBusTabChanged(String tabId) {
		TabWidget tw = tabs.getTabWidget();
		TextView tv0 = (TextView) tw.getChildTabViewAt(0).findViewById(
				R.id.tab_label);
		TextView tv1 = (TextView) tw.getChildTabViewAt(1).findViewById(
				R.id.tab_label);
		TextView tv2 = (TextView) tw.getChildTabViewAt(2).findViewById(
				R.id.tab_label);
		TextView tv3 = (TextView) tw.getChildTabViewAt(3).findViewById(
				R.id.tab_label);
		if (tv0 == null || tv1 == null || tv2 == null || tv3 == null)
			return;
		if ("default".equals(tabId)) {
			tv0.setTextColor(getResources().getColor(R.color.black));
			tv1.setTextColor(Color.rgb(250, 250, 250));
			tv2.setTextColor(Color.rgb(250, 250, 250));
			tv3.setTextColor(Color.rgb(250, 250, 250));
			if (mMode != 4) {
				mCurrentTab = 0;
				mMode = 4;
				new GetLinesTask().execute();
			}
		} else if ("leastChange".equals(tabId)) {
			tv0.setTextColor(Color.rgb(250, 250, 250));
			tv1.setTextColor(getResources().getColor(R.color.black));
			tv2.setTextColor(Color.rgb(250, 250, 250));
			tv3.setTextColor(Color.rgb(250, 250, 250));
			if (mMode != 2) {
				mCurrentTab = 1;
				mMode = 2;
				new GetLinesTask().execute();
			}
		} else if ("leastWalk".equals(tabId)) {
			tv0.setTextColor(Color.rgb(250, 250, 250));
			tv1.setTextColor(Color.rgb(250, 250, 250));
			tv2.setTextColor(getResources().getColor(R.color.black));
			tv3.setTextColor(Color.rgb(250, 250, 250));
			if (mMode != 3) {
				mCurrentTab = 2;
				mMode = 3; // 最少步行
				new GetLinesTask().execute();
			}
		} else if ("noSubway".equals(tabId)) {
			tv0.setTextColor(Color.rgb(250, 250, 250));
			tv1.setTextColor(Color.rgb(250, 250, 250));
			tv2.setTextColor(Color.rgb(250, 250, 250));
			tv3.setTextColor(getResources().getColor(R.color.black));
			if (mMode != 1) {
				mCurrentTab = 3;
				mMode = 1;
				new GetLinesTask().execute();
			}
		}
	}

	/**
	 * Walking mode (2) has no handler, so its single tab never changes mMode.
	 */
	public void onTabChanged(String tabId) {
		if (!isChangingModeType) {
			if (mModeType == 0) {
				onDrivingTabChange(tabId);
			} else if (mModeType == 1) {
				onBusTabChanged(tabId);
			}
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {

		default:
			return;
		}
	}

	/**
	 * Acts only when the current tab holds a LineBusResultActivity, and passes it mCurrentTab so
	 * that child can save it later.
	 */
	public void showSolution() {
		Activity act = getCurrentActivity();
		if (act instanceof LineBusResultActivity) {
			LineBusResultActivity lineAct = (LineBusResultActivity) act;
			lineAct.fillContext(mMode, mStartPoint.mKeyword, mEndPoint.mKeyword,mCurrentTab);
		}
	}

	public void clearPreData() {
		Activity act = getCurrentActivity();
		if (act instanceof LineBusResultActivity) {
			LineBusResultActivity lineAct = (LineBusResultActivity) act;
			lineAct.clearContext();
		}
	}
	
	public void fillSolutionTitle() {
	}

	/**
	 * The icon follows Route's mode classification; if no check matches, the previous icon stays.
	 */
	public void setData(int mode, String startKey, String endKey) {
		mStartKeyWord = startKey;
		mEndKeyWord = endKey;
		if (Route.isBus(mode)) {
			mModeIv.setImageResource(R.drawable.line_search_bus);
		} else if (Route.isDrive(mode)) {
			mModeIv.setImageResource(R.drawable.line_search_car);
		} else if (Route.isWalk(mode)) {
			mModeIv.setImageResource(R.drawable.line_search_walk);
		}
		fillTitle(mStartKeyWord, mEndKeyWord);
	}

	public void fillTitle(String from, String end) {
		mFromTE.setText(from);
		mEndTE.setText(end);
	}
	
	/**
	 * 读取新数据任务
	 */
	class GetLinesTask extends AsyncTask<Void, Void, Void> {
		/**
		 * The progress dialog can be cancelled, and cancelling it cancels this task with
		 * interruption.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			fillSolutionTitle();
			progressDialog = ProgressDialog.show(LineResultTabActivity.this, null,
					getString(R.string.loading), true, true,
					new DialogInterface.OnCancelListener() {	
						@Override
						public void onCancel(DialogInterface dialog) {
							if (!isCancelled())
								cancel(true);
						}
					});					
		}

		@Override
		protected Void doInBackground(Void... params) {
			// A false flag means mRoutes already holds restored results, so no query is made this
			// once.
			if (!mNeedAccessWork) {
				mNeedAccessWork = true;
			} else {
				try {
					Route.FromAndTo fromAndTo = new Route.FromAndTo(mStartPoint.convertToGeoPoint(),mEndPoint.convertToGeoPoint());

					// Any exception is only printed, so onPostExecute then sees whatever mRoutes
					// holds at that point.
					LBSApp.getApp().clearRoutes();
					LBSApp.getApp().mRoutes = (ArrayList<Route>) Route.calculateRoute(LineResultTabActivity.this,getString(R.string.mapabc_key),fromAndTo, mMode);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog and results are skipped when the activity is already finishing.
			if (!isFinishing()) {
				progressDialog.dismiss();
				Message msg = new Message();
				// A null or empty route list clears the current tab's rows and shows a short toast
				// instead.
				if (LBSApp.getApp().mRoutes != null && LBSApp.getApp().mRoutes.size() > 0){
					showSolution();
				}
				else {
					clearPreData();
					Toast.makeText(LineResultTabActivity.this, "无相关结果，请重查", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			switch (what) {

			default:
				break;
			}
		}
	};
}
