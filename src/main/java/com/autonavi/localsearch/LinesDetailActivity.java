/*
 * Shows the step-by-step detail of one route chosen from the routes LBSApp holds, together with an
 * ad banner for places near the destination. initData reads the keywords, route index and mode
 * from the launching intent. It fills the header and builds the list through fillDetailList, then
 * starts getAdAsyncTask only when an end point came with the intent. Tapping a row or the map
 * button opens MapViewActivity with the row position and mWhich. Tapping the banner opens the
 * first ad's page in PoiAdView.
 */
package com.autonavi.localsearch;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.localsearch.adapter.LineDetailsAdapter;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.localsearch.model.QueryPoint;
import com.autonavi.localsearch.widget.AutoMarqueeTextView;
import com.autonavi.search.net.XMLFromServer;
import com.autonavi.search.util.ClientInfoUtil;
import com.mapabc.mapapi.BusSegment;
import com.mapabc.mapapi.DriveWalkSegment;
import com.mapabc.mapapi.GeoPoint;
import com.mapabc.mapapi.PoiItem;
import com.mapabc.mapapi.Route;
import com.mapabc.mapapi.Segment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinesDetailActivity extends BaseActivity implements
		View.OnClickListener {

	private LinearLayout mMapBnt;

	private LinearLayout mNavBnt;
	
	

	private ListView mListview;

	private ImageView modeImg;

	private TextView lineFromTv, lineToTv, lineDistanceTv;

	/**
	 * Ads parsed from the server reply are appended here by getAdAsyncTask; the banner text and
	 * onClick always use the first entry.
	 */
	List<PoiItem> mAdItems = new ArrayList<PoiItem>();
	AutoMarqueeTextView mAdTV;

	ActivityTitleView mActivityTitle;

	/**
	 * Destination read from the intent. Its latitude and longitude centre the ad query, and while
	 * it is null no ad request is made.
	 */
	QueryPoint mEndPoint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void setupView(){
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ad_tv:
			// The ad's page address was stored in typeDes from the depth_url field when the reply
			// was parsed.
			String webURL = mAdItems.get(0).getTypeDes();
			Intent intent = new Intent(this, PoiAdView.class);
			intent.putExtra("webUrl", webURL);
			startActivity(intent);

			overridePendingTransition(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			break;
		}
	}

	@Override
	protected int getContentAreaLayoutId() {
		return R.layout.line_detail;
	}

	@Override
	protected void initComponent() {
		mListview = (ListView) findViewById(R.id.line_details_listview_lv);
		modeImg = (ImageView) findViewById(R.id.line_mode_logo_img);
		lineFromTv = (TextView) findViewById(R.id.line_from_tv);
		lineToTv = (TextView) findViewById(R.id.line_to_tv);
		lineDistanceTv = (TextView) findViewById(R.id.line_distance_tv);
		
		mMapBnt = (LinearLayout) findViewById(R.id.line_map_bnt);
		mMapBnt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// Position 0 is the start row of the detail list, so the map opens at the
				// beginning of the route.
				openMapViewActivity(0);
			}
			
		});
		mNavBnt = (LinearLayout)findViewById(R.id.line_nav_bnt);
		mNavBnt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Toast.makeText(LinesDetailActivity.this, "该功能将在下版实现", Toast.LENGTH_SHORT).show();
			}
			
		});
		
		mActivityTitle = new ActivityTitleView(this);
		mAdTV = (AutoMarqueeTextView) findViewById(R.id.ad_tv);
		mAdTV.setOnClickListener(this);
	}

	@Override
	protected void initData() {
		Bundle bd = getIntent().getExtras();
		// All three keys must be present and LBSApp must hold at least one route. Otherwise the
		// header and list stay empty and mEndPoint stays null, which also suppresses the ad
		// request.
		if (bd.containsKey("startkeyword") && bd.containsKey("endkeyword")
				&& bd.containsKey("idx")) {
			if (LBSApp.getApp().mRoutes.size() > 0) {
				String startkw = bd.getString("startkeyword");
				String endkw = bd.getString("endkeyword");

				mEndPoint = (QueryPoint) bd.getSerializable("endpoint");

				mWhich = bd.getInt("idx");
				Route r = LBSApp.getApp().mRoutes.get(mWhich);
				String lineDistance = r.getOverview();
				// Only the text after the first line break of the overview is shown. With no
				// break, indexOf gives -1 and substring(0) keeps the whole overview.
				int index = lineDistance.indexOf("\n");
				lineDistance = lineDistance.substring(index + 1);
				int mode = bd.getInt("mode");
				// driving modes
				if (mode == 10
						|| mode == 12
						|| mode == 13
						|| mode == 11) {
					modeImg.setImageResource(R.drawable.line_search_car);
				// bus modes
				} else if (mode == 4
						|| mode == 0
						|| mode == 2
						|| mode == 3 || mode == 1) {
					modeImg.setImageResource(R.drawable.line_search_bus);
				} else {
					modeImg.setImageResource(R.drawable.line_search_walk);
				}

				lineFromTv.setText(startkw);
				lineToTv.setText(endkw);
				lineDistanceTv.setText(lineDistance);

				fillDetailList(r);
			}
		}
		if (mEndPoint != null) {
			new getAdAsyncTask().execute();
		}
	}

	/**
	 * Index of the shown route in LBSApp's route list. It is set in initData and forwarded as
	 * "which" so that MapViewActivity works on the same route.
	 */
	private int mWhich;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void fillDetailList(Route route) {
		int size = route.getStepCount();
		ArrayList<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
		HashMap map = new HashMap<String, Object>();

		map.put("image", R.drawable.line_start_mode_img);
		// Reads the header text set in initData, so this must run after lineFromTv and lineToTv
		// are filled.
		String from = "从<b><font color=#000000> " + lineFromTv.getText()
				+ "</font></b>出发";
		map.put("desc", from);
		mData.add(map);
		for (int i = 0; i < size; i++) {
			map = new HashMap<String, Object>();
			if (route.getStep(i) instanceof BusSegment) {
				BusSegment bussegment = (BusSegment) route.getStep(i);
				String desc = "乘<b><font color=#000000>" + bussegment.getLineName()
						+ "(" + bussegment.getFirstStationName() + "-"
						+ bussegment.getLastStationName()+")</font></b>,坐" + bussegment.getStopNumber() 
						+ "站,到达<b><font color=#000000>" + bussegment.getOffStationName() + "</font></b>";
						
				map.put("desc", desc);
				// Line names containing the metro or city-rail words get the same icon as driving
				// steps; all other bus lines get the bus icon.
				if(bussegment.getLineName().contains("地铁")||bussegment.getLineName().contains("城铁"))
					map.put("image", R.drawable.line_drive_mode_img);
				else
					map.put("image", R.drawable.line_bus_mode_img);
			} else if (route.getStep(i) instanceof DriveWalkSegment) {
				DriveWalkSegment drivewalksegment = (DriveWalkSegment) route
						.getStep(i);
				int length = drivewalksegment.getLength();
				String distance;
				// Lengths above 1000 metres are shown in kilometres with one decimal, truncated.
				// For example, 2345 becomes 2345/100 = 23 and then 23/10d = 2.3. Exactly 1000
				// stays as 1000 metres.
				if(length>1000)
				{
					distance = length/100/10d+"公里";
				}
				else
				{
					distance = length+"米";
				}
				String desc = "<b><font color=#000000>"
						+ drivewalksegment.getActionDescription() + "</font></b>"
						+ "进入" + "<b><font color=#000000>" + drivewalksegment.getRoadName()
						+ "</font></b>" + "行驶" + distance;
				map.put("desc", desc);
				map.put("image", R.drawable.line_drive_mode_img);
			} else {
				// walk route :
				Segment seg = route.getStep(i);
				if (i < size - 1) {
					map.put("desc", "步行" + seg.getLength() + "米,到达<b><font color=#000000>"
							+ ((BusSegment) seg.getNext()).getOnStationName() + "站</font></b>");
				} else {
					map.put("desc", "步行" + seg.getLength() + "米,到达<b><font color=#000000>终点</font></b>");
				}
				map.put("image", R.drawable.line_walk_mode_img);
			}
			mData.add(map);
		}

		map = new HashMap<String, Object>();
		map.put("image", R.drawable.line_end_mode_img);
		String to = "到达<b><font color=#000000> " + lineToTv.getText() + "</font></b>";
		map.put("desc", to);
		mData.add(map);

		LineDetailsAdapter mSchedule = new LineDetailsAdapter(this, mData);

		mListview.setAdapter(mSchedule);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) {
				// The list position is passed unchanged, so the index MapViewActivity receives
				// counts the leading start row.
				openMapViewActivity(pos);
			}

		});
    }
	
	/**
	 * index picks the row to focus. The "from" tag identifies this screen as the caller of
	 * MapViewActivity.
	 */
	public void openMapViewActivity(int index)
    {
		Intent i = new Intent(this, MapViewActivity.class);
    	Bundle bd = new Bundle();
    	bd.putString("from", "routedetailactivity");
    	bd.putInt("idx", index);
    	// the path index in all paths.
    	bd.putInt("which", mWhich);
    	i.putExtras(bd);
    	startActivity(i);
    }

	@Override
	public void saveBundle() {
		// Copies this screen's launch extras into a fresh Bundle and hands it, paired with this
		// class, to LBSApp.push. The keywords, route index and end point are kept together that
		// way.
		Pair<Class<?>, Bundle> topBundle = new Pair<Class<?>, Bundle>(
				LinesDetailActivity.class, new Bundle());
		if (topBundle != null && topBundle.first.equals(LinesDetailActivity.class) && 
				topBundle.second.isEmpty()) {
			Bundle bd = this.getIntent().getExtras();
			topBundle.second.putAll(bd);
		}
		if (topBundle != null) {
			LBSApp.getApp().push(topBundle);
		}
	}
	
	
	
	/**
	 * Fetches ads around the destination off the UI thread, then fills mAdTV on the UI thread.
	 */
	class getAdAsyncTask extends AsyncTask<Object, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				JSONObject obj;
				try {
					obj = new JSONObject(result);
					// 获取广告位信息
					if (obj.getString("status").equals("200")) {
						if (obj.getInt("result_count") > 0) {
							JSONArray jsonArray = obj
									.getJSONArray("depth_list");
							ArrayList<String> localization = new ArrayList<String>();
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject jobj = (JSONObject) jsonArray.get(i);
								double la = Double.parseDouble(jobj
										.getString("lat"));
								double lo = Double.parseDouble(jobj
										.getString("lng"));
								// Degrees are scaled to integer microdegrees for GeoPoint,
								// truncating toward zero: a latitude of 39.9 becomes 39900000.
								GeoPoint geopoint = new GeoPoint((int) (la * 1E6), (int) (lo * 1E6));
								PoiItem tem = new PoiItem(jobj.getString("id"),
										geopoint, jobj.getString("name"),
										jobj.getString("address"));
								tem.setTel(jobj.getString("phone"));
								tem.setTypeDes(jobj.getString("depth_url"));
								mAdItems.add(tem);
							}
							if (mAdItems.size() > 0) {
								mAdTV.setText(mAdItems.get(0).getTitle() + "  地址:" + mAdItems.get(0).getSnippet());
								mAdTV.setVisibility(View.VISIBLE);
							}else{
								mAdTV.setVisibility(View.GONE);
							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}

		public String completeInitAdURL() {
			// The location parameter is the latitude, the longitude and the constant 3 joined by
			// commas. The keyword parameter is always empty.
			String poipara = mEndPoint.mLat + "," + mEndPoint.mLng + ","
					+ "3";
			String url = String.format(ClientInfoUtil.getInstance()
					.toStringForAd() + "&location_radius_list=" + "%1$s"
					+ "&keyword=" + "%2$s", poipara, "");
			return url;
		}

		@Override
		protected String doInBackground(Object... params) {
			String url = "http://adserver.example/adapi/getAdPoiListByLocation";
			// When the download returns null, onPostExecute skips all parsing and the banner is
			// left untouched.
			String	result  = XMLFromServer.downloadTagXml(url,
					completeInitAdURL());
			return result;
		}
	}
}
