/*
 * Lists the user's saved places and saved bus lines in tabs, read from DbHelper. initWidget builds
 * three tabs whose content views come from createTabContent. The place and bus tabs each get a
 * ListView with its own SimpleAdapter, but both adapters read the one mDataSource list, which
 * loadPois and loadBusLines clear and refill. A row position therefore indexes into mPois or
 * mBusLines, whichever was loaded last. A tap opens a detail screen, a long press offers delete or
 * open, and saveBundle stores the selected tab as "currentTab" so initData can select it again.
 */
package com.autonavi.localsearch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.model.BusLine;
import com.autonavi.localsearch.model.DbHelper;
import com.autonavi.search.net.POIEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的收藏
 */
public class CollectionTabActivity extends BaseActivity  
implements TabHost.OnTabChangeListener, TabHost.TabContentFactory {
	/**
	 * 顶部Title栏
	 */
	ActivityTitleView mActivityTitle;	
	
    private TabHost tabHost;
    private TabWidget tabWidget;
    /**
     * Holds 0, 1 or 2 for the "location", "line" and "bus" tabs, as set in onTabChanged;
     * saveBundle stores it as "currentTab".
     */
    private int menuId;               // 标志哪个Tab被选择
	ListView mListView;       // 列表控件
	private SimpleAdapter mPoiAdapter;       // 适配器
	private SimpleAdapter mBusLineAdapter;
	private SimpleAdapter mRoutLineAdapter;
	/**
	 * Each row is a map with "index" and "name", plus "address" for places; the place adapter and
	 * the bus adapter are both built on this same list.
	 */
	private ArrayList<HashMap<String, Object>> mDataSource = new ArrayList<HashMap<String, Object>> ();		// 数据源
	/**
	 * Kept in the same order as mDataSource, so a list position picks the matching entity;
	 * deletePoiItem removes from both at one index to keep them aligned.
	 */
	List<POIEntity> mPois;
	List<BusLine> mBusLines;
    
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
    
	/**
     * 初始化界面
     */
    private void initWidget() {
    	// A TabHost found by findViewById needs setup() before any tab is added.
    	tabHost = (TabHost)findViewById(R.id.collection_tabhost);
    	tabHost.setup();
    	tabWidget = tabHost.getTabWidget();
	    
	    tabHost.setCurrentTab(0);
	    // Removes any tabs already present, so calling initWidget again does not add each tab
	    // twice.
	    tabHost.clearAllTabs();
	    
	    // These tags must match the strings tested in onTabChanged and createTabContent, or the
	    // tab gets no content and no reload.
	    createTabHost("location", R.drawable.collection_tab_position_selector);//收藏地点
	    createTabHost("line", R.drawable.search_tab_lineroute_bg_selector);//收藏线路
	    createTabHost("bus", R.drawable.search_tab_bus_bg_selector);//收藏公交换乘
	    
	    // menuId is 0 unless a tab change has already set it.
	    tabHost.setCurrentTab(menuId);
	    // The listener is set after the tab is selected, so this first selection does not trigger
	    // onTabChanged.
	    tabHost.setOnTabChangedListener(this);
    }
    
    /**
     * 用自定义的布局制作Tab
     * @param tag
     * @param resIcon
     * @param resLable
     */
    private void createTabHost(String tag, int resIcon, int resLable) {
    	TabHost.TabSpec spec = tabHost.newTabSpec(tag);
    	RelativeLayout tabIndicator = (RelativeLayout)LayoutInflater.from(this).inflate(
    			R.layout.collect_tab, null);
    	
    	// icon
    	ImageView imgIcon = (ImageView)tabIndicator.findViewById(R.id.collect_tab_icon);
    	imgIcon.setBackgroundResource(resIcon);
    	// text
    	TextView textView = (TextView)tabIndicator.findViewById(R.id.collect_tab_label);
    	textView.setText(resLable);
    	
    	spec.setIndicator(tabIndicator);
    	spec.setContent(this);
    	tabHost.addTab(spec);
    }
    
    /**
     * The inflated indicator takes the selector drawable as its background, which supplies the
     * selected and pressed looks; the tab content comes from createTabContent through this.
     */
    private void createTabHost(String tag, int bgResID) {
    	TabHost.TabSpec spec = tabHost.newTabSpec(tag);
    	LinearLayout tabIndicator = (LinearLayout)LayoutInflater.from(this).inflate(
    			R.layout.search_tabs_layout, null);
    	tabIndicator.setBackgroundResource(bgResID);
    	
    	spec.setIndicator(tabIndicator);
    	spec.setContent(this);
    	tabHost.addTab(spec);
    }
    
    /**
     * 页面切换时 [与Tab绑定]
     * @param tabId Tab标识
     */
    @Override
	public void onTabChanged(String tabId) {
    	// A tag other than these three leaves menuId unchanged and reloads nothing.
    	if (tabId.equals("location")) { // 地点收藏夹
    		menuId = 0;
    		onPoiSelected();
    	} else if (tabId.equals("line")) { // 路线收藏夹
    		menuId = 1;
    		onRouteLineSelected();
    	} else if (tabId.equals("bus")) { // 公交换乘收藏夹
    		menuId = 2;
    		onBusLineSelected();
    	}

    }
    
    /**
     * 路线收藏夹被选中
     */
    public void onRouteLineSelected() {
    }
    
    /**
     * 地点收藏夹被选中
     */
    public void onPoiSelected() {
    	// Relies on mPoiAdapter, which is created only in getLocationAdapterInfo.
    	loadPois();
    	mPoiAdapter.notifyDataSetChanged(); // 需要刷新信息
    }  
    
    /**
     * 公交换乘收藏夹被选中
     */
    public void onBusLineSelected() {
    	// Relies on mBusLineAdapter, which is created only in getLineAdapterInfo.
    	loadBusLines();
    	mBusLineAdapter.notifyDataSetChanged();
    }

    /**
     * 加载收藏的路线
     */
    public void loadRoutLines() {
		mDataSource.clear();
    	mRoutLineAdapter.notifyDataSetChanged();
    }
    
    /**
     * 加载位置收藏夹
     */
    public void loadPois() {
    	// The list is cleared first because the bus tab fills the same list; without this, its
    	// rows would stay mixed in.
    	mDataSource.clear();
    	mPois = DbHelper.getInstance().QueryAllPOIFavorite();
    	int size = mPois.size();
    	for (int i = 0; i < size; ++i) {
    		HashMap<String, Object> item = new HashMap<String, Object>();
    		// int addition happens before string concatenation, so i = 0 gives "1." and i = 4
    		// gives "5.".
    		item.put("index", i + 1 + ".");
    		item.put("name", mPois.get(i).getName());
    		item.put("address", mPois.get(i).getAddress());
    		
    		mDataSource.add(item);
    	}
    }
    
    /**
     * 加载公交换乘收藏夹
     */
    public void loadBusLines() {
    	mBusLines = DbHelper.getInstance().getAllBusLine();
    	int size = mBusLines.size();
    	mDataSource.clear();
    	for (int i = 0; i < size; ++i) {
    		HashMap<String, Object> item = new HashMap<String, Object>();
    		item.put("index", i + 1 + ".");
    		// The same mName value is the key that deleteBusLineItem passes to DbHelper.
    		item.put("name", mBusLines.get(i).mName);
    		mDataSource.add(item);
    	}
    }
    
	/**
	 * TabHost calls this for a tab's content because each spec was given this as its content
	 * factory.
	 */
	@Override
	public View createTabContent(String tag) {
		if (tag.equals("location")) { // 地点收藏夹
			return getLocationAdapterInfo();
		} else if (tag.equals("line")) { // 收藏线路
			return getRouteLineAdapterInfo();
		} else if (tag.equals("bus")) { // 公交换乘
			return getLineAdapterInfo();
		}
		// Returned for any tag not created in initWidget.
		return null;
	}
	
    /**
     * 获得路线信息
     */
	private View getRouteLineAdapterInfo() {
        LinearLayout layout = (LinearLayout)((LayoutInflater) getSystemService(
        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listview, null);
        mListView = (ListView) layout.findViewById(R.id.listview_lv);
        
        loadPois();
        return layout;
	}
	
    /**
     * 获得收藏地点信息
     */
	private View getLocationAdapterInfo() {
        LinearLayout layout = (LinearLayout)((LayoutInflater) getSystemService(
        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listview, null);
        mListView = (ListView) layout.findViewById(R.id.listview_lv);

        loadPois();
        // Binds "name" to line_name_tv and "address" to line_suggest_tv for each row.
        mPoiAdapter = new SimpleAdapter(this,
        	mDataSource, R.layout.collection_location_adapter,
        	new String[] { "name", "address" }, // 别名
        	new int[] { R.id.line_name_tv, R.id.line_suggest_tv });
       mListView.setAdapter(mPoiAdapter);
       // 对子项目进行监听
       mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// arg2 is the row position and is used as an index into mPois.
				openDetails(arg2);				
			}
		});
		
		// 长按事件监听
       mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    	   @Override
    	   public boolean onItemLongClick(AdapterView<?> l, View v, int position,
    			   long id) {
    		   onPoiListItemLongClick(position);
    		   // Consumed, so the click listener does not open the detail as well.
    		   return true;
    	   }
       });

        return layout;
	}
	
    /**
     * The order matters: dialog choice 0 deletes and choice 1 opens.
     */
    private final CharSequence[] ACTIONS_FAVORITE = {"删除", "查看详情"};

	/**
	 * Shows the two actions for the place at index and routes the chosen action to deletePoiItem
	 * or openDetails.
	 */
	private void onPoiListItemLongClick(final int index) {
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setTitle("请选择：");
    	dialog.setItems(ACTIONS_FAVORITE, new DialogInterface.OnClickListener() { 
    		@Override
    		public void onClick(DialogInterface dialog, int which) { 
				switch (which) {
				case 0: // 删除
					deletePoiItem(index);
					break;

				case 1: // 查看详情
					openDetails(index);
					break;
					
				default:
					break;
				}
    		} 
    	});
    	dialog.create().show();
    }
    
    private void onBusListItemLongClick(final int index) {
    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    	dialog.setTitle("请选择：");
    	dialog.setItems(ACTIONS_FAVORITE, new DialogInterface.OnClickListener() { 
    		@Override
    		public void onClick(DialogInterface dialog, int which) { 
				switch (which) {
				case 0:
					deleteBusLineItem(index);
					break;

				case 1:
					openBusLine(index);
					break;
				
				default:
					break;
				}
    		} 
    	});
    	dialog.create().show();
    }
    
    /**
     * The database row is matched by name, address and POI id; the in-memory lists are then
     * trimmed at the same index so the positions stay aligned.
     */
    private void deletePoiItem(int idx) {
    	DbHelper.getInstance().deleteFavoritePOI(mPois.get(idx).getName(), 
    			      mPois.get(idx).getAddress(), mPois.get(idx).getPOIId());
    	mPois.remove(idx);
    	mDataSource.remove(idx);
    	
    	mPoiAdapter.notifyDataSetChanged();
    }
    
    /**
     * Deletes by line name, then removes index idx from mBusLines and mDataSource and refreshes
     * the bus adapter.
     */
    private void deleteBusLineItem(int idx) {
    	DbHelper.getInstance().deleteBusLine(mBusLines.get(idx).mName);
    	mBusLines.remove(idx);
    	mDataSource.remove(idx);
    	
    	mBusLineAdapter.notifyDataSetChanged();
    }
    
    // 获得公交换乘信息
    private View getLineAdapterInfo() {
        LinearLayout layout = (LinearLayout)((LayoutInflater) getSystemService(
        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listview, null);
        ListView mLineListView = (ListView) layout.findViewById(R.id.listview_lv);
        // 加载公交换乘信息到mDataSource
        loadBusLines();
        // Binds only "name", shown in line_suggest_tv.
        mBusLineAdapter = new SimpleAdapter(this,
        		mDataSource, R.layout.collection_line_adapter,
        		new String[] { "name" }, // 别名
        		new int[] { R.id.line_suggest_tv });
       mLineListView.setAdapter(mBusLineAdapter);
       mLineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
    			openBusLine(position);
    		}
    	});
       // 长按时弹出操作选择
       mLineListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
    	   @Override
    	   public boolean onItemLongClick(AdapterView<?> l, View v, int position,
    			   long id) {
    		   onBusListItemLongClick(position);
    		   return true;
    	   }
       });
        return layout;
	}
    
    /**
     * Reads the line at idx from mBusLines and passes its name, times, length, stations and range
     * as separate extras to BusLineDetailActivity.
     */
    public void openBusLine(int idx) {    	
    	BusLine bl = mBusLines.get(idx);
    	
    	// 打开BusLineDetailActivity
    	Intent i = new Intent(this, BusLineDetailActivity.class);
		i.putExtra("buslinename", bl.mName);
		i.putExtra("starttime", bl.mStartTime);
		i.putExtra("endtime", bl.mEndTime);
		i.putExtra("length", bl.mLen);
		i.putExtra("stations", bl.mLines);
		i.putExtra("range", bl.mRange);
		startActivity(i);
    }
    
    public void openDetails(int index) {
    	POIEntity poi = mPois.get(index);
    	
    	// Source types other than "poi" and "" (a place saved from an item), matched without case,
    	// are opened as a bus station or bus line.
    	if (poi.getSrcType().length() > 0 && !poi.getSrcType().equalsIgnoreCase("poi")) {
    		openBusStation(poi);
    	} else {
    		openPOIDetail(poi);
    	}
    }
    
    /**
     * For a "busline" source type the whole POI is passed as a serializable "poi" extra; for any
     * other type, name, line total, ids and the POI go as separate extras.
     */
    private void openBusStation(POIEntity stationPOI) {
    	if (stationPOI.srctype.equalsIgnoreCase("busline")) {
			Intent i = new Intent(this, BusStationActivity.class);
			Bundle bd = new Bundle();
			bd.putSerializable("poi", stationPOI);
			i.putExtras(bd);
			startActivity(i);
    	} else {
    		Intent i = new Intent(this, BusStationActivity.class);
    		
    		i.putExtra("buslinename", stationPOI.getName());
    		i.putExtra("bustotal", stationPOI.getLine());
			i.putExtra("ids", stationPOI.ids);
			i.putExtra("stationpoi", stationPOI);
			
    		startActivity(i);
    	}
    }
    
    /**
     * Passes the POI to POIDetailActivity as a serializable "poi" extra.
     */
    private void openPOIDetail(POIEntity poiDetail) {
    	Intent i = new Intent(this, POIDetailActivity.class);
		Bundle bd = new Bundle();
		bd.putSerializable("poi", poiDetail);
		i.putExtras(bd);
		startActivity(i);
    }
    
    @Override
    protected int getContentAreaLayoutId() {
    	return R.layout.collection_tabhost;
    }

	/**
	 * Uses tabHost, so initComponent must already have run initWidget.
	 */
	@Override
	protected void initData() {
    	// 从Intent参数中恢复选中的Tab
    	Intent intent = getIntent();
    	if (intent != null) {
    		Bundle bd = intent.getExtras();
    		if (bd != null && bd.containsKey("currentTab")) {
    			// The value is the menuId that saveBundle stored under "currentTab".
    			tabHost.setCurrentTab(bd.getInt("currentTab"));
    		}
    	}
	}

	@Override
	protected void initComponent() {
    	initWidget();
    	 //顶部标题栏的构造
	    mActivityTitle = new ActivityTitleView(this);
	}
	
	@Override
	public void saveBundle() {
		// Copies the launching intent's extras into a new bundle tagged with this class, adds the
		// tab index, and pushes the pair onto LBSApp.
		Pair<Class<?>, Bundle> pair =
			new Pair<Class<?>, Bundle>(CollectionTabActivity.class, new Bundle());
		// 保存栈顶Activity传递的参数
		if (pair != null && pair.first.equals(getClass())&&pair.second.isEmpty()) {
			if (getIntent().getExtras() != null) {
				pair.second.putAll(getIntent().getExtras());
			}
			// Written after putAll, so the current menuId replaces any older "currentTab" copied
			// from the intent.
			pair.second.putInt("currentTab", menuId);
		}
		if (pair != null)
			LBSApp.getApp().push(pair);
		
	}
}
