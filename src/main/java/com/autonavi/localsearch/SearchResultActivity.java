/*
 * Shows one page of keyword search results as a list, with paging buttons, a map view of the
 * results, an ad line and drill-down into POI, bus-line and bus-station details. On resume the
 * page is either rebuilt from raw JSON carried in the intent or fetched by GetDataAsyncTask, whose
 * reply flows through buildPoiList (parse and distances) into updateListView (adapter and labels)
 * and setPageStatus (button states). Paging clicks move mPage before the fetch reads it, and a
 * cancelled fetch moves it back. mSearchResult, mPage, mTotalPage and mProgressDialog are shared
 * between click handlers and task callbacks. saveBundle stores page, total and the last raw reply
 * so that initData and onResume can restore them.
 */
package com.autonavi.localsearch;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.localsearch.adapter.PoiItemlListAdapter;
import com.autonavi.localsearch.map.Constant;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.localsearch.model.DataSet;
import com.autonavi.localsearch.model.DbHelper;
import com.autonavi.localsearch.model.IntentData;
import com.autonavi.localsearch.model.PoiSet;
import com.autonavi.localsearch.model.QueryPoint;
import com.autonavi.localsearch.model.Record;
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

public class SearchResultActivity extends BaseActivity implements View.OnClickListener{

    /**
     * 1-based page index sent with each search request; onClick changes it before a fetch and
     * GetDataAsyncTask.onCancelled reverses the change.
     */
    private int mPage = 1;
    /**
     * Page count, worked out only when page 1 is shown or restored from a bundle; it is 0 until
     * then, and the next-page click is ignored while it is 0.
     */
    private int mTotalPage;
    /**
     * Result set currently shown; the item click listener, the adapter and map mode all read it,
     * and buildPoiList replaces it only with a reply whose count is above zero.
     */
    private PoiSet mSearchResult = new PoiSet();
    /**
     * Shared by all three fetch tasks; each onPostExecute dismisses whichever dialog was shown
     * last.
     */
    private ProgressDialog mProgressDialog;
    private Button mPrevious_btn;
    private Button mNext_btn;
    private Button mMap_btn;
    private TextView mPageTV;
    private TextView mTotalTV;
    private ListView mListView;
    private String mKeyword;
    /**
     * Raw reply of the last search fetch, kept so saveBundle can store it under searchjsondata and
     * onResume can rebuild the list without the network.
     */
    private String mResultStr;
    /**
     * Search centre for local searches; supplies the coordinates used by calcDistanceForPois and
     * completeLocalSearchUrl.
     */
    private QueryPoint mParamPoint;
    /**
     * Chooses the distance reference point in calcDistanceForPois: the query point when true, the
     * device location otherwise.
     */
    private boolean isLocalSearch = false;
    /**
     * Set false by buildPoiList when a reply is unusable (count zero or a parse error), so
     * GetDataAsyncTask clears the list instead of showing the old results.
     */
    private boolean needFreshListView = true;
    /**
     * Direction of the last paging click, read by onCancelled to know which way to undo the page
     * step.
     */
    private boolean isNextPageRequest = true;
    ActivityTitleView mActivityTitle;
    AutoMarqueeTextView mAdTV;
    PoiItemlListAdapter mAdapter;
    /**
     * Ad entries from getAdAsyncTask; only the first is shown, and its typeDes holds the ad's web
     * address.
     */
    List<PoiItem> mAdItems = new ArrayList<PoiItem>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // onResume runs on every return to the foreground, so without cached JSON the current page
        // is fetched again each time. With searchjsondata present, as written by saveBundle, the
        // list is rebuilt locally and no request is made.
        Intent intent = getIntent();
        if (intent.hasExtra("keyword")) {
            mKeyword = intent.getStringExtra("keyword");
            if (intent.hasExtra("searchjsondata")) {
				mResultStr = intent.getStringExtra("searchjsondata");
				buildPoiList(mResultStr);
				updateListView();
	            setPageStatus();
			} else {
				// Paging buttons are drawn disabled while the request runs; setPageStatus restores
				// them once a usable reply arrives.
				if (mPage == 1) {
                    mPrevious_btn.setBackgroundResource(R.drawable.front_page_disabled);
                }
				mNext_btn.setBackgroundResource(R.drawable.next_page_disabled);
                new GetDataAsyncTask().execute();
			}
        }
    }
    
    /**
     * The reply is a JSON object whose str field is itself a JSON string holding the count,
     * bounding box and query type, while the POI entries are parsed from the whole raw reply by
     * ParseEntity. The new set replaces mSearchResult only when count is above zero. Otherwise,
     * and on any exception, the old set stays and needFreshListView is set false, so the caller
     * shows the no-data message.
     */
    public void buildPoiList(String rawData) {
        try {
            JSONObject jObj = null;
            jObj = new JSONObject(new JSONObject(rawData).getString("str"));
            if (jObj != null) {
                PoiSet tmpResult = new PoiSet();
                tmpResult.mCount = jObj.getInt("count");
                tmpResult.mMaxX = jObj.getDouble("maxX");
                tmpResult.mMaxY = jObj.getDouble("maxY");
                tmpResult.mMinX = jObj.getDouble("minX");
                tmpResult.mMinY = jObj.getDouble("minY");
                tmpResult.mQueryType = jObj.getString("querytype");
                ParseEntity.parseJsonToPOIEntityEx(rawData, tmpResult.mPoiList);
                tmpResult.build();
                calcDistanceForPois(tmpResult.mPoiList);
                if (tmpResult.mCount > 0) {
                    needFreshListView = true;
                    mSearchResult.clear();
                    mSearchResult = null;
                    mSearchResult = tmpResult;
                } else {
                    needFreshListView = false;
                }
            }
        } catch (Exception e) {
            needFreshListView = false;
        }
    }
    
    /**
     * Labels each poi and bus entry with its approximate distance from a reference point: the
     * query point for local searches, otherwise the device location. Nothing is labelled when the
     * device location is unknown, even for a local search, and bus-line entries never get a label.
     */
    private void calcDistanceForPois(ArrayList<POIEntity> pois) {
        double plat = 0.0, plng = 0.0;
        if (LBSApp.getApp().mMapData.mMyLocation != null) {
            if (isLocalSearch) {
                plat = mParamPoint.mLat;
                plng = mParamPoint.mLng;
            } else {
                plat = LBSApp.getApp().mMapData.mMyLocation.getLatitudeE6() / 1E6;
                plng = LBSApp.getApp().mMapData.mMyLocation.
                        getLongitudeE6() / 1E6;
            }
            if ((pois != null) && (pois.size() > 0)) {
                int d = 0;
                for (POIEntity poi : pois) {
                    if (poi.getSrcType().equalsIgnoreCase("poi") ||
                            poi.getSrcType().equalsIgnoreCase("bus")) {
                        // X and Y are passed in longitude, latitude order. The result is truncated
                        // to whole units, treated as metres by the labels, and values above 100
                        // are floored to hundreds: 1234.7 becomes 1234, then 1200, shown as 1.2
                        // km, while 87 stays 87 metres. Because flooring comes first, 1050 becomes
                        // 1000, which is not above 1000 and is shown in metres.
                        d = Double.valueOf(ParseEntity.distance(poi.X, poi.Y,
                                plng, plat)).intValue();
                        if (d > 100) {
                            d = (d / 100) * 100;
                        }
                        if (d > 1000) {
                            Double dis = d / 1000.0;
                            poi.setDistance("约" + dis + "公里");
                        } else {
                            poi.setDistance("约" + d + "米");
                        }
                    }
                }
            }
        }
    }
    /**
     * Passes the station's name, line text, ids and the whole entity to BusStationActivity; called
     * once GetBusStationAsyncTask has fetched the station.
     */
    private void openBusStationDetail(POIEntity poi) {
        Intent intent = new Intent(this, BusStationActivity.class);
        intent.putExtra("buslinename", poi.getName());
        intent.putExtra("bustotal", poi.getLine());
        intent.putExtra("ids", poi.ids);
        intent.putExtra("stationpoi", poi);
        startActivity(intent);
    }
    
    /**
     * A clicked bus-line entry carries only an id, so the full line is fetched first and opened
     * from GetBusLineAsyncTask.onPostExecute.
     */
    private void onBusLineDetail(String busid) {
        new GetBusLineAsyncTask().execute(busid);
    }
    
    /**
     * Opens the line detail screen with fields of the fetched entity; the description is passed
     * under the length key.
     */
    private void openBusLineDetail(POIEntity poi) {
        Intent intent = new Intent(this, BusLineDetailActivity.class);
        intent.putExtra("buslinename", poi.getName());
        intent.putExtra("stations", poi.getStations());
        intent.putExtra("range", poi.getRange());
        intent.putExtra("starttime", poi.mStartTime);
        intent.putExtra("endtime", poi.mEndTime);
        intent.putExtra("length", poi.getDescription());
        startActivity(intent);
    }
    
    /**
     * Binds the current mSearchResult to the list and refreshes the total and page labels; callers
     * follow it with setPageStatus. The total is computed only on page 1, where 25 results give
     * (25+9)/10 = 3 pages; later pages keep that value, as does a page restored from a saved
     * bundle.
     */
    public void updateListView() {
        if (mPage == 1) {
            mTotalPage = (int) (mSearchResult.mCount + 9) / 10;
        }
        
        // The listener reads mSearchResult when clicked, not when set, so positions index the set
        // currently shown. The type match ignores case for poi and bus but is exact for busline,
        // and entries of any other type do nothing.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                POIEntity detail = mSearchResult.mPoiList.get(position);
                String srcType = detail.getSrcType();
                if (srcType.equalsIgnoreCase("poi")) {
                    onPoiDetail(position);
                } else if (srcType.equals("busline")) {
                    onBusLineDetail(detail.getTrafficId());
                } else if (srcType.equalsIgnoreCase("bus")) {
                    onBusStationDetail(detail.getTrafficId());
                }
            }
        });
        fillSearchLocation();
        // A fresh adapter is built over the list of the set now held in mSearchResult, which
        // buildPoiList may have replaced with a new object.
        mAdapter = new PoiItemlListAdapter(this, mSearchResult.mPoiList);
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        findViewById(R.id.current_page_ly).setVisibility(View.VISIBLE);
        mMap_btn.setVisibility(View.VISIBLE);
        mPageTV = (TextView) findViewById(R.id.current_page);
        mPageTV.setText(Html.fromHtml("&nbsp;"
                + getString(R.string.the) + mPage + getString(R.string.page) + "/" + getString(R.string.total)
                + mTotalPage + getString(R.string.page)+"&nbsp;"));
        
        //记录网络查询关键字
        Record record_start = new Record(mKeyword);
        // Runs on each call, so every page turn and each rebuild from cached JSON stores the
        // keyword again.
        DbHelper.getInstance().save(record_start);
    }
    
    private void onBusStationDetail(String stationid) {
        new GetBusStationAsyncTask().execute(stationid);
    }
    
    /**
     * Passes the clicked entity itself, so opening a POI needs no network request.
     */
    private void onPoiDetail(int position) {
        Intent intent = new Intent(this, POIDetailActivity.class);
        POIEntity detail = mSearchResult.mPoiList.get(position);
        intent.putExtra("poi",detail);
        startActivity(intent);
    }
    
    /**
     * Header text of the keyword followed by the total result count; it is rendered as HTML so the
     * non-breaking space shows.
     */
    private void fillSearchLocation() {
        String t = mKeyword + "&nbsp;" + getString(R.string.total) + mSearchResult.mCount + getString(R.string.item);
        mTotalTV.setText(Html.fromHtml(t));
    }

    /**
     * Empties the shown list in place, so the adapter bound to it shows nothing after the notify.
     * It also resets paging to 1 of 1, so setPageStatus disables both buttons. It is used after
     * network errors and empty replies.
     */
    private void clearListView() {
        mSearchResult.mPoiList.clear();
        // The map button stays unclickable until GetDataAsyncTask.onPreExecute enables it again.
        mMap_btn.setClickable(false);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        mPage = 1;
        mTotalPage = 1;
        setPageStatus();
    }

    /**
     * Sets the background and clickability of both paging buttons from mPage and mTotalPage.
     * Previous is enabled on any page above 1, and next is disabled on the last page. With
     * mTotalPage 0 on page 1, neither next branch matches and the next button keeps its current
     * state.
     */
    public void setPageStatus() {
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
    
    /**
     * Hands the current results to MapViewActivity, leaving out bus-line entries. The map starts
     * at the POI index of the entry at index in the unfiltered list, and the map button always
     * passes 0. Zoom and centre are sent only when the result set's zoom level is not -1. When
     * nothing remains after filtering, a toast asks the user to pick a list item if only bus lines
     * were found, or reports no content if the list is empty.
     */
    private void openMapMode(int index) {
        Intent intent = new Intent(this,MapViewActivity.class);
        Bundle bd= new Bundle();
        bd.putString("from", "searchlistactivity");
        bd.putSerializable("intentdata", new IntentData(mKeyword, mGeoObj, null, null, null, null));
        ArrayList<POIEntity> poilist = new ArrayList<POIEntity>();
        for (int i=0; i<mSearchResult.mPoiList.size(); i++) {
            if (!mSearchResult.mPoiList.get(i).getSrcType().equalsIgnoreCase("busline")) {
                poilist.add(mSearchResult.mPoiList.get(i));
            }
        }       
        if (poilist.size() > 0) {
            bd.putSerializable("pois",poilist);
            if(mSearchResult.mZoomLevel != -1){
                bd.putInt("zoomlevel", mSearchResult.mZoomLevel);
                bd.putIntArray("center", mSearchResult.mCenter);
            }
            bd.putInt("idx",mSearchResult.mPoiList.get(index).getPOIIndex());
            intent.putExtras(bd);
            startActivity(intent);
        } else {
            if ((mSearchResult.mPoiList != null) && (mSearchResult.mPoiList.size() > 0)) {
                Toast.makeText(this, "请选择列表项查看详情", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "无相关内容显示", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Builds the form body for a search around mParamPoint, with x as longitude and y as latitude;
     * keyword coffee at 116.4, 39.9 on page 2 gives keywords=coffee&x=116.4&y=39.9&page=2. Any
     * exception, such as mParamPoint being null, is printed and an empty string is returned.
     */
    public String completeLocalSearchUrl(String keywords){
        //keywords:查询关键字
        String para = "";
        try {
            String format = "keywords=%1$s&x=%2$s&y=%3$s&page=%4$s";
            para = String.format(format, keywords, mParamPoint.mLng,
                    mParamPoint.mLat,mPage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return para;
    }
    
    /**
     * Form body sent by GetDataAsyncTask. mPage is read when doInBackground runs, so onClick must
     * step the page before executing the task for the right page to be requested. Errors give an
     * empty string.
     */
    public String completeGeoSearchURL(String keywords){
        String para = "";
        try {
            String format = "keywords=%1$s&geoobj=%2$s&page=%3$s";
            para = String.format(format, keywords, mGeoObj, mPage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return para;
    }

	@Override
	protected int getContentAreaLayoutId() {
		return R.layout.search_result;
	}
	
	/**
	 * Handles the ad line and the two paging buttons. A page step is taken only when the network
	 * check passes, and its direction is recorded so a cancelled fetch can undo it.
	 */
	@Override
	public void onClick(View v) {
	    switch (v.getId()) {
        case R.id.search_ad_tv:
            // typeDes of the first ad holds the depth_url value stored by getAdAsyncTask.
            String webURL = mAdItems.get(0).getTypeDes();
            Intent intent = new Intent(this, PoiAdView.class);
            intent.putExtra("webUrl", webURL);
            startActivity(intent);
            overridePendingTransition(android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right);
            break;
        case R.id.previous:
            if (mPage != 1) {
                if (checkNetwork()) {
                    mPage--;
                    isNextPageRequest = false;
                    new GetDataAsyncTask().execute();
                }
            } else {
                Toast.makeText(this, "已到第一页", Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.next:
            // With mTotalPage 0, meaning no total is known, both branches fail and the click is
            // ignored.
            if (0 != mTotalPage && mPage != mTotalPage) {
                if (checkNetwork()) {
                    mPage++;
                    isNextPageRequest = true;
                    new GetDataAsyncTask().execute();
                }
            } else if ((0 != mTotalPage) && (mPage == mTotalPage)) {
                Toast.makeText(this, "已到最后一页", Toast.LENGTH_SHORT).show();
            }
            break;
        default:
            break;
        }
	}

	/**
	 * Reads the search parameters from the extras. It touches the paging buttons, so the views
	 * found in initComponent must exist before it runs. For a local search without a supplied
	 * point, the device location becomes the query point, and the geo object is then set from the
	 * query point's coordinates.
	 */
	@Override
	protected void initData() {
		  Intent intent = getIntent();
	      Bundle bd = intent.getExtras();
	      isLocalSearch = false;
	      needFreshListView = true;

	      if (bd != null) {
	          if (bd.containsKey("point")){
	              mParamPoint = (QueryPoint) bd.getSerializable("point");
	          }
	          if (bd.containsKey("localsearch")) {
	              isLocalSearch = true;
	              if (!bd.containsKey("point")) {
	                  mParamPoint = new QueryPoint();
	                  mParamPoint.mKeyword = "我的位置";
	                  mParamPoint.mLat =
	                          LBSApp.getApp().mMapData.mMyLocation.getLatitudeE6() / 1E6;
	                  mParamPoint.mLng =
	                          LBSApp.getApp().mMapData.mMyLocation.getLongitudeE6() / 1E6;

	                  mParamPoint.mType = QueryPoint.QueryType.MYLOCATION;
	              }
                  setGeoObj(mParamPoint.mLat, mParamPoint.mLng);
	          }
	          // page and totalpage come from a bundle written by saveBundle, restoring the
	          // position within the results.
	          if (bd.containsKey("page")) {
	              mPage = bd.getInt("page");
	          }

	          if (bd.containsKey("totalpage")) {
	              mTotalPage = bd.getInt("totalpage");
	          }
	          
	          // Only the middle-page and first-page cases get pressed backgrounds here;
	          // setPageStatus sets the final states after data arrives.
	          if (mTotalPage != 0) {
	              if (mPage > 1 && mPage < mTotalPage) {
	                  mPrevious_btn.setBackgroundResource(R.drawable.front_page_pressed);
	                  mNext_btn.setBackgroundResource(R.drawable.next_page_pressed);
	              } else if (mPage == 1) {
	                  mNext_btn.setBackgroundResource(R.drawable.next_page_pressed);
	              }
	          }
	          
	          mKeyword = intent.getStringExtra("keyword");
	          // The ad request reads the device location, so it is started only when one is known.
	          if (LBSApp.getApp().mMapData.mMyLocation != null) {
	              new getAdAsyncTask().execute();
	          }
	      }
	}

	/**
	 * Finds the views and wires the click handling; the activity handles paging and ad clicks,
	 * while the map button opens map mode at the first entry.
	 */
	@Override
	protected void initComponent() {
		mPrevious_btn = (Button) findViewById(R.id.previous);
        mNext_btn = (Button) findViewById(R.id.next);
        mPrevious_btn.setOnClickListener(this);
        mNext_btn.setOnClickListener(this);
        
        mListView = (ListView) findViewById(R.id.search_result_lists);
        mMap_btn = (Button) findViewById(R.id.map_list);
        mMap_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                openMapMode(0);
            }
        });
        
        mTotalTV = (TextView) findViewById(R.id.total_num);
        
        mActivityTitle = new ActivityTitleView(this);
        
        mAdTV = (AutoMarqueeTextView) findViewById(R.id.search_ad_tv);
        mAdTV.setOnClickListener(this);
	}

	/**
	 * Hands LBSApp.push a pair of this class and a bundle. The bundle copies the launch extras and
	 * adds page, totalpage and the last raw reply under searchjsondata, the same keys that
	 * initData and onResume read. A screen restored from it therefore shows the same page without
	 * a new search.
	 */
	@Override
	public void saveBundle() {
	    Pair<Class<?>, Bundle> pair = new Pair<Class<?>, Bundle>(
                SearchResultActivity.class, new Bundle());
	    
        if (pair != null && pair.first.equals(SearchResultActivity.this.getClass())
                && (pair.second.isEmpty())) {
            Bundle bd = getIntent().getExtras();
            pair.second.putAll(bd);
            pair.second.putInt("page", mPage);
            pair.second.putInt("totalpage", mTotalPage);
            pair.second.putString("searchjsondata", mResultStr);
        }
        if (pair != null) {
            LBSApp.getApp().push(pair);
        }
	}
	
	/**
	 * Fetches ad POIs near the device location for the current keyword and shows the first one in
	 * the marquee line above the results.
	 */
	class getAdAsyncTask extends AsyncTask<Object, Void,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Only status 200 with a positive result_count changes the ads; other replies leave
            // mAdItems and the ad line as they were, and JSON errors are printed and ignored. An
            // empty depth_list with a positive count hides the ad line.
            if (result != null) {
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.getString("status").equals("200")) {
                        if (obj.getInt("result_count") > 0) {
                            JSONArray jsonArray = obj.getJSONArray("depth_list");
                            JSONObject jobj;
                            mAdItems.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jobj = (JSONObject) jsonArray.get(i);
                                // Coordinates arrive as strings and are stored as micro-degrees,
                                // so 39.9 becomes 39900000.
                                double lat = Double.parseDouble(jobj.getString("lat"));
                                double lng = Double.parseDouble(jobj.getString("lng"));
                                GeoPoint point = new GeoPoint((int) (lat * 1E6),
                                        (int) (lng * 1E6));
                                PoiItem item = new PoiItem(jobj.getString("id"), point,
                                        jobj.getString("name"),
                                        jobj.getString("address"));
                                item.setTel(jobj.getString("phone"));
                                // The depth_url is kept in typeDes and opened by onClick when the
                                // ad line is tapped.
                                item.setTypeDes(jobj.getString("depth_url"));
                                mAdItems.add(item);
                            }
                            if (mAdItems.size() > 0) {
                                mAdTV.setText(mAdItems.get(0).getTitle() + "  地址:"
                                        + mAdItems.get(0).getSnippet());
                                mAdTV.setVisibility(View.VISIBLE);
                            } else {
                                mAdTV.setVisibility(View.GONE);
                            }

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        
        /**
         * location_radius_list is latitude,longitude,3, such as 39.9,116.4,3, and is appended with
         * the keyword to the client parameters from ClientInfoUtil.
         */
        public String completeInitAdURL() {
            String poipara = LBSApp.getApp().mMapData.mMyLocation.getLatitudeE6() / 1E6
                    + "," + LBSApp.getApp().mMapData.mMyLocation.getLongitudeE6() / 1E6 + ",3";
            String format = ClientInfoUtil.getInstance().toStringForAd()
                    + "&location_radius_list=%1$s&keyword=%2$s";
            return String.format(format, poipara, mKeyword);
        }

        /**
         * Runs off the UI thread and passes the reply string to onPostExecute, which ignores null.
         */
        @Override
        protected String doInBackground(Object... params) {
            String url = "http://ads.example/adapi/getAdPoiListByLocation";
            String result = XMLFromServer.downloadTagXml(url, completeInitAdURL());             
            return result;
        }
       
   }
	
	/**
	 * Fetches page mPage for mKeyword and, back on the UI thread, rebuilds and shows the list. Net
	 * status 2 marks no reply or a noconnection reply, and 1 marks a reply with content.
	 */
	class GetDataAsyncTask extends AsyncTask<Object,Void,DataSet>{
		
	    @Override
        protected void onPreExecute() {
            super.onPreExecute();
           
            // Reset so that an earlier unusable reply does not block this one; buildPoiList sets
            // it again.
            needFreshListView = true;
            mMap_btn.setClickable(true);
            // With no network the task cancels itself at once; doInBackground then returns null
            // through its isCancelled check, and onCancelled undoes the page step.
            if (checkNetwork()) {
                mProgressDialog = ProgressDialog.show(SearchResultActivity.this, null,
                    getString(R.string.loading), true, true, new DialogInterface.OnCancelListener() {
                    // Cancelling from the dialog interrupts the request, and AsyncTask then calls
                    // onCancelled instead of onPostExecute.
                    public void onCancel(DialogInterface dialog) {
                        if (!isCancelled()) {
                            GetDataAsyncTask.this.cancel(true);
                        }
                    }
                });
            } else {
                cancel(true);
            }
        }
        
        
        @Override
        protected void onCancelled() {
            // On page 3, a next click moves to 4 and a cancel returns to 3, while a previous click
            // moves to 2 and a cancel returns to 3. A cancelled first load on page 1 in the next
            // direction leaves the page at 1.
            super.onCancelled();
            // undo the page step taken before the request
            if (isNextPageRequest && mPage != 1) {
                mPage--;
            } else if (!isNextPageRequest) {
                mPage++;
            }
        }
        
		@Override
		protected DataSet doInBackground(Object... params) {
            DataSet dataSet = null;
            if (isCancelled()) {
                return dataSet;
            } else {
                dataSet = new DataSet();
                String rdata = XMLFromServer.downloadXml(
                        Constant.Query.queryUrl,
                        completeGeoSearchURL(mKeyword));
                // A null reply and the noconnection marker are both treated as a network failure.
                if (rdata == null) {
                    dataSet.setNetStatus("2");
                } else if (rdata.equalsIgnoreCase("noconnection")) {
                    dataSet.setNetStatus("2");
                } else {
                    dataSet.setNetStatus("1");
                    dataSet.setContent(rdata);
                    // mSearchResult is rebuilt from this reply in onPostExecute, on the UI
                    // thread, and only when the task was not cancelled.
                }
            }
		    return dataSet;
		}
		
		@Override
		protected void onPostExecute(DataSet result) {
		    super.onPostExecute(result);
		    
		    // Nothing is updated once the activity is finishing.
		    if (isFinishing()) {
                return;
            }
            mProgressDialog.dismiss();
            if (!isCancelled()) {
                if (result != null) {
                    if (result.getNetStatus().equals("2")) {
                        clearListView();
                        Toast.makeText(SearchResultActivity.this,
                                getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    } else {
                        // Stored before parsing, so saveBundle keeps the last raw reply even when
                        // it holds no results.
                        mResultStr = result.getContent();
                        buildPoiList(mResultStr);
                        // Both tests are needed: needFreshListView is false when the reply's count
                        // is zero or it failed to parse, and in that case mSearchResult still
                        // holds the previous page.
                        if ((mSearchResult.mPoiList.size() > 0) && needFreshListView) {
                            updateListView();
                            setPageStatus();
                        } else {
                            clearListView();
                            Toast.makeText(SearchResultActivity.this,
                                getString(R.string.no_data),Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    clearListView();
                    Toast.makeText(SearchResultActivity.this,
                            getString(R.string.no_data),Toast.LENGTH_SHORT).show();
                }
            }
            
		}
	}
	
	/**
	 * Looks up one bus line by id and opens its detail screen with the first parsed entity. An
	 * empty reply or no parsed entries opens nothing and shows no message.
	 */
	class GetBusLineAsyncTask extends AsyncTask<String, Void, POIEntity> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same dialog and cancel handling as GetDataAsyncTask, reusing mProgressDialog.
            if (checkNetwork()) {
                mProgressDialog = ProgressDialog.show(SearchResultActivity.this, null, getString(R.string.loading), true, true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (!isCancelled()) {
                                    GetBusLineAsyncTask.this.cancel(true);
                                }
                            }
                        });
            } else {
                cancel(true);
            }
        }

        @Override
        protected POIEntity doInBackground(String... params) {
            String id = params[0];
            POIEntity poi = null;
            // The line id is sent as the keywords parameter and is the only one.
            String rdata = XMLFromServer.downloadXml("http://203.0.113.10/lbsAdapter/queryBusByBusLineIdlbs.do", "keywords=" + id);
            if ((!TextUtils.isEmpty(rdata))) {
                ArrayList<POIEntity> tmp = new ArrayList<POIEntity>();
                ParseEntity.parseBusLineJsonToPOIEntityEx(rdata, tmp);
                if ((tmp.size() > 0)) {
                    poi = tmp.get(0);
                }
            }
            return poi;
        }

        @Override
        protected void onPostExecute(POIEntity poi) {
            super.onPostExecute(poi);
            
            if (isFinishing()) {
                return;
            }
            mProgressDialog.dismiss();
            if (isCancelled()) {
                return;
            }
            
            if (poi != null) {
                openBusLineDetail(poi);
            }
        }
    }

    /**
     * Same flow as GetBusLineAsyncTask for a bus station: fetch by id, parse with the station
     * parser, and open the first entity in BusStationActivity.
     */
    class GetBusStationAsyncTask extends AsyncTask<String, Void, POIEntity> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (checkNetwork()) {
                mProgressDialog = ProgressDialog.show(SearchResultActivity.this, null, getString(R.string.loading), true, true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (!isCancelled()) {
                                    GetBusStationAsyncTask.this.cancel(true);
                                }
                            }
                        });
            } else {
                cancel(true);
            }
        }

        @Override
        protected POIEntity doInBackground(String... params) {
            String id = params[0];
            POIEntity poi = null;
            // The station id is sent as keywords, as for bus lines, but to the station lookup.
            String rdata = XMLFromServer.downloadXml("http://203.0.113.10/lbsAdapter/queryBusByIdlbs.do", "keywords=" + id);
            if (!TextUtils.isEmpty(rdata)) {
                ArrayList<POIEntity> tmp = new ArrayList<POIEntity>();
                ParseEntity.parseBusStationJsonToPOIEntity(rdata, tmp);
                if ((tmp.size() > 0)) {
                    poi = tmp.get(0);
                }
            }
            return poi;
        }

        @Override
        protected void onPostExecute(POIEntity poi) {
            super.onPostExecute(poi);
            
            if (isFinishing()) {
                return;
            }
            mProgressDialog.dismiss();
            if (isCancelled()) {
                return;
            }
            
            if (poi != null) {
                openBusStationDetail(poi);
            }
        }
    }
}
