/*
 * Shows one bus station, lists the bus lines that pass through it, and offers map, route,
 * nearby-search and bookmark actions for that station. initComponent binds the views and click
 * listeners. initData then reads the launching extras and needs those views: the name sets the
 * title, the station POI sets the bookmark box, and a non-empty bustotal string fills the list at
 * once. An empty bustotal starts GetBusStationAsyncTask, which fetches the station by its traffic
 * id and fills the list from the result. Tapping a row opens BusLineDetailActivity for that line.
 */
package com.autonavi.localsearch;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.localsearch.model.DbHelper;
import com.autonavi.localsearch.model.QueryPoint;
import com.autonavi.search.net.POIEntity;
import com.autonavi.search.net.ParseEntity;
import com.autonavi.search.net.XMLFromServer;

import java.util.ArrayList;
import java.util.HashMap;

public class BusStationActivity extends BaseActivity implements View.OnClickListener {


    ActivityTitleView mActivityTitle;
    private TextView mTitleView;
    private ListView mItemView;
    private ImageButton mMapBtn, mLineBtn, mSearchBtn;
    private CheckBox mBookmarkBnt;

    private String mStationname;
    private String mTrafficId;

    /**
     * Station from the "stationpoi" extra; the four buttons, the bookmark lookup and the
     * background fetch all read it, so they rely on that extra being present.
     */
    private POIEntity mStationPoi;


    /**
     * Created in onPreExecute only when the network check passes, and dismissed in onPostExecute.
     */
    private ProgressDialog mProgressDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.bus_station;
    }

    @Override
    protected void initComponent() {

        mTitleView = (TextView) findViewById(R.id.line_name_tv);
        mItemView = (ListView) findViewById(R.id.listview_lv);


        mMapBtn = (ImageButton) findViewById(R.id.p_map_btn);
        mLineBtn = (ImageButton) findViewById(R.id.p_line_btn);
        mSearchBtn = (ImageButton) findViewById(R.id.p_nearby_btn);

        mBookmarkBnt = (CheckBox) findViewById(R.id.p_collection_btn);


        mMapBtn.setOnClickListener(this);
        mLineBtn.setOnClickListener(this);
        mSearchBtn.setOnClickListener(this);
        mBookmarkBnt.setOnClickListener(this);


        mActivityTitle = new ActivityTitleView(this);
    }

    @Override
    protected void initData() {
        Bundle bd = getIntent().getExtras();

        // With no extras the title and list stay empty and no fetch starts.
        if (bd != null) {
            if (bd.containsKey("buslinename")) {
                mStationname = bd.getString("buslinename");
                mTitleView.setText(mStationname);
            }
            if (bd.containsKey("stationpoi")) {
                mStationPoi = (POIEntity) bd.getSerializable("stationpoi");

                initBookmarkIcon();
            }

            if (bd.containsKey("bustotal")) {
                String bustotal = bd.getString("bustotal");
                String ids = bd.getString("ids");

                // An empty line string means the caller had no line data, so it is fetched from
                // the server instead.
                if (bustotal.length() > 0) {
                    CompleteListView(bustotal, ids);
                } else {
                    new GetBusStationAsyncTask().execute();
                }
            }

        }
    }

    /**
     * Both strings are split on ';' or '|', and row i pairs busarray[i] with idarray[i], so they
     * need the same number of parts in the same order. For example, lines "1;2|3" and ids "a;b|c"
     * give rows "1.", "2." and "3.", and tapping the third opens line "3" with id "c". The row
     * count comes from busarray only.
     */
    public void CompleteListView(String bustotal, final String ids) {
        final String[] busarray = bustotal.split("[;|]");
        final String[] idarray = ids.split("[;|]");
        int size = busarray.length;
        ArrayList<HashMap<String, Object>> mArray = new ArrayList<HashMap<String, Object>>();

        for (int i = 0; i < size; i++) {

            HashMap<String, Object> maps = new HashMap<String, Object>();
            maps.put("index", (i + 1) + ".");
            maps.put("buslinename", busarray[i]);
            mArray.add(maps);
        }
        SimpleAdapter adapter =
                new SimpleAdapter(this, mArray,
                        R.layout.bus_line_detail_near_line_adapter, new String[]{"index",
                        "buslinename",}, new int[]{
                        R.id.near_station_index_tv, R.id.near_station_name_tv});
        mItemView.setAdapter(adapter);

        mItemView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // arg2 is the tapped row position, which indexes both split arrays.
                startBusLineDetailActivity(busarray[arg2], idarray[arg2]);
            }
        });
    }

    private void markOnMap(POIEntity poi) {
        Intent i = new Intent(this, MapViewActivity.class);

        Bundle bd = new Bundle();
        // The type is set on the passed POI object itself, which for the map button is
        // mStationPoi, before it is serialized into the extras.
        poi.setType("0");
        bd.putString("from", "searchpage.locate");
        bd.putSerializable("poi", poi);
        i.putExtras(bd);

        startActivity(i);
    }

    public void routeTo() {
        Bundle bd = new Bundle();

        QueryPoint routepoint = new QueryPoint();
        // Y is used as latitude and X as longitude; the point opens the search screen on tab 1 as
        // "routepoint".
        routepoint.mKeyword = mStationPoi.name;
        routepoint.mLat = mStationPoi.Y;
        routepoint.mLng = mStationPoi.X;
        routepoint.mType = QueryPoint.QueryType.PARAM;
        bd.putInt("currentTab", 1);
        bd.putSerializable("routepoint", routepoint);

        Intent i = new Intent(this, SearchTabActivity.class);
        i.putExtras(bd);
        startActivity(i);
    }

    public void onSearchNear() {

        Intent intent = new Intent(this, SearchTabActivity.class);
        // Opens the search screen on tab 0 with the station as the centre point and the
        // "localsearch" flag set to 1.
        intent.putExtra("currentTab", 0);

        QueryPoint point = new QueryPoint();
        point.mKeyword = mStationPoi.name;
        point.mLat = mStationPoi.Y;
        point.mLng = mStationPoi.X;
        point.mType = QueryPoint.QueryType.PARAM;
        intent.putExtra("localsearch", 1);
        intent.putExtra("point", point);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.p_map_btn:
                markOnMap(mStationPoi);
                break;
            case R.id.p_line_btn:
                routeTo();
                break;
            case R.id.p_nearby_btn:
                onSearchNear();
                break;
            case R.id.p_collection_btn:
                onBookmark();
                break;
        }
    }

    /**
     * The checkbox mirrors the database, matched by name, address and POI id.
     */
    private void initBookmarkIcon() {
        if (DbHelper.getInstance().hasPoiBookmarked(mStationPoi.name, mStationPoi.address, mStationPoi.poiid)) {
            mBookmarkBnt.setChecked(true);
        } else {
            mBookmarkBnt.setChecked(false);
        }
    }

    public void onBookmark() {
        // The stored state, not the checkbox state, decides the toggle; the CheckBox has already
        // flipped itself on click, and setChecked then forces it to match the database.
        if (DbHelper.getInstance().hasPoiBookmarked(mStationPoi.name, mStationPoi.address, mStationPoi.poiid)) {
            DbHelper.getInstance().deleteFavoritePOI(mStationPoi.name, mStationPoi.address, mStationPoi.poiid);
            mBookmarkBnt.setChecked(false);
            Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show();
        } else {
            DbHelper.getInstance().savePOI(mStationPoi);
            mBookmarkBnt.setChecked(true);
            Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
        }
    }

    public void startBusLineDetailActivity(String keywords, String lineid) {

        Intent i = new Intent(this, BusLineDetailActivity.class);
        i.putExtra("buslinename", keywords);
        // The line name goes out under both "buslinename" and "keywords".
        i.putExtra("keywords", keywords);
        i.putExtra("lineid", lineid);
        startActivity(i);
    }


    @Override
    public void saveBundle() {
        // The newly built pair always names this class and holds an empty bundle, so the launching
        // extras are copied into it before it is pushed onto the app-wide stack.
        Pair<Class<?>, Bundle> pair = new Pair<Class<?>, Bundle>(BusStationActivity.class,
                new Bundle());

        if (pair != null && pair.first.equals(getClass()) && pair.second.isEmpty()) {
            Bundle bd = getIntent().getExtras();
            pair.second.putAll(bd);
        }
        if (pair != null) {
            LBSApp.getApp().push(pair);
        }
    }

    /**
     * Fetches the station's line data on a worker thread and fills the list on the UI thread.
     */
    class GetBusStationAsyncTask extends AsyncTask<String, Void, POIEntity> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // When the network check fails, the task cancels itself, and AsyncTask then reports to
            // onCancelled rather than onPostExecute. The dialog is cancelable, and cancelling it
            // cancels the task.
            if (checkNetwork()) {
                mProgressDialog = ProgressDialog.show(BusStationActivity.this, null,
                        BusStationActivity.this.getString(R.string.loading), true, true,
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (!isCancelled()) {
                                    cancel(true);
                                }
                            }
                        });
            } else {
                this.cancel(true);
            }
        }


        protected POIEntity doInBackground(String... params) {
            POIEntity poi = null;
            String appname = "keywords=";
            // The request string is "keywords=" followed by the station's traffic id.
            String rdata = XMLFromServer.downloadXml("http://203.0.113.7/lbsAdapter/queryBusByIdlbs.do", appname + mStationPoi.getTrafficId());

            // A null or empty response, or one that parses to no entities, leaves poi null; only
            // the first parsed entity is used.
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
            // UI work is skipped once the activity is finishing. The line and id strings of the
            // result feed CompleteListView, which splits them.
            if (!BusStationActivity.this.isFinishing()) {
                BusStationActivity.this.mProgressDialog.dismiss();
                // no result when the download or parsing failed
                if (poi != null) {
                    CompleteListView(poi.getLine(), poi.ids);
                }
                if (isCancelled()) {

                }
            }
        }
    }
}
