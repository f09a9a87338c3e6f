/*
 * Shows one bus line: a header with first and last departure times and route length, and a
 * numbered list of its stations that opens the map at a tapped station. Line data comes either
 * from the launching intent's extras or from a fetch by line id in GetSpecLineTask. Both paths
 * keep the raw station text in mResult and hand it to ParseEntity together with mHandler and the
 * shared mItems list. The star icon toggles a DbHelper bookmark keyed by mKeyword, which stores
 * the same fields the header shows.
 */
package com.autonavi.localsearch;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.localsearch.model.BusLine;
import com.autonavi.localsearch.model.DbHelper;
import com.autonavi.search.log.LoggerWorker;
import com.autonavi.search.net.POIEntity;
import com.autonavi.search.net.ParseEntity;
import com.autonavi.search.net.XMLFromServer;
import com.autonavi.search.util.TipUtil;
import com.autonavi.search.util.ZoomHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class BusLineDetailActivity extends BaseActivity implements android.view.View.OnClickListener {
	ActivityTitleView mActivityTitle;
	private ImageView mMapIv;
	private ImageView mFavorityIv;
	private TextView mTitleView;
	private ListView mItemView;
	private String mKeyword;
	/**
	 * Raw station data as received or downloaded; it is reparsed into mItems and stored whole when
	 * the line is bookmarked.
	 */
	private String mResult;
	private String mStartTime;
	private String mEndTime;
	private String mLineid;
	private String mRange;
	private String mLength;
	private float mRight;//记录点击位置：左或右
	private int mSearchType;//1:公交站搜索   2:公交路线搜索
	/**
	 * Stays -1 until refreshRange succeeds; markOnMap only sends zoom and center when it is not
	 * -1.
	 */
	private int mZoomLevel = -1;
	private int[] mCenterArray;
	/**
	 * Station list shared by the parsers, the list adapter and the map intent; every parse clears
	 * it first.
	 */
	private ArrayList<POIEntity> mItems = new ArrayList<POIEntity>();
	private LoggerWorker LOGGER = LoggerWorker.getLogger(BusLineDetailActivity.class);
	private ProgressDialog mProgressDialog;
	
	@Override
	public void onCreate(Bundle bd) {
		super.onCreate(bd);
		
		// Calls the private overload with the launch intent; it writes to mTitleView and
		// mFavorityIv, so initComponent must already have found those views.
		initData(this.getIntent());
	}

	//转化首末尾 时间显示
	private String formatTimeString(String time){
		String ret = "";
		if (!TextUtils.isEmpty(time)) {
			// "0830" becomes "08:30" and "800" becomes "8:00"; any other length, or empty or null
			// input, yields an empty string.
			if (time.length() == 4) //标准格式
				ret = time.substring(0, 2) + ":" + time.substring(2);
			else if (time.length() == 3) //三位格式，如800
				ret = time.substring(0,1) + ":" + time.substring(1);
		}
		return ret;
	}
	
	/**
	 * 换算距离值
	 */
	private String formatLenString(String len) {
		String ret = "";
		if (!TextUtils.isEmpty(len)) {
			// Input without a decimal point yields an empty string.
			int idx = len.indexOf(".");
			if (idx != -1) {
				// A value below one kilometre such as "0.56" keeps the digits after the point and
				// is shown in metres, giving "约56米".
				if (idx == 1 && len.charAt(0) == '0') {
					ret = "约" + len.substring(2) + "米";
				} else {
					// "12.345" has its point at index 2, and 4 < 6, so it is cut to one decimal,
					// "12.3" kilometres; "12.3" is already that short and is used whole.
					if (idx + 2 < len.length()) {
						ret = "约" + len.substring(0, idx+2) + "公里";
					} else {
						ret = "约" + len + "公里";
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * 显示公交路线首末车时间和线路长度
	 */
	private void setTimeAndLength(String start, String end, String len) {
		//起点站首班车
		TextView startTimeMsg = (TextView)findViewById(R.id.line_start_time_tv);
		TextView startTimeValue = (TextView)findViewById(R.id.line_start_time_value_tv);
		startTimeMsg.setText("起点站首车时间");
		startTimeValue.setText(formatTimeString(start));
		
		//起点站末班车
		TextView endTimeMsg = (TextView)findViewById(R.id.line_end_time_msg_tv);
		TextView endTimeValue = (TextView)findViewById(R.id.line_end_time_value_tv);
		endTimeMsg.setText("起点站末车时间");
		endTimeValue.setText(formatTimeString(end));
		
		//路线长度
		TextView mastMsg = (TextView)findViewById(R.id.line_mast_tv);
		TextView mastValue = (TextView)findViewById(R.id.line_mast_value_tv);
		mastMsg.setText("线路长度");
		mastValue.setText(formatLenString(len));
	}
	
	protected void initComponent() {
		mTitleView = (TextView) findViewById(R.id.line_name_tv);
		mItemView = (ListView) findViewById(R.id.listview_lv);
		mMapIv = (ImageView) findViewById(R.id.map_iv);
		mMapIv.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (mItems.size() > 0) {
					markOnMap(0);
				}
			}
		});
		mFavorityIv = (ImageView) findViewById(R.id.collection_iv);
		mFavorityIv.setOnClickListener(this);
		mActivityTitle = new ActivityTitleView(this);
	}
	
	private void initData(Intent intent) {
		Bundle bd = intent.getExtras();
		if (bd != null) {
			if (bd.containsKey("buslinename")) { //传入了线路名
				mKeyword = bd.getString("buslinename");
				mTitleView.setText(mKeyword);
			}
			// Header fields are read only when station data is present; keys that are absent leave
			// earlier values in place, and formatTimeString and formatLenString show null values
			// as empty text.
			if (bd.containsKey("stations")) { //传入了站点信息
				if (bd.containsKey("starttime")) {
					mStartTime = bd.getString("starttime");
				}
				if (bd.containsKey("endtime")) {
					mEndTime = bd.getString("endtime");
				}
				if (bd.containsKey("length")) {
					mLength = bd.getString("length");
				}
				
				//公交线路信息头部加上去
				setTimeAndLength(mStartTime, mEndTime, mLength);
				
				mResult = bd.getString("stations");
				if (mResult != null) {
					//为公交站的POI数据赋值
					mItems.clear();
					ParseEntity.parseSpecBusLineJsonToPOIEntity(mResult, mHandler, mItems);
				}
				
				// A malformed range only loses the zoom and center; the station list is still
				// shown.
				try {
					if (bd.containsKey("range")) {
						mRange = bd.getString("range");
						
						refreshRange(mRange);
					}
				} catch (Exception e) { //计算缩放级别出错
					LOGGER.error(e);
				}
			}
			
			// A line id triggers a network fetch that overwrites the header, mResult and mItems
			// when it completes.
			if (bd.containsKey("keywords") && bd.containsKey("lineid")) {
				mKeyword = bd.getString("keywords");
				mLineid = bd.getString("lineid");
				new GetSpecLineTask().execute();
			}
			
			initBookmarkIcon();
		}
	}
	
	private void refreshRange(String range) {
		// Expects at least four semicolon-separated decimal coordinates; each is scaled by 1e6 to
		// an int, e.g. 39.9 becomes 39900000. Fewer parts or non-numeric text throws, and both
		// callers catch it.
		String[] lat_lng = range.split(";");
		mZoomLevel = ZoomHelper.getZoomLevel((int)(Double.parseDouble(lat_lng[0]) * 1e6), (int)(Double.parseDouble(lat_lng[1]) * 1e6), 
				(int)(Double.parseDouble(lat_lng[2]) * 1e6), (int)(Double.parseDouble(lat_lng[3]) * 1e6));
		mCenterArray = ZoomHelper.getCenter((int)(Double.parseDouble(lat_lng[0]) * 1e6), (int)(Double.parseDouble(lat_lng[1]) * 1e6), 
				(int)(Double.parseDouble(lat_lng[2]) * 1e6), (int)(Double.parseDouble(lat_lng[3]) * 1e6));
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Reuses the same setup, so a new intent refreshes this screen instead of opening another
		// one.
		initData(intent);
	}

	/*
	 *填充列表数据，设置ListView和SimpleAdapter并显示
	 */
	public void CompleteListView() {

		int size = mItems.size();
		ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < size; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			// Labels are one-based, so the first station shows "1.".
			map.put("index", i+1+".");
			map.put("busstation_name", mItems.get(i).getName());
			mData.add(map);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, mData, R.layout.bus_line_detail_near_line_adapter,
				new String[] { "index", "busstation_name" }, new int[] {
						R.id.near_station_index_tv, R.id.near_station_name_tv });
		mItemView.setAdapter(adapter);
		mItemView.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				// Records where the touch landed; returning false lets the list still deliver the
				// item click.
				mRight = event.getX();
				return false;
			}
		});
		mItemView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				//点击后标注在地图上
				markOnMap(arg2);

			}

		});
	}

	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Any message first closes an open loading tip.
			TipUtil tip = TipUtil.getInstance();
			tip.getThreadId();
			if (tip.isWorking()) {
				tip.closeTip();
			}

			switch (msg.what) {
			case 0: //加载完数据，可以显示列表
				// arg1 picks the parser, 1 for a bus station and 2 for a bus line; the parsers
				// receive this handler.
				mSearchType = msg.arg1;
				mItems.clear();
				if (msg.arg1 == 1) {//公交站
					ParseEntity.parseBusStationJsonToPOIEntity(mResult, mHandler, mItems);
				} else if (msg.arg1 == 2) {//公交线路
					ParseEntity.parseBusLineJsonToPOIEntity(mResult, mHandler, mItems);
				}
				break;

			// mItems is now filled, so the adapter can be built from it.
			case 1: //数据已经加载完成，并已经转换完成
				mItemView.setVisibility(View.VISIBLE);
				CompleteListView();
				tip.clearThreadId();
				break;
				
			case -1:
				Toast.makeText(BusLineDetailActivity.this, "获取数据失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
				break;
				
			case -2: //网络未连接
				Toast.makeText(BusLineDetailActivity.this, "无网络连接，请检查网络设置", Toast.LENGTH_SHORT).show();
				break;

			}
		};
	};

	/*
	 * 打开POI详情页
	 */
	public void openLineDescActivity(POIEntity poi) {
		Intent i = new Intent(this, POIDetailActivity.class);
		
		Bundle bd = new Bundle();
		bd.putSerializable("poi", poi);
		bd.putString("from", "buslinedetailactivity");
		
		i.putExtras(bd);
		startActivity(i);
	}

	/*
	 * 跳转到搜索页地图显示
	 * idx:点击对应公交站数据索引
	 */
	private void markOnMap(int idx) {
		Intent intent = new Intent(this, MapViewActivity.class);
		
		Bundle bd = new Bundle();
		bd.putString("from", "buslistdetailactivity");
		// The whole station list goes to the map, and idx marks which station to focus.
		bd.putSerializable("pois", mItems);
		
		if (mZoomLevel != -1) {
			bd.putInt("zoomlevel", mZoomLevel);
			bd.putIntArray("center", mCenterArray);
		}
		bd.putInt("idx", idx);
		
		intent.putExtras(bd);
		startActivity(intent);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.map_iv:
			markOnMap(0);
			break;

		case R.id.collection_iv:
			onBookmark();
			break;

		default:
			break;
		}
	}
	
	/**
	 * 检查是否已收藏
	 */
	public void initBookmarkIcon(){
		if (!TextUtils.isEmpty(mKeyword)) {
			if (DbHelper.getInstance().hasBusLineBookmarked(mKeyword))
				mFavorityIv.setBackgroundResource(R.drawable.star);
			else
				mFavorityIv.setBackgroundResource(R.drawable.star_c);
		}
	}

	public void onBookmark() {
		// Toggles: an existing bookmark for this name is deleted, otherwise a new one is saved.
		if (DbHelper.getInstance().hasBusLineBookmarked(mKeyword)) {
			DbHelper.getInstance().deleteBusLine(mKeyword);
			mFavorityIv.setBackgroundResource(R.drawable.star_c);
			Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show();
		} else {
			// Saving needs station data, because the bookmark keeps mResult as its line content.
			if (TextUtils.isEmpty(mResult)) {
				Toast.makeText(this, "数据异常，无法收藏", Toast.LENGTH_SHORT).show();
				return;
			}
			BusLine bl = new BusLine();
			bl.mStartTime = mStartTime;
			bl.mEndTime = mEndTime;
			bl.mLen = mLength;
			bl.mName = mKeyword;
			bl.mLines = mResult;
			bl.mRange = mRange;
			mFavorityIv.setBackgroundResource(R.drawable.star);
			DbHelper.getInstance().saveBusLine(bl);
			Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected int getContentAreaLayoutId() {
		return R.layout.bus_line_detail;
	}

	@Override
	protected void initData() {
	}
	
	@Override
	public void saveBundle() {
		Pair<Class<?>, Bundle> pair1 = new Pair<Class<?>, Bundle>(BusLineDetailActivity.class, new Bundle());
		// The check holds when the running class is exactly this one; the launch extras are then
		// copied into the pair before it is pushed onto the app's stack.
		if (pair1 != null && pair1.first.equals(getClass()) && pair1.second.isEmpty()) {
			Bundle bd = this.getIntent().getExtras();
			pair1.second.putAll(bd);
		}
		if (pair1 != null) {
			LBSApp.getApp().push(pair1);
		}
	}
	
	class GetSpecLineTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Without a network the task is cancelled before doInBackground runs and no dialog is
			// shown.
			if (checkNetwork()) {
				// Bookmarking and the map stay disabled while loading, because both read fields
				// the task is about to replace.
				mFavorityIv.setEnabled(false);//加载中禁止收藏
				mMapIv.setEnabled(false);
				mProgressDialog = ProgressDialog.show(BusLineDetailActivity.this, null, getString(R.string.loading), true, true,
					new DialogInterface.OnCancelListener() {
											
						public void onCancel(DialogInterface dialog) {
							// Cancelling the dialog cancels the task, which leads to onCancelled
							// and re-enables both icons.
							if (!isCancelled()) 
								cancel(true);
							
						}
					});
			} else {
				cancel(true);
			}
		}

		@Override
		protected void onCancelled() {
			mFavorityIv.setEnabled(true);
			mMapIv.setEnabled(true);
			
		}

		@Override
	    protected String doInBackground(Void... params) {
			try {
				// Runs off the UI thread and writes its results straight into the activity's
				// fields, which onPostExecute then reads.
				String rdata = XMLFromServer.downloadXml("http://203.0.113.10/lbsAdapter/queryBusByBusLineIdlbs.do", "keywords=" + mLineid);
				mResult = ParseEntity.getBuslineStations(rdata);
				mStartTime = ParseEntity.getBusStartTime(rdata);
				mEndTime = ParseEntity.getBusEndTime(rdata);
				mLength = ParseEntity.getBusLength(rdata);
				mRange = ParseEntity.getBusRange(rdata);
				if (!TextUtils.isEmpty(mRange)) {
					refreshRange(mRange);
				}
			} catch (Exception err) {
				err.printStackTrace();
			}
			
			return mResult;
	    }
		
		//加载完成后刷新界面
		@Override
	    protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Reached only after a normal completion; a cancelled task goes to onCancelled, so the
			// dialog is dismissed here.
			mProgressDialog.dismiss();
			mFavorityIv.setEnabled(true);
			mMapIv.setEnabled(true);
			mItems.clear();
			setTimeAndLength(mStartTime, mEndTime, mLength);
			// Parsing goes through mHandler, and a message from it leads to CompleteListView.
			ParseEntity.parseSpecBusLineJsonToPOIEntity(mResult, mHandler, mItems);
	    }
	}
}
