/*
 * Drives the classic search tab: it reads a search anchor from the launching intent, takes a
 * keyword from the text box, a category list tap or voice recognition, and runs GetDataAsyncTask
 * to fetch results off the main thread. onPostExecute then branches on the response: a correction
 * prompt opens a choice dialog that searches again, query type 1 saves history and opens the map
 * on a located POI, 4 hands the data to the route handler, and 2, 3 and 5 open the result list.
 * mKeyword, mKeyCode, mParamPoint, isLocalSearch and loctype are shared state that the input
 * handlers and parsers write and that the task and the started activities read later. saveBundle
 * pushes the tab host class and the current keyword onto the app's stack so the screen can be
 * rebuilt.
 */
package com.autonavi.localsearch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import com.autonavi.localsearch.listitemadapter.SearchTypeAdapter;
import com.autonavi.localsearch.common.KeyWordUtil;
import com.autonavi.localsearch.map.Constant;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.localsearch.map.RoutePointsHandler;
import com.autonavi.localsearch.model.DbHelper;
import com.autonavi.localsearch.model.PoiCategories;
import com.autonavi.localsearch.model.QueryPoint;
import com.autonavi.localsearch.model.Record;
import com.autonavi.localsearch.model.SearchResultData;
import com.autonavi.search.net.POIEntity;
import com.autonavi.search.net.ParseEntity;
import com.autonavi.search.net.XMLFromServer;
import com.autonavi.search.util.RecognizeCallback;
import com.autonavi.search.util.voice.XunFeiVoiceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * <b>description</b>：<br />
 *      搜索主页面 
 */
public class SearchActivity extends BaseActivity implements
        android.view.View.OnClickListener, ExpandableListView.OnChildClickListener, RecognizeCallback {
    
    //路线规划对象
    private RoutePointsHandler mRouteHandler = new RoutePointsHandler(this);
    private Button mStartSearch;
    private ImageView mAudioIV;
    private ExpandableListView mListView = null;
    private ProgressDialog mProgressDialog;
    private TextWatchWidget mSearchTextWatch;
    private AutoCompleteTextView mSearchET;
    /**
     * Recreated in each onResume; the voice branch of onClick calls start on it, so that click
     * relies on onResume having run.
     */
    XunFeiVoiceUtil mVoiceUtil;
    
    /**
     * Search text shared by the task, the dialogs and the history record; it is set from the box,
     * a category child, a correction choice or voice input before each search.
     */
    private String mKeyword;
    /**
     * Category code passed to completeGeoSearchURL; the button and voice paths set it, but the URL
     * builder does not put it into the query.
     */
    private String mKeyCode;

    /**
     * Anchor point for nearby search, filled from the intent in initData or from the device
     * location in openResultActivity, and passed on as the "point" extra.
     */
    private QueryPoint mParamPoint; 
    
    /**
     * Location result kind set by getLocPOI; onLocate treats 1 as a single map jump and any other
     * value as a candidate list. It is reset to 1 on every parse.
     */
    private int loctype = 1;
    /**
     * True when the intent carried "localsearch" or "nearQuery"; it sends category taps to the
     * distance result screen and switches the hint text to the nearby wording.
     */
    private boolean isLocalSearch = false;
    
    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    

    /* 
     * {@inheritDoc}
     * @see com.autonavi.localsearch.BaseActivity#initData()
     */
    @Override
    protected void initData() {
        // Extras are checked in a fixed order, so a later key overrides an earlier one:
        // "nearQuery" replaces any point set by "point" or "localsearch" with the passed
        // coordinates, which default to 0 when absent.
        Bundle bd = this.getIntent().getExtras();
        if (bd != null) {
            if (bd.containsKey("searchkeyword")) {
                mSearchET.setText(bd.getString("searchkeyword"));
            }

            if (bd.containsKey("point")) {
                mParamPoint = (QueryPoint) (bd.getSerializable("point"));
                // setGeoObj is inherited; each branch calls it so that the geoobj part of the
                // search query follows the chosen anchor.
                setGeoObj(mParamPoint.mLat, mParamPoint.mLng);
            }

            if (bd.containsKey("localsearch")) {
                isLocalSearch = true;
                // With "localsearch" but no explicit point, the anchor becomes the device
                // location; recoverLocation is called first so mMyLocation is read only after it.
                if (!bd.containsKey("point")) {
                    mParamPoint = new QueryPoint();
                    mParamPoint.mKeyword = "我的位置";
                    LBSApp.getApp().recoverLocation();
                    // The location is stored in micro-degrees, so dividing by 1E6 gives degrees,
                    // e.g. 39904200 becomes 39.9042.
                    mParamPoint.mLat = LBSApp.getApp().mMapData.mMyLocation
                            .getLatitudeE6() / 1E6;
                    mParamPoint.mLng = LBSApp.getApp().mMapData.mMyLocation
                            .getLongitudeE6() / 1E6;
                    mParamPoint.mType = QueryPoint.QueryType.MYLOCATION;
                }
                setGeoObj(mParamPoint.mLat, mParamPoint.mLng);
            }

            if (bd.containsKey("nearQuery")) {
                isLocalSearch = true;
                mParamPoint = new QueryPoint();
                mParamPoint.mKeyword = "地图上的点";
                if (bd.containsKey("pointKeyword")) {
                    mParamPoint.mKeyword = bd
                    .getString("pointKeyword");
                }
                mParamPoint.mLat = bd
                        .getDouble("pointLat", 0);
                mParamPoint.mLng = bd
                        .getDouble("pointLng", 0);
                mParamPoint.mType = QueryPoint.QueryType.MYLOCATION;
                setGeoObj(mParamPoint.mLat, mParamPoint.mLng);
            }
        }    
    }



    /**
     * 
     * <br><b>description</b>：<br />
     * 设置显示文字
     */
    private void setLocalText(){
        // getParent is cast to SearchTabActivity, so this activity must be hosted as a tab there.
        SearchTabActivity parent = (SearchTabActivity) getParent();
        // Only a local search with a named anchor shows the "near [keyword]" text; every other
        // case, including a null point or an empty keyword, shows the visible-map-area hint. Both
        // branches make the text visible.
        if (isLocalSearch 
                && mParamPoint != null
                && !TextUtils.isEmpty(mParamPoint.mKeyword)) {
            String c = String.format("将在[%1$s]附近搜索", mParamPoint.mKeyword);
            parent.setLocalText(c);
            parent.setLocalTextVisible(true);
        } else {
            parent.setLocalText("将在[地图可视范围]搜索");
            parent.setLocalTextVisible(true);
        }
    }
    /*
     * (non-Javadoc)
     * @see com.autonavi.localsearch.BaseActivity#initComponent()
     */
    @Override
    protected void initComponent() {
        mListView = (ExpandableListView) findViewById(R.id.search_type_list);
        mListView.setGroupIndicator(null);
        mListView.setAdapter(new SearchTypeAdapter(this));
        mListView.setOnChildClickListener(this);
        mStartSearch = (Button) findViewById(R.id.start_search);
        mStartSearch.setOnClickListener(this);
        mAudioIV = (ImageView) findViewById(R.id.search_audiorecognize);
        mAudioIV.setOnClickListener(this);
        //输入词提示
        mSearchET = (AutoCompleteTextView)findViewById(R.id.searchKeyword);
        // The watcher is built with the suggestion URL Constant.Query.promptUrl and the "input="
        // prefix, and is attached to the box as its text-change listener below.
        mSearchTextWatch = new TextWatchWidget(this, mSearchET, null, Constant.Query.promptUrl, "input=", 1);
        mSearchET.clearListSelection();
        mSearchET.addTextChangedListener(mSearchTextWatch);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The hint is refreshed each time this tab comes back to the foreground, because the
        // parent's label is shared with the line and bus tabs, which hide it.
        setLocalText();
        //初始化语音识别
        mVoiceUtil = XunFeiVoiceUtil.getInstance(this, this, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /* 
     * {@inheritDoc}
     * @see com.autonavi.localsearch.BaseActivity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //点击返回键时，如果是从主页进入则屏蔽返回键
        return (keyCode == KeyEvent.KEYCODE_BACK &&
                event.getRepeatCount() == 0 &&
                this.getIntent().getBooleanExtra("enterFromMain", false)) ? false : super.onKeyDown(keyCode, event); 
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v,
            int groupPosition, int childPosition, long id) {
        // Positions index PoiCategories; child 0 stands for the whole top category, so tapping the
        // first child of group 2 searches PoiType[2] rather than SubPoiType[2][0].
        hidenSoftPad();
        String topCate = PoiCategories.PoiType[groupPosition];
        mKeyword =  PoiCategories.SubPoiType[groupPosition][childPosition];
        if (childPosition == 0) {
            mKeyword = topCate;
        }
        // Nearby searches open the distance result screen with the raw positions as category
        // codes; otherwise the keyword goes through the network task, with mKeyCode left as it
        // was.
        if (isLocalSearch) {
            openFilterResultActivity(mKeyword, groupPosition, childPosition);
        } else {
            startToSearch();
        }
        return true;
    }
    
    private void openFilterResultActivity(String keyword, int catecode, int subcatecode) {
        Intent intent = new Intent(this, SearchResultDistanceActivity.class);
        intent.putExtra("keyword", keyword);
        intent.putExtra("catecode", catecode);
        intent.putExtra("subcatecode", subcatecode);
        intent.putExtra("point", mParamPoint);
        intent.putExtra("localsearch", isLocalSearch);
        startActivity(intent);        
    }
    
    /**
     * Each call creates a new task instance, since an AsyncTask can be executed only once.
     */
    private void startToSearch() {
        new GetDataAsyncTask().execute();
    }
    
    /**
     * <br><b>description</b>：<br />
     *      隐藏键盘
     */
    public void hidenSoftPad() {
        new KeyWordUtil().hidenSoftPad(this);
    }
    
    /* 
     * {@inheritDoc}
     * @see com.autonavi.localsearch.BaseActivity#getContentAreaLayoutId()
     */
    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.search;
    }

    /**
     * 处理搜索按钮和语音按钮的点击
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.start_search:
                hidenSoftPad();
                // The raw box text becomes the keyword, and the code is reset to "000000", as on
                // the voice path.
                mKeyword = mSearchET.getText().toString();
                mKeyCode = "000000";
                // An empty keyword sends message 10010 to handler, which shakes the box, and asks
                // showDialog for the same id; no search runs.
                if (TextUtils.isEmpty(mKeyword)) {
                    Message msg = new Message();
                    msg.what = 10010;
                    handler.sendMessage(msg);
                    showDialog(10010);
                } else {
                    // The route handler is reset before the task starts, so a type 4 response is
                    // parsed by onRoute into the handler's reset state.
                    mRouteHandler.reset();
                    startToSearch();       
                }
                break;
            case R.id.search_audiorecognize://语音点击
                // Recognized text comes back through startSearch, this class's RecognizeCallback
                // method.
                mVoiceUtil.start();
                break;
            default:break;
        }

    }
    
    /**
     * 
     * <br><b>description</b>：<br />
     * 处理路线规划的响应
     * @param rawData
     */
    private void onRoute(String rawData) {
        // The handler is passed both as the parse target and with its own start and end point
        // lists; nothing else on this screen reacts to route data.
        ParseEntity.parseJsonToPOIEntity(rawData, mRouteHandler, mRouteHandler.mStartPoints, mRouteHandler.mEndPoints);
    }
    /**
     * 
     * <br><b>description</b>：<br />
     * 展示纠错的结果
     * @param rawData
     */
    public void showPrompt(String rawData) {
        // Correction words parsed from the response become the dialog items, and the title quotes
        // the keyword that produced no results.
        String[] jiucuoArray = ParseEntity.parseJiucuo(rawData);
        showJiucuoDialog("搜索："+"\""+ mKeyword+"\"" + "无结果，您是不是查找:", jiucuoArray, 0);
    }
    /**
     * 显示纠错词选择框，选中后按该词重新搜索
     */
    public void showJiucuoDialog(String title, final String[] SELECT_ACTION, final int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setItems(SELECT_ACTION, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Choosing a suggestion replaces both the keyword and the box text, then searches
                // again with the unchanged mKeyCode.
                mKeyword = SELECT_ACTION[which];
                mSearchET.setText(mKeyword);
                new GetDataAsyncTask().execute();
            }
        });
        builder.create().show();
    }
    
    /**
     * 
     * <br><b>description</b>：<br />
     * 处理定位查询的结果
     * @param rawData
     * @return void
     */
    private void onLocate(String rawData) {
        // getLocPOI must run first because it sets loctype, which the branch below reads.
        List<POIEntity> poilist = getLocPOI(rawData);
        // loctype 1, the value left when the field is missing or parsing fails, opens the map with
        // a new POI typed "1" that carries no coordinates or name.
        if(loctype == 1){
            POIEntity poi = new POIEntity();
            poi.setType("1");
            poi.setSrcType("poi");
        
            onLocateActivity(poi); // 进入地图页面.
        }
        else {
            // Here loctype is not 1: a single candidate opens the map directly with type "0", and
            // otherwise a chooser lists every candidate.
            if (poilist.size() == 1) {
                POIEntity poi = poilist.get(0);
                poi.setType("0");
                poi.setSrcType("poi");
                
                onLocateActivity(poi);
            } else {
                showSelectTypeDialog(poilist,
                        "请选择搜索结果", 0);
            }
        }
    }
    
    /**
     * 
     * <br><b>description</b>：<br />
     *  显示选择dialog
     * @param poilist
     * @param title
     * @param which
     * @return void
     */
    private void showSelectTypeDialog(final List<POIEntity> poilist,
            String title, final int which) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        // Item labels are the POI names in list order, so the clicked index maps back to the same
        // entry of poilist.
        final int size = poilist.size();
        final String SELECT_ACTION[] = new String[size];
        for (int i = 0; i < size; i++) {
            SELECT_ACTION[i] = poilist.get(i).getName();
        }
        builder.setItems(SELECT_ACTION, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Chosen entries get type "0" and srcType "poi", as on the single-result path.
                POIEntity poi = poilist.get(which);
                poi.setType("0");
                poi.setSrcType("poi");
                onLocateActivity(poi);
            }
        });
        builder.create().show();

    }
    
    /**
     * 进入地图的相应页面
     * @param poi 需要传的poi对象
     */
    private void onLocateActivity(POIEntity poi){
        // MapViewActivity receives the POI under "poi" and the origin tag "searchpage.locate".
        Intent i = new Intent(this, MapViewActivity.class);
        Bundle bd = new Bundle();
        bd.putString("from", "searchpage.locate");
        bd.putSerializable("poi", poi);
        i.putExtras(bd);
        startActivity(i);
    }
    
    
    /**
     * 得到定位数据的集合
     * @param rdata 服务器返回的数据
     * @return 定位poi集合，loctype不为0时为null
     */
    public List<POIEntity> getLocPOI(String rdata) {
        // The response is JSON whose "str" field holds a second JSON document as a string, so it
        // is parsed twice.
        List<POIEntity> poilist = null;
        // loctype is reset before parsing, so a response without the field, or one that fails to
        // parse, leaves 1 and returns a null list.
        loctype = 1;
        try {
            JSONObject resource = new JSONObject(rdata);
            JSONObject data = new JSONObject(resource.getString("str"));
            if(data.has("loctype")){
                loctype = data.getInt("loctype");
            }
            // Only loctype 0 builds a list; each entry of "pois" becomes a POIEntity, copying x,
            // y, adcode, level, name and address when present and leaving absent ones unset.
            if (loctype == 0) {
                poilist = new ArrayList<POIEntity>();
                JSONArray array = data.getJSONArray("pois");
                for (int i = 0; i < array.length(); i++) {
                    POIEntity poi = new POIEntity();
                    JSONObject temp = (JSONObject) array.get(i);

                    if (temp.has("x")) {
                        poi.setX(temp.getString("x"));
                    }
                    if (temp.has("y")) {
                        poi.setY(temp.getString("y"));
                    }
                    if (temp.has("adcode")) {
                        poi.adcode = temp.getString("adcode");
                    }
                    if (temp.has("level")) {
                        poi.level = temp.getString("level");
                    }
                    if (temp.has("name")) {
                        poi.name = temp.getString("name");
                    }
                    if (temp.has("address")) {
                        poi.address = temp.getString("address");
                    }
                    poilist.add(poi);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return poilist;
    }
    
    /**
     * 
     * <br><b>description</b>：<br />
     * @param keywords 搜索关键字
     * @param category 查询种类
     * @return String
     */
    public String completeGeoSearchURL(String keywords, String category) {
      String para = "";
        try {
            // Builds only the query string; category is not used. For keyword "cafe" the result is
            // keywords=cafe&geoobj= followed by the inherited mGeoObj set through setGeoObj, then
            // &page=0.
            para = String.format("keywords=%1$s&geoobj=%2$s&page=%3$s", keywords, mGeoObj, Integer.valueOf(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
      return para;
    }
    
    /**
     * 
     * <br><b>description</b>：<br />
     * 验证返回数据中的poi个数
     * @param rData
     * @return boolean
     */
    private boolean validatePoiCount(String rData) {
        // Reads "count" from the nested "str" document; a missing or malformed field and a count
        // of 0 all give false.
        try {
            JSONObject resource = new JSONObject(rData);
            JSONObject data = new JSONObject(resource.getString("str"));
            int count = data.getInt("count");
            return count > 0;
        } catch (Exception e) {
            return false;
        }
    }
    
    private void openResultActivity(String jsondata) {
        // With no results a toast is shown and no screen opens.
        if (!validatePoiCount(jsondata)) {
            Toast.makeText(this, "无相关结果，请重新查询", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, SearchResultActivity.class);
            // With no anchor from the intent, the device location is used and kept in mParamPoint,
            // so later searches reuse it; unlike initData, recoverLocation is not called first
            // here.
            if (mParamPoint == null) {
                mParamPoint = new QueryPoint();
                mParamPoint.mKeyword = "我的位置";
                mParamPoint.mLat = LBSApp.getApp().mMapData.mMyLocation
                        .getLatitudeE6() / 1E6;
                mParamPoint.mLng = LBSApp.getApp().mMapData.mMyLocation
                        .getLongitudeE6() / 1E6;
            }
            intent.putExtra("point", mParamPoint);
            // The local flag is added only when true, so the receiver finds it absent otherwise.
            if (isLocalSearch) {
                intent.putExtra("localsearch", true);
            }
            intent.putExtra("keyword", mKeyword);
            intent.putExtra("searchjsondata", jsondata);
            startActivity(intent);
        }
    }
    
    /**
     * Fetches the search response off the main thread; doInBackground reads mKeyword and mKeyCode
     * as they are when it runs.
     */
    class GetDataAsyncTask extends AsyncTask<Object, Void, SearchResultData> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Without network the task cancels itself; doInBackground then returns null at once,
            // and AsyncTask delivers the result to onCancelled rather than onPostExecute.
            if(checkNetwork()){
                // The progress dialog is cancelable, and backing out of it cancels the task too.
                mProgressDialog = ProgressDialog.show(SearchActivity.this,
                        null, getString(R.string.loading), true, true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (isCancelled() == false)
                                    cancel(true);
                            }
                        });
            } else {
                cancel(true);
            }
        }

        @Override
        protected SearchResultData doInBackground(Object... params) {
            // Skips the download when the task was cancelled before the background step began.
            if (isCancelled()) {
                return null;
            }
            SearchResultData searchData = new SearchResultData();
            // Downloads from Constant.Query.queryUrl with the built query string, then derives the
            // query type and the correction flag from the same raw response.
            searchData.mRawData = XMLFromServer.downloadXml(Constant.Query.queryUrl,
                    completeGeoSearchURL(mKeyword, mKeyCode));
            searchData.mQueryType = ParseEntity.getQueryType(searchData.mRawData);
            searchData.isPrompt = ParseEntity.isPrompt(searchData.mRawData);
            return searchData;
        }

        @Override
        protected void onPostExecute(SearchResultData searchData) {
            super.onPostExecute(searchData);
            // For a cancelled task only the dialog is closed and nothing else happens.
            if (isCancelled()) {
                mProgressDialog.dismiss();
                return;
            }
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            
            // Order matters: an empty response shows the failure toast, a correction prompt takes
            // precedence over the query type, and any type other than 1 to 5 does nothing.
            if (searchData != null) {
                if (!TextUtils.isEmpty(searchData.mRawData)) {
                    if (searchData.isPrompt) {
                        showPrompt(searchData.mRawData);
                    } else {
                        switch (searchData.mQueryType) {
                        // Type 1 saves the keyword as a history record before handling the
                        // location result.
                        case 1:
                            // 保存历史记录
                            Record record_start = new Record(mKeyword);
                            DbHelper.getInstance().save(record_start);
                            onLocate(searchData.mRawData);
                            break;
                        case 4:
                            onRoute(searchData.mRawData);
                            break;
                        case 2:
                        case 3:
                        case 5:
                            openResultActivity(searchData.mRawData);
                            break;
                    }
                }
                } else {
                    Toast.makeText(SearchActivity.this, "获取数据失败，请重试",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    
    /**
     * 文字识别后调用这个方法开始搜索
     */
    @Override
    public void startSearch(String keyword) {
        // Same flow as the search button, but the recognized text is written into the box first;
        // empty text shakes the box instead of searching.
        mSearchET.setText(keyword);
        mKeyword = keyword;
        mKeyCode = "000000";
        if (TextUtils.isEmpty(mKeyword)) {
            Message msg = new Message();
            msg.what = 10010;
            handler.sendMessage(msg);
            showDialog(10010);
        } else {
            mRouteHandler.reset();
            new GetDataAsyncTask().execute();
        }
        
    }
    /**
     * Runs on the main thread; only message 10010 is handled, by playing the shake animation on
     * the search box.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 10010:
                    Animation shake = AnimationUtils.loadAnimation(SearchActivity.this, R.anim.shake);
                    mSearchET.startAnimation(shake);
                    break;
            }
        }

    };


    @Override
    public void saveBundle() {
        // Pops the top stack entry, if any, and makes sure a SearchTabActivity entry ends up on
        // top, carrying this intent's extras, currentTab 0 and the box text under "searchkeyword",
        // which initData reads back.
        Pair<Class<?>, Bundle> stackPair = null;
        if (LBSApp.getApp().getStackSize() > 0) {
            stackPair = LBSApp.getApp().pop();
        }
        if(stackPair != null){
            // If the tab host is already on top, its bundle is updated in place and pushed back.
            if (stackPair.first.equals(SearchTabActivity.class)) {
                if (this.getIntent().getExtras() != null) {
                    stackPair.second.putAll(this.getIntent().getExtras());
                }
                stackPair.second.putInt("currentTab", 0);
                stackPair.second.putString("searchkeyword", new String(mSearchET.getText().toString()));
                LBSApp.getApp().push(stackPair);
            } else {
                // Another class is on top, so it is pushed back unchanged and a new tab host entry
                // goes above it.
                LBSApp.getApp().push(stackPair);
                Class c = SearchTabActivity.class;
                Bundle b = new Bundle();
                Pair<Class<?>, Bundle> pair =  new Pair<Class<?>, Bundle>(c, b);
                if (this.getIntent().getExtras() != null) {
                    pair.second.putAll(this.getIntent().getExtras());
                }
                pair.second.putInt("currentTab", 0);
                pair.second.putString("searchkeyword", new String(mSearchET.getText().toString()));
                LBSApp.getApp().push(pair);
            }
        } else {
            // Empty stack: a fresh tab host entry is pushed.
            Class c = SearchTabActivity.class;
            Bundle b = new Bundle();
            Pair<Class<?>, Bundle> pair =  new Pair<Class<?>, Bundle>(c, b);
            if (this.getIntent().getExtras() != null) {
                pair.second.putAll(this.getIntent().getExtras());
            }
            pair.second.putInt("currentTab", 0);
            pair.second.putString("searchkeyword", new String(mSearchET.getText().toString()));
            LBSApp.getApp().push(pair);
        }
    }
}
