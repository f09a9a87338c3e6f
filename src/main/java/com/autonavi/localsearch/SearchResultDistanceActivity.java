/*
 * Shows a paged list of places returned by a search service, either around a query point or within
 * an area, with two spinners that narrow the results by radius and by sub-category. Startup reads
 * intent extras to set the query point, category and radius. GetDataAsyncTask then builds a query
 * string from the shared fields mKeyword, mDistance, mPage and mGeoObj, downloads the result on a
 * background thread and parses it with buildPoiList into mSearchResult. Its onPostExecute either
 * redraws the list and paging buttons or clears them. saveBundle stores the page and raw result so
 * onResume can redraw without a new fetch, and a separate task loads an advert into mAdTV.
 */
package com.autonavi.localsearch;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.localsearch.adapter.PoiItemlListAdapter;
import com.autonavi.localsearch.map.Constant;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.localsearch.model.DataSet;
import com.autonavi.localsearch.model.IntentData;
import com.autonavi.localsearch.model.PoiCategories;
import com.autonavi.localsearch.model.PoiSet;
import com.autonavi.localsearch.model.QueryPoint;
import com.autonavi.localsearch.widget.AutoMarqueeTextView;
import com.autonavi.search.net.POIEntity;
import com.autonavi.search.net.ParseEntity;
import com.autonavi.search.net.XMLFromServer;
import com.autonavi.search.util.ClientInfoUtil;
import com.mapabc.mapapi.GeoPoint;
import com.mapabc.mapapi.PoiItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultDistanceActivity extends BaseActivity implements
		OnClickListener {

	private ListView mListView;

	private ImageButton mMap_btn;

	private Button mPrevious_btn, mNext_btn;

	/**
	 * Current page, counted from 1; the search URLs send it as the page parameter.
	 */
	private int mPage = 1;

	/**
	 * Page count for the current result; 0 means it is not yet known, which makes onResume start a
	 * fetch and makes the next button do nothing.
	 */
	private int mTotalPage;

	private PoiSet mSearchResult = new PoiSet();

	private TextView mPageTV;

	private ProgressDialog mProgressDialog;

	PoiItemlListAdapter mAdapter;

	private Spinner mDisSpinner, mCateSpinner;

	/**
	 * Search radius sent with the radius-based query; -1 means no radius, and doInBackground then
	 * picks the endpoint from the category indexes instead.
	 */
	private int mDistance = -1;

	private int mDistanceIdx = 0;

	private int mCateIdx = 0, mSubCateIdx = 0;

	private String mKeyword;

	ActivityTitleView mActivityTitle;

	private String[] mCateTags;

	private String[] mDisTags;

	private String mSearchLocation;

	private ArrayAdapter<String> mDisAdapter, mCateAdapter;

	/**
	 * When true, distances are measured from mParamPoint; otherwise they are measured from the
	 * app's stored own location.
	 */
	private boolean isLocalSearch = false;

	/**
	 * Set true before each fetch and false by buildPoiList when a response is empty or cannot be
	 * parsed; in that case mSearchResult still holds the previous list, so this flag keeps
	 * onPostExecute from redrawing old data.
	 */
	private boolean needFreshListView = true;

	private QueryPoint mParamPoint;

	/**
	 * Raw text of the last search response, kept so saveBundle can store it and onResume can parse
	 * it again.
	 */
	private String mResultStr;

	AutoMarqueeTextView mAdTV;

	List<PoiItem> mAdItems = new ArrayList<PoiItem>();

	public int mPages;

	/**
	 * Direction of the pending page change; onCancelled reads it to undo the change to mPage when
	 * a fetch is cancelled.
	 */
	private boolean isNextPageRequest = true;

	GetDataAsyncTask mTask = new GetDataAsyncTask();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initData() {

		mDisTags = getResources().getStringArray(R.array.distance);

		// An intent holding "point" fixes the query centre. A "localsearch" flag without a point
		// falls back to the device location, which is converted from microdegrees (E6) to degrees
		// by dividing by 1E6.
		Intent it = getIntent();
		Bundle bd = it.getExtras();

		needFreshListView = true;
		isLocalSearch = false;

		if (bd != null) {
			if (bd.containsKey("point")) {
				mParamPoint = (QueryPoint) bd.getSerializable("point");
				setGeoObj(mParamPoint.mLat, mParamPoint.mLng);
			}
			if (bd.containsKey("localsearch")) {
				isLocalSearch = true;
				if (!bd.containsKey("point")) {
					mParamPoint = new QueryPoint();
					mParamPoint.mKeyword = "我的位置";
					LBSApp.getApp().recoverLocation();
					mParamPoint.mLat = LBSApp.getApp().mMapData.mMyLocation
							.getLatitudeE6() / 1E6;
					mParamPoint.mLng = LBSApp.getApp().mMapData.mMyLocation
							.getLongitudeE6() / 1E6;
					mParamPoint.mType = QueryPoint.QueryType.MYLOCATION;
				}
				setGeoObj(mParamPoint.mLat, mParamPoint.mLng);
			}

			// The advert request reads mParamPoint and mKeyword, so it is only started when extras
			// exist.
			new getAdAsyncTask().execute();
		}

	}

	private void initDistanceSpinner() {

		initDistanceInfo();

		mDisAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, getResources()
						.getStringArray(R.array.distance));
		mDisAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mDisSpinner.setAdapter(mDisAdapter);

		// The first onItemSelected call after setup is skipped through isInited, so only later
		// selections reset to page 1 and start a new search.
		mDisSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			private boolean isInited = false;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (isInited) {
					setDistance(position);
					resetPageNum();
					isNextPageRequest = true;
					new GetDataAsyncTask().execute();
				}
				isInited = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Shows the radius restored from the intent; this call does not itself start a search
		// because of the isInited guard above.
		mDisSpinner.setSelection(mDistanceIdx);
	}

	/**
	 * [描述]获取周边距离参数
	 */
	private void initDistanceInfo() {

		Intent it = getIntent();

		// Restores the radius index written by saveBundle, or defaults to index 0, which gives
		// mDistance -1.
		if (it.hasExtra("disrange")) {
			mDistanceIdx = it.getIntExtra("disrange", 0);
			setDistance(mDistanceIdx);
		} else {
			mDistanceIdx = 0;
			setDistance(mDistanceIdx);
		}
	}

	/**
	 * [描述]获取周边检索参数
	 */
	private void initCateInfo() {
		Intent it = getIntent();

		// A catecode of -1 selects the PoiTypeEx list for the category spinner; any other value
		// indexes the sub-type table of that top-level category. If the extra is absent, mCateTags
		// keeps its previous value.
		if (it.hasExtra("catecode")) {
			mCateIdx = it.getIntExtra("catecode", 0);
			if (mCateIdx == -1) {
				mCateTags = PoiCategories.PoiTypeEx;
			} else {
				mCateTags = PoiCategories.SubPoiType[mCateIdx];
			}
		}

		if (it.hasExtra("subcatecode")) {
			mSubCateIdx = it.getIntExtra("subcatecode", 0);
		}
	}

	/**
	 * [描述]初始化一级和二级检索分类
	 */
	private void initCateSpinner() {

		initCateInfo();

		// Sets mKeyword before the first query runs, so the initial fetch already searches the
		// restored sub-category.
		setCategory(mSubCateIdx);

		mCateAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mCateTags);
		mCateAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mCateSpinner.setAdapter(mCateAdapter);

		mCateSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			private boolean isInited = false;

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (isInited) {
					setCategory(position);
					resetPageNum();
					isNextPageRequest = true;
					new GetDataAsyncTask().execute();
				}
				isInited = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		mCateSpinner.setSelection(mSubCateIdx);
	}

	@Override
	protected void initComponent() {
		mListView = (ListView) findViewById(R.id.search_result_lists);
		mMap_btn = (ImageButton) findViewById(R.id.my_location);
		mMap_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The map opens only when the current page has entries, and it centres on the
				// first of them.
				if (mSearchResult.mPoiList != null
						&& mSearchResult.mPoiList.size() > 0) {
					openMapMode(0);
				}
			}
		});
		mPrevious_btn = (Button) findViewById(R.id.previous);
		mNext_btn = (Button) findViewById(R.id.next);

		mPrevious_btn.setOnClickListener(this);
		mNext_btn.setOnClickListener(this);

		mDisSpinner = (Spinner) findViewById(R.id.distance);
		mCateSpinner = (Spinner) findViewById(R.id.search_category);
		// Category setup runs before distance setup; both read only intent extras, so neither
		// depends on the other's result.
		initCateSpinner();
		initDistanceSpinner();

		mActivityTitle = new ActivityTitleView(this);
		mAdTV = (AutoMarqueeTextView) findViewById(R.id.searchdistance_ad_tv);
		mAdTV.setOnClickListener(this);

	}

	/**
	 * [描述]重置当前页数
	 */
	private void resetPageNum() {
		mPage = 1;
	}

	/**
	 * [描述]设置切换分类
	 * 
	 * @param position
	 *            位置
	 */
	private void setCategory(int position) {
		// Position 0 searches the whole top-level category by its name, or with an empty keyword
		// when mCateIdx is -1; any other position uses that sub-category label. For example, with
		// mCateIdx 2 and position 0, the keyword is PoiType[2].
		mSubCateIdx = position;
		if (position == 0) {
			if (mCateIdx == -1) {
				mKeyword = "";
			} else if (mCateIdx >= 0) {
				mKeyword = PoiCategories.PoiType[mCateIdx];
			}
		} else {
			mKeyword = mCateTags[mSubCateIdx];
		}
	}

	private void setDistance(int position) {
		// Maps the spinner position to a radius: 0 gives -1 (no radius), 1 gives 1000, 2 gives
		// 3000 and 3 gives 5000. Any other position falls back to 1000, and mDistanceIdx is reset
		// to 1 so it matches.
		switch (position) {
		case 0:
			mDistance = -1;
			mDistanceIdx = 0;
			break;
		case 1:
			mDistance = 1000;
			mDistanceIdx = 1;
			break;
		case 2:
			mDistance = 3000;
			mDistanceIdx = 2;
			break;
		case 3:
			mDistance = 5000;
			mDistanceIdx = 3;
			break;
		default:
			mDistance = 1000;
			mDistanceIdx = 1;
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		Intent it = getIntent();
		Bundle bd = it.getExtras();

		// The "keyword" extra is present only when saveBundle stored this screen, so the saved
		// page, page count and raw response are restored here.
		if (bd.containsKey("keyword")) {

			if (bd.containsKey("page"))
				mPage = bd.getInt("page", 1);

			if (bd.containsKey("totalpage"))
				mTotalPage = bd.getInt("totalpage", 0);

			if (bd.containsKey("searchjsondata")) {

				mResultStr = bd.getString("searchjsondata");

				buildPoiList(mResultStr);

				updateListView();
				setPageStatus();
			}

			// Both buttons start disabled. Between the first and last page both are enabled, and
			// on page 1 only next is enabled; on the last page they stay disabled.
			mPrevious_btn.setBackgroundResource(R.drawable.front_page_disabled);
			mNext_btn.setBackgroundResource(R.drawable.next_page_disabled);

			if (mTotalPage != 0) {
				if (mPage > 1 && mPage < mTotalPage) {
					mPrevious_btn
							.setBackgroundResource(R.drawable.front_page_pressed);
					mNext_btn.setBackgroundResource(R.drawable.next_page_pressed);
				} else if (mPage == 1) {
					mNext_btn.setBackgroundResource(R.drawable.next_page_pressed);
				}
			}

			// No page count was restored, so the first search is started here.
			if (mTotalPage == 0) {
				new GetDataAsyncTask().execute();
			}

		}

	}

	/**
	 * [描述]查看地图
	 * 
	 * @param index
	 */
	private void openMapMode(int index) {
		Intent it = new Intent(SearchResultDistanceActivity.this,
				MapViewActivity.class);
		Bundle bd = new Bundle();
		// Bus line entries are dropped because the map gets only places and stations. If every
		// entry is a bus line, a toast asks the user to pick a list item instead.
		bd.putString("from", "searchlistactivity");
		bd.putSerializable("intentdata", new IntentData(mKeyword, mGeoObj, null, null, null, null));
		ArrayList<POIEntity> poilist = new ArrayList<POIEntity>();

		for (int i = 0; i < mSearchResult.mPoiList.size(); i++) {
			if (!mSearchResult.mPoiList.get(i).getSrcType()
					.equalsIgnoreCase("busline")) {
				poilist.add(mSearchResult.mPoiList.get(i));
			}
		}
		if (poilist.size() > 0) {
			bd.putSerializable("pois", poilist);
			// A zoom level of -1 means the result carries no view box, so the map gets neither
			// zoom nor centre.
			if (mSearchResult.mZoomLevel != -1) {
				bd.putInt("zoomlevel", mSearchResult.mZoomLevel);
				bd.putIntArray("center", mSearchResult.mCenter);
			}
			// Passes the result's own index of the chosen entry, not its position in the filtered
			// list.
			bd.putInt("idx", mSearchResult.mPoiList.get(index).getPOIIndex());
			it.putExtras(bd);
			startActivity(it);
		} else if (mSearchResult.mPoiList != null
				&& mSearchResult.mPoiList.size() > 0) {
			Toast.makeText(SearchResultDistanceActivity.this,
					"请选择列表项查看详情", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(SearchResultDistanceActivity.this, "无相关内容显示",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * 
	 * [描述]解析检索结果数据，更新结果列表
	 * 
	 * @param rawData
	 */
	public void buildPoiList(String rawData) {

		try {

			JSONObject tmp = new JSONObject(rawData);

			JSONObject t;
			// The response is JSON whose "str" field holds a second JSON string with the count and
			// bounding box. The entries themselves are parsed from the whole raw text by
			// ParseEntity.
			t = new JSONObject(tmp.getString("str"));

			if (t != null) {
				PoiSet tmpResult = new PoiSet();

				tmpResult.mCount = t.getInt("count");
				tmpResult.mMaxX = t.getDouble("maxX");
				tmpResult.mMaxY = t.getDouble("maxY");
				tmpResult.mMinX = t.getDouble("minX");
				tmpResult.mMinY = t.getDouble("minY");
				tmpResult.mQueryType = t.getString("querytype");

				ParseEntity.parseJsonToPOIEntityEx(rawData, tmpResult.mPoiList);

				// build() runs after the entries are parsed and before distances are added.
				tmpResult.build();

				calcDistanceForPois(tmpResult.mPoiList);

				// Only a non-empty result replaces mSearchResult; a zero count keeps the old set
				// and only clears needFreshListView.
				if (tmpResult.mCount > 0) {
					needFreshListView = true;
					mSearchResult = null;
					mSearchResult = tmpResult;
				} else {
					needFreshListView = false;
				}

			} else {
				needFreshListView = false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			needFreshListView = false;
		}

	}

	private void calcDistanceForPois(ArrayList<POIEntity> pois) {

		double lat;
		double lng;

		// The origin is the query point for a local search; otherwise it is the stored own
		// location, converted from E6 to degrees.
		if (isLocalSearch) {
			lat = mParamPoint.mLat;
			lng = mParamPoint.mLng;
		} else {
			lat = LBSApp.getApp().mMapData.mMyLocation.getLatitudeE6() / 1E6;
			lng = LBSApp.getApp().mMapData.mMyLocation.getLongitudeE6() / 1E6;
		}

		if (pois != null && pois.size() > 0) {

			for (POIEntity poi : pois) {

				// Only places ("poi") and bus stations ("bus") get a distance label; other entries
				// keep whatever distance they had.
				if (poi.getSrcType().equalsIgnoreCase("poi")
						|| poi.getSrcType().equalsIgnoreCase("bus")) {
					// The distance is truncated to an int. Values above 100 are rounded down to
					// whole hundreds, and only values above 1000 are shown in kilometres. For
					// example, 1234 becomes 1200 and shows as 1.2 km, 87 stays 87 m, and 1000
					// stays 1000 m.
					int d = Double.valueOf(
							ParseEntity.distance(poi.X, poi.Y, lng, lat))
							.intValue();
					if (d > 100) {
						d = d / 100 * 100;
					}
					if (d > 1000) {
						Double dis = (Double) (d / 1000.0);
						poi.setDistance("约" + dis + "公里");
					} else {
						poi.setDistance("约" + d + "米");
					}
				}
			}
		}
	}

	private void clearListView() {
		// Empties the shared list in place, so the adapter, which holds the same list, shows
		// nothing after notify.
		mSearchResult.mPoiList.clear();
		mMap_btn.setClickable(false);
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
		mPage = 1;
		// Setting both page values to 1 makes the status read 1/1 and makes setPageStatus disable
		// both buttons.
		mTotalPage = 1;
		updateStatusBar();
		setPageStatus();
	}

	private void onPoiDetail(int position) {
		// Sends the full entity under "poi" and also a new entity filled with only the listed
		// fields under "POIDetail".
		Intent intent = new Intent(SearchResultDistanceActivity.this,
				POIDetailActivity.class);
		POIEntity detail = mSearchResult.mPoiList.get(position);
		intent.putExtra("poi", detail);

		POIEntity poiEntity = new POIEntity();
		poiEntity.address = detail.address;
		poiEntity.X = detail.getX();
		poiEntity.Y = detail.getY();

		poiEntity.name = detail.getName();
		poiEntity.distance = detail.getDistance();
		poiEntity.tel = detail.getTel();
		poiEntity.poiid = detail.getPOIId();
		poiEntity.poiindex = detail.getPOIIndex();
		poiEntity.srctype = detail.getSrcType();

		intent.putExtra("POIDetail", poiEntity);
		startActivity(intent);
	}

	private void onBusLineDetail(String busid) {

		new GetBusLineAsyncTask().execute(busid);
	}

	private void openBusStationDetail(POIEntity poi) {
		Intent intent = new Intent(SearchResultDistanceActivity.this,
				BusStationActivity.class);
		intent.putExtra("buslinename", poi.getName());
		intent.putExtra("bustotal", poi.getLine());
		intent.putExtra("ids", poi.ids);
		intent.putExtra("stationpoi", poi);
		startActivity(intent);
	}

	private void openBusLineDetail(POIEntity poi) {
		Intent intent = new Intent(SearchResultDistanceActivity.this,
				BusLineDetailActivity.class);

		intent.putExtra("buslinename", poi.getName());
		intent.putExtra("stations", poi.getStations());
		intent.putExtra("range", poi.getRange());
		intent.putExtra("starttime", poi.mStartTime);
		intent.putExtra("endtime", poi.mEndTime);
		intent.putExtra("length", poi.getDescription());
		startActivity(intent);
	}

	/**
	 * [描述]更新关键字检索List
	 */
	private void updateListView() {

		if (mPage == 1) {
			// Ten entries per page, rounded up; for example, a count of 25 gives (25 + 9) / 10 = 3
			// pages. It is only recalculated on page 1, so later pages keep the count from the
			// first response.
			mTotalPage = (mSearchResult.mCount + 9) / 10;
		}

		mListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Reads mSearchResult when tapped, not when the listener was made, so it always
				// reflects the latest replaced set.
				POIEntity detail = mSearchResult.mPoiList.get(position);

				String srcType = detail.getSrcType();

				// Place entries open details at once, while bus lines and stations first fetch
				// details by their traffic id. Note that the "busline" check is case-sensitive,
				// unlike the other two.
				if (srcType.equalsIgnoreCase("poi")) {// 普通POI
					onPoiDetail(position);
				} else if (srcType.equals("busline")) { // 公交线路
					onBusLineDetail(detail.getTrafficId());
				} else if (srcType.equalsIgnoreCase("bus")) { // 公交站
					onBusStationDetail(detail.getTrafficId());
				}
			}
		});

		// A new adapter is made each time because buildPoiList may have replaced mSearchResult and
		// its list.
		mAdapter = new PoiItemlListAdapter(SearchResultDistanceActivity.this,
				mSearchResult.mPoiList);
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();

		findViewById(R.id.current_page_ly).setVisibility(View.VISIBLE);
		mMap_btn.setVisibility(View.VISIBLE);

		updateStatusBar();
	}

	private void updateStatusBar() {
		mPageTV = (TextView) findViewById(R.id.current_page);
		// The text goes through Html.fromHtml, so the &nbsp; entities become non-breaking spaces
		// around "page X / total Y".
		mPageTV.setText(Html.fromHtml("&nbsp;" + getString(R.string.the) + mPage
				+ getString(R.string.page) + "/" + getString(R.string.total)
				+ mTotalPage + getString(R.string.page) + "&nbsp;"));
	}

	private void onBusStationDetail(String stationid) {

		new GetBusStationAsyncTask().execute(stationid);
	}

	public void setPageStatus() {
		// Previous is enabled on any page after the first, and next is enabled until mPage reaches
		// mTotalPage. On page 1 with mTotalPage 0 neither next branch matches, so the next button
		// keeps its current state.
		if (mPage > 1) {
			mPrevious_btn.setBackgroundResource(R.drawable.previous_page_selector);
			mPrevious_btn.setClickable(true);
			if (mPage == mTotalPage) {
				mNext_btn.setBackgroundResource(R.drawable.next_page_disabled);
				mNext_btn.setClickable(false);
			} else {
				mNext_btn.setBackgroundResource(R.drawable.next_page_selector);
				mNext_btn.setClickable(true);
			}
		} else if (mPage == 1) {
			mPrevious_btn.setBackgroundResource(R.drawable.front_page_disabled);
			mPrevious_btn.setClickable(false);
			if (mPage == mTotalPage) {
				mNext_btn.setBackgroundResource(R.drawable.next_page_disabled);
				mNext_btn.setClickable(false);
			} else if (mPage < mTotalPage) {
				mNext_btn.setBackgroundResource(R.drawable.next_page_selector);
				mNext_btn.setClickable(true);
			}
		}
	}

	// 本地搜索URI生成
	public String completeLocalSearchUrl(String keywords) {
		String para = "";
		try {
			// The radius query puts longitude in x and latitude in y. On a format failure the
			// method returns an empty string.
			para = String.format("keywords=%1$s&x=%2$s&y=%3$s&page=%4$s"
					+ "&range=%5$s", keywords, mParamPoint.mLng,
					mParamPoint.mLat, mPage, mDistance);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return para;
	}

	/**
	 * Same as completeLocalSearchUrl, except the caller supplies the range text in place of
	 * mDistance.
	 */
	public String completeLocalSearchUrlFixDistance(String keywords, String dis) {
		String para = "";
		try {
			para = String.format("keywords=%1$s&x=%2$s&y=%3$s&page=%4$s"
					+ "&range=%5$s", keywords, mParamPoint.mLng,
					mParamPoint.mLat, mPage, dis);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return para;
	}

	// geoobj 城市区域搜索
	public String completeGeoSearchURL(String keywords) {
		String para = "";
		try {
			// The area query uses mGeoObj, which setGeoObj filled during initData.
			para = String.format("keywords=%1$s&geoobj=%2$s&page=%3$s",
					keywords, mGeoObj, mPage);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return para;
	}

	private void fillSearchLocation() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.previous:
			// mPage is changed before the fetch starts; isNextPageRequest=false lets onCancelled
			// add the page back if the fetch is cancelled.
			if (mPage != 1) {
				if (checkNetwork()) {
					mPage = mPage - 1;
					isNextPageRequest = false;
					new GetDataAsyncTask().execute();
				}
			} else {
				if (mSearchResult.mPoiList != null
						&& mSearchResult.mPoiList.size() > 0) {
					Toast.makeText(SearchResultDistanceActivity.this,
							"已到第一页", Toast.LENGTH_SHORT).show();
				}
			}
			break;

		case R.id.next:
			// Next does nothing while the page count is unknown (0). On the last page it only
			// shows a toast, and only when there are entries.
			if (mTotalPage != 0 && mPage != mTotalPage) {
				if (checkNetwork()) {
					mPage = mPage + 1;
					isNextPageRequest = true;
					new GetDataAsyncTask().execute();
				}
			} else if (mTotalPage != 0 && mPage == mTotalPage) {
				if (mSearchResult.mPoiList != null
						&& mSearchResult.mPoiList.size() > 0) {
					Toast.makeText(SearchResultDistanceActivity.this, "已到最后一页",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.searchdistance_ad_tv:
			// Opens the link of the first advert, taken from its depth_url and stored as the
			// item's type description.
			String webURL = mAdItems.get(0).getTypeDes();
			Intent intent = new Intent(this, PoiAdView.class);
			intent.putExtra("webUrl", webURL);
			startActivity(intent);
			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			break;
		default:
			break;
		}
	}

	@Override
	protected int getContentAreaLayoutId() {
		return R.layout.search_result_distance;
	}

	@Override
	public void saveBundle() {
		@SuppressWarnings("unchecked")
		Pair<Class<?>, Bundle> pair = new Pair<Class<?>, Bundle>(
				SearchResultDistanceActivity.class, new Bundle());
		if (pair != null) {
			if (pair.first.equals(getClass()) && pair.second.isEmpty()) {
				Intent intent = getIntent();
				Bundle bd = intent.getExtras();
				pair.second.putAll(bd);
				pair.second.putString("keyword", mKeyword);
				pair.second.putInt("page", mPage);
				pair.second.putInt("totalpage", mTotalPage);
				pair.second.putString("searchjsondata", mResultStr);
				pair.second.putInt("catecode", mCateIdx);
				pair.second.putInt("subcatecode", mSubCateIdx);
				pair.second.putInt("disrange", mDistanceIdx);
			}
		}
		if (pair != null)
			LBSApp.getApp().push(pair);
	}

	class getAdAsyncTask extends AsyncTask<Object, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				try {
					JSONObject obj = new JSONObject(result);
					// Ads are read only when status is "200" and result_count is above zero. Each
					// entry's lat and lng are scaled by 1,000,000 into the integer microdegrees
					// that GeoPoint takes.
					if (obj.getString("status").equals("200")
							&& obj.getInt("result_count") > 0) {
						JSONArray jsonArray = obj.getJSONArray("depth_list");
						mAdItems.clear();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jobj = (JSONObject) jsonArray.get(i);
							double lat = Double.parseDouble(jobj
									.getString("lat"));
							double lng = Double.parseDouble(jobj
									.getString("lng"));
							GeoPoint point = new GeoPoint((int) (lat * 1000000),
									(int) (lng * 1000000));
							PoiItem item = new PoiItem(jobj.getString("id"),
									point, jobj.getString("name"),
									jobj.getString("address"));
							item.setTel(jobj.getString("phone"));
							item.setTypeDes(jobj.getString("depth_url"));
							mAdItems.add(item);
						}

						// Only the first advert is shown, as its title followed by its address.
						if (mAdItems.size() > 0) {
							mAdTV.setText(mAdItems.get(0).getTitle() + "  地址:"
									+ mAdItems.get(0).getSnippet());
							mAdTV.setVisibility(View.VISIBLE);
						} else {
							mAdTV.setVisibility(View.GONE);
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		public String completeInitAdURL() {
			// The location parameter is "lat,lng,3", built from the query point, and the keyword
			// is appended to the client info string.
			String poipara = mParamPoint.mLat + "," + mParamPoint.mLng + ",3";
			return String.format(ClientInfoUtil.getInstance().toStringForAd()
					+ "&location_radius_list=%1$s&keyword=%2$s", poipara,
					mKeyword);
		}

		@Override
		protected String doInBackground(Object... params) {
			String url = "http://ads.example/adapi/getAdPoiListByLocation";
			String result = XMLFromServer.downloadTagXml(url,
					completeInitAdURL());
			return result;
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// 数据QueryCondition联网检索（POI，周边等数据）
	class GetDataAsyncTask extends AsyncTask<Object, Void, DataSet> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Re-arms the refresh flag so a successful parse can show the new list, and enables
			// the map button again after clearListView turned it off.
			needFreshListView = true;
			mMap_btn.setClickable(true);
			// Without a network the task cancels itself before doInBackground, so onCancelled can
			// roll back the page change. Cancelling the dialog also cancels the task.
			if (checkNetwork()) {
				mProgressDialog = ProgressDialog.show(
						SearchResultDistanceActivity.this, null,
						getString(R.string.loading), true, true,
						new OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								if (!isCancelled())
									cancel(true);

							}
						});
			} else {
				cancel(true);
			}
		}

		@Override
		protected DataSet doInBackground(Object... params) {
			DataSet dataSet = null;
			if (!isCancelled()) {
				dataSet = new DataSet();
				// With no radius, a top-level category (mCateIdx not -1) searches the area by
				// geoobj. PoiTypeEx with sub-index 0 searches around the point with a fixed range
				// of "1000". Any other PoiTypeEx choice searches the area. With a radius, the
				// point search uses mDistance.
				if (mDistance < 0) {

					if (mCateIdx != -1) {
						mResultStr = XMLFromServer.downloadXml(
								Constant.Query.queryUrl,
								completeGeoSearchURL(mKeyword));
					} else if (mCateIdx == -1 && mSubCateIdx == 0) {
						mResultStr = XMLFromServer.downloadXml(
								Constant.Query.zhoubianQueryUrl,
								completeLocalSearchUrlFixDistance(mKeyword,
										"1000"));
					} else {
						mResultStr = XMLFromServer.downloadXml(
								Constant.Query.queryUrl,
								completeGeoSearchURL(mKeyword));
					}
				} else {
					mResultStr = XMLFromServer.downloadXml(
							Constant.Query.zhoubianQueryUrl,
							completeLocalSearchUrl(mKeyword));
				}
				// A null response and the text "noconnection" are both reported as network status
				// "2"; anything else is status "1" and is parsed here, off the UI thread.
				if (mResultStr == null) {
					dataSet.setNetStatus("2");
				} else if (mResultStr.equalsIgnoreCase("noconnection")) {
					dataSet.setNetStatus("2");
				} else {
					dataSet.setNetStatus("1");
					dataSet.setContent(mResultStr);

					buildPoiList(mResultStr);

				}
			}
			return dataSet;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Undoes the page step made before the fetch: a next request moves back unless on page
			// 1, and a previous request moves forward. Spinner changes set page 1 and next=true,
			// so cancelling them leaves page 1.
			if (isNextPageRequest && mPage != 1) {
				mPage = mPage - 1;
			} else if (!isNextPageRequest) {
				mPage = mPage + 1;
			}
		}

		@Override
		protected void onPostExecute(DataSet result) {
			super.onPostExecute(result);
			// Nothing is drawn if the activity is closing. The dialog is dismissed in every other
			// case, even after cancellation.
			if (!isFinishing()) {
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				if (!isCancelled()) {
					if (result != null) {
						if (result.getNetStatus().equals("2")) {
							clearListView();
							Toast.makeText(
									SearchResultDistanceActivity.this,
									getString(R.string.network_error),
									Toast.LENGTH_SHORT).show();
						} else {
							// The list is redrawn only when there are entries and this fetch's
							// parse set a new result. Otherwise the list is cleared and a no-data
							// toast shown.
							if (mSearchResult.mPoiList.size() > 0
									&& needFreshListView) {
								updateListView();
								setPageStatus();
							} else {
								clearListView();
								Toast.makeText(SearchResultDistanceActivity.this,
										getString(R.string.no_data),
										Toast.LENGTH_SHORT).show();
							}
						}
					} else {

						clearListView();
						Toast.makeText(SearchResultDistanceActivity.this,
								getString(R.string.no_data),
								Toast.LENGTH_SHORT).show();

					}

				}
			}
		}

	}

	// /////////////////////////////////////////////////////////////////////////
	// 公交站详情
	class GetBusStationAsyncTask extends AsyncTask<String, Void, POIEntity> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (checkNetwork()) {
				mProgressDialog = ProgressDialog.show(
						SearchResultDistanceActivity.this, null,
						getString(R.string.loading), true, true,
						new OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								if (!isCancelled())
									cancel(true);
							}
						});
			} else {
				cancel(true);
			}
		}

		@Override
		protected POIEntity doInBackground(String... params) {
			// Downloads the station record for the id and keeps only the first parsed entity. An
			// empty response, or one with no entities, returns null, and then nothing is opened.
			String id = params[0];
			String rdata;
			POIEntity poi = null;

			rdata = XMLFromServer.downloadXml(
					"http://203.0.113.10/lbsAdapter/queryBusByIdlbs.do",
					"keywords=" + id);
			if (!TextUtils.isEmpty(rdata)) {
				ArrayList<POIEntity> tmp = new ArrayList<POIEntity>();
				ParseEntity.parseBusStationJsonToPOIEntity(rdata, tmp);
				if (tmp.size() > 0) {
					poi = tmp.get(0);
				}
			}
			return poi;
		}

		@Override
		protected void onPostExecute(POIEntity poi) {
			super.onPostExecute(poi);
			if (!isFinishing()) {
				// mProgressDialog is the field shared by all tasks, so this dismisses whichever
				// dialog was shown last.
				mProgressDialog.dismiss();
				if (!isCancelled()) {
					if (poi != null) {
						openBusStationDetail(poi);
					}
				}
			}
		}
	}

	// /////////////////////////////////////////////////////////////////////////
	// 公交线路详情

	class GetBusLineAsyncTask extends AsyncTask<String, Void, POIEntity> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (checkNetwork()) {
				mProgressDialog = ProgressDialog.show(
						SearchResultDistanceActivity.this, null,
						getString(R.string.loading), true, true,
						new OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								if (!isCancelled())
									cancel(true);
							}
						});
			} else {
				cancel(true);
			}
		}

		@Override
		protected POIEntity doInBackground(String... params) {
			// Same flow as the station task, but it parses a bus line record. The first entity's
			// stations, range and times are passed to the line detail screen.
			String id = params[0];
			POIEntity poi = null;

			String rdata = XMLFromServer.downloadXml(
					"http://203.0.113.10/lbsAdapter/queryBusByBusLineIdlbs.do",
					"keywords=" + id);
			if (!TextUtils.isEmpty(rdata)) {
				ArrayList<POIEntity> tmp = new ArrayList<POIEntity>();
				ParseEntity.parseBusLineJsonToPOIEntityEx(rdata, tmp);
				if (tmp.size() > 0) {
					poi = tmp.get(0);
				}
			}
			return poi;
		}

		@Override
		protected void onPostExecute(POIEntity poi) {
			super.onPostExecute(poi);
			if (!isFinishing()) {
				mProgressDialog.dismiss();
				if (!isCancelled()) {

					if (poi != null) {
						openBusLineDetail(poi);
					}
				}
			}
		}
	}

}
