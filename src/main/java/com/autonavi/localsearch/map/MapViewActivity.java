/*
 * Hosts the main map screen: it inflates the layout, wires toolbar buttons, stacks several
 * overlays on one map view, and on each resume redraws whatever result set the launching page
 * passed in its intent extras. Control enters through onCreate, then onResume reads the "from"
 * extra into mUser. That value picks which overlay gets drawn and which overlay the next and
 * previous buttons drive. Location comes from a cached fix in LBSApp's map data first, then from a
 * background location thread that reports back through a handler. Back navigation and teardown
 * keep two stacks in LBSApp in step: one of page entries (class plus bundle) and one of live map
 * activities.
 */
package com.autonavi.localsearch.map;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.autonavi.localsearch.CollectionTabActivity;
import com.autonavi.localsearch.CopyRightActivity;
import com.autonavi.localsearch.HelperActivity;
import com.autonavi.localsearch.HomeActivity;
import com.autonavi.localsearch.R;
import com.autonavi.localsearch.SearchTabActivity;
import com.autonavi.localsearch.UserCenterActivity;
import com.autonavi.localsearch.adapter.FilterSearchTypeAdapter;
import com.autonavi.localsearch.adapter.MapLayerAdapter;
import com.autonavi.localsearch.listitemadapter.SearchTypeAdapter;
import com.autonavi.localsearch.model.IntentData;
import com.autonavi.localsearch.model.ItemDetail;
import com.autonavi.localsearch.model.PoiCategories;
import com.autonavi.overlay.ItemOverlay;
import com.autonavi.overlay.ItemPopupPanel;
import com.autonavi.overlay.MyLocationOverlay;
import com.autonavi.overlay.POIOverlay;
import com.autonavi.overlay.PopupPanel;
import com.autonavi.overlay.RouteLineOverlay;
import com.autonavi.overlay.SelectLocationOverlay;
import com.autonavi.search.instantsearchimp.InstantOverlay;
import com.autonavi.search.location.ApsItem;
import com.autonavi.search.location.ApsLocationThread;
import com.autonavi.search.location.NetworkManager;
import com.autonavi.search.location.SMailLocationManager;
import com.autonavi.search.log.LogcatProcessor;
import com.autonavi.search.log.LoggerWorker;
import com.autonavi.search.net.POIEntity;
import com.autonavi.search.net.ParseItemEntity;
import com.autonavi.search.net.XMLFromServer;
import com.autonavi.search.util.PackageUpdateUtil;
import com.mapabc.mapapi.GeoPoint;
import com.mapabc.mapapi.MapActivity;
import com.mapabc.mapapi.MapController;
import com.mapabc.mapapi.MapView;
import com.mapabc.mapapi.Route;
import com.mapabc.mapapi.RouteMessageHandler;
import com.mapabc.mapapi.RouteOverlay;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class MapViewActivity extends MapActivity implements RouteMessageHandler
									    {
	/**
	 * True from the end of onResume until onStop, so other code can tell whether this map screen
	 * is in the foreground.
	 */
	public static boolean isFrontGround = false;
	private static final LoggerWorker LOGGER = LoggerWorker.getLogger(MapViewActivity.class);
	
	private RouteOverlay mRoutelay;
	private POIOverlay mPOIlay;
	private ItemOverlay mItemlay;
	private RouteLineOverlay mBusLinelay;
	private MyLocationOverlay mMyLocLay;
	private SelectLocationOverlay mSelectLay;
	private InstantOverlay mInstantPoiLay;
	private MapView mMapView;
	private MapController mMapCtrl;
	/**
	 * Zoom level is tracked here by hand next to the map controller. It starts at 15 and changes
	 * in zoomIn, zoomOut and onResume. Several checks compare it against 13 or 14 to decide
	 * whether instant POI search is active.
	 */
	public int mZoomLevel;
	public List<ItemDetail> mItemList = new ArrayList<ItemDetail>();
	/**
	 * Set true in onCreate and onResume, and read in onStop to decide whether the intent extras
	 * get saved to LBSApp.
	 */
	private boolean mNeedCachStatus;
	
	/**
	 * Name of the page that opened the map, taken from the "from" extra. It selects which overlay
	 * moveToNext and moveToLast act on, and getLayerData's task sets it to "tagdetailactivity".
	 * Until one of those writes it, it stays null.
	 */
	public String mUser;
	/**
	 * Endpoint and query string for the layer request. They are written on the UI thread in
	 * openLayer and getLayerData, and read by GetLayerAsyncTask on its worker thread.
	 */
	public String mLayerRequestURL;
	public String mLayerRequestPara;
	

	private ImageButton mHomeBnt,mLineBnt,mBusBnt;
    private ImageButton mLocBnt;
	private EditText mSearchText; 
	private ImageButton mZoomInBnt;
	private ImageButton mZoomOutBnt;
	private ProgressBar mInstantProgressBar;
	private ImageButton mPoiListBnt;
	private ImageView mNextBnt;
	private ImageView mLastBnt;
	private ImageButton mFilterBnt;
	private PackageUpdateUtil mUpdater;
	/**
	 * When true, the next location update animates the map to the user's position. The location
	 * handler clears it after one recenter, so later fixes only move the marker.
	 */
	public boolean mSetMyLocAsCenter;
	/**
	 * One field holds both the layer dialog and the category dialog. Each show method replaces it,
	 * so dismiss calls always act on the dialog opened most recently.
	 */
	private Dialog mCateDialog;
	private ExpandableListView mCateListView;
    private ListView mListView;

	
	/**
	 * Inflates the layout and passes it through setContentView(View), so m_contentView also gets
	 * recorded when a resource id is used.
	 */
	@Override
	public void setContentView(int layoutResID) {
		ViewGroup _MainView = (ViewGroup) LayoutInflater.from(this).inflate(
				layoutResID, null);

		setContentView(_MainView);
	}

	/**
	 * Root of the content view, kept so onDestroy can walk it and release drawables.
	 */
	private ViewGroup m_contentView = null;

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		m_contentView = (ViewGroup) view;
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		m_contentView = (ViewGroup) view;
	}

	/**
	 * Instant overlay timers are cancelled before the base class tears down. The view tree is
	 * unbound only after super.onDestroy has run.
	 */
	@Override
	protected void onDestroy() {
		android.util.Log.i("clearLayout", "destroy");
		mInstantPoiLay.cancelTimers();
		super.onDestroy();
		unbindDrawables(m_contentView);
		m_contentView = null;
		System.gc();
	}

	/**
	 * Walks the tree depth first and clears drawable callbacks so drawables stop referring to
	 * their views. Each group's children are processed before the group removes them.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			Log.d("clearLayout-unbind-callback", "class:"
					+ view.getClass().toString() + ":content:"
					+ view.getContext().toString());
		
			view.getBackground().setCallback(null);
			view.setBackgroundDrawable(null);
		}
		if (view instanceof ImageView) {
			if (((ImageView) view).getDrawable() != null) {
				((ImageView) view).getDrawable().setCallback(null);
				((ImageView) view).setImageDrawable(null);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			// adapter views do not support removeAllViews()
			if(!(view instanceof AdapterView<?>)) {
				((ViewGroup) view).removeAllViews();
			}
		}
	}
		
	/** Called when the activity is first created. */
   @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The map mode is set before super.onCreate runs.
    	this.setMapMode(MAP_MODE_VECTOR);
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView adds content, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.mapactivity);
        
        // Views are bound before the map overlays are built. Both must exist before
        // changeDefaultControlMode and checkMyLocation below use the buttons and mMyLocLay.
        initBaseComponent();
        initMapComponent();
        
        mNeedCachStatus = true;
        // Pushes a page entry and this activity onto LBSApp's two stacks. doBack and
        // finishAfterSetResult pop them again.
        LBSApp.getApp().push(new Pair<Class<?>, Bundle>(getClass(), new Bundle()));
   		LBSApp.getApp().mMapActivitys.push(MapViewActivity.this);
        Bundle bd = getIntent().getExtras();
		// With no "from" extra, the map was opened directly, so it centers on the user and starts
		// a location fix without toasts.
		if( bd == null || (!bd.containsKey("from"))) {
			mSetMyLocAsCenter = true;
			checkMyLocation(false);
		} else {
			mSetMyLocAsCenter = false;
		}
		
		changeDefaultControlMode(true);
		
		// 检查更新
		checkVersion(false);
		LOGGER.info("MapActivity start ");
    }
    
    /**
     * Overlays are added in a fixed order, and later entries in the overlay list are drawn above
     * earlier ones. Instant POI search starts disabled until a category, keyword or close enough
     * zoom turns it on.
     */
    private void initMapComponent() {
    	mMapView = (MapView) findViewById(R.id.my_location_mapview); 
        mMapView.setBuiltInZoomControls(false);
        mMapCtrl = mMapView.getController();
        mZoomLevel = 15;
        mMapCtrl.setZoom(mZoomLevel);
		
        mMyLocLay = new MyLocationOverlay(this, mMapView,
				new PopupPanel(this, mMapView));
		mMapView.getOverlays().add(mMyLocLay);
		
		
		mSelectLay = new SelectLocationOverlay(this, mMapView,
				new PopupPanel(this, mMapView));
		mMapView.getOverlays().add(mSelectLay);
		
		mPOIlay = new POIOverlay(this, mMapView, new PopupPanel(
				this, mMapView), null, getResources().getDrawable(
				R.drawable.default_point));
		mItemlay = new ItemOverlay(this, mMapView, new ItemPopupPanel(
				this, mMapView), null, getResources().getDrawable(
				R.drawable.default_point));
		mMapView.getOverlays().add(mPOIlay);
		mMapView.getOverlays().add(mItemlay);
		
		mBusLinelay = new RouteLineOverlay(this, mMapView, new PopupPanel(
				this, mMapView), null, getResources().getDrawable(
				R.drawable.default_point));
		mMapView.getOverlays().add(mBusLinelay);
		
		
		mInstantPoiLay = new InstantOverlay(this, mMapView, new PopupPanel(
				this, mMapView,R.layout.instantpopup),getResources().getDrawable(
				R.drawable.instantpoi));
		mMapView.getOverlays().add(mInstantPoiLay);
		mInstantPoiLay.setState(false);
		
		mMapView.setLongClickable(true);
		mMapView.setClickable(true);
    }
    
    private void initBaseComponent() {
    	mInstantProgressBar = (ProgressBar) this.findViewById(R.id.progressBar1);
    	// Progress is reported out of 20. For example, showInstantProgressBar(5) fills a quarter
    	// of the bar.
    	mInstantProgressBar.setMax(20);
		mInstantProgressBar.setVisibility(View.GONE);
		
		mSearchText = (EditText) this.findViewById(R.id.short_search_btn);
		mSearchText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LOGGER.info("Bnt Click: Search POI");
				navIntent(0);
			}
		});
		
		// Buttons p1, p2 and p3 open home, search tab 1 and search tab 2. The search field itself
		// opens tab 0.
		mHomeBnt = (ImageButton) this.findViewById(R.id.p1);
		mHomeBnt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LOGGER.info("Bnt Click: Search Route");
				openHomeActivity();
			}
		});
		
		
		mLineBnt = (ImageButton) this.findViewById(R.id.p2); 
		mLineBnt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LOGGER.info("Bnt Click: Search Bus");
				navIntent(1);
			}
		});
		
		
		mBusBnt = (ImageButton) this.findViewById(R.id.p3);
		mBusBnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navIntent(2);
            }
        });
		
		
		mLocBnt = (ImageButton) this.findViewById(R.id.my_location);
		mLocBnt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LOGGER.info("Bnt Click: Location Self");
				// The user asked for their position, so recentering is forced and the toasts are
				// shown.
				mSetMyLocAsCenter = true;
				checkMyLocation(true);
			}
		});
		
		
		mPoiListBnt = (ImageButton) this.findViewById(R.id.poilist_bnt);
		mPoiListBnt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doBack();
			}
		});
		// The result-list button stays hidden until a result set with more than one entry is
		// shown.
		mPoiListBnt.setVisibility(View.GONE);
		
		mZoomOutBnt = (ImageButton) this.findViewById(R.id.smaller);
		mZoomOutBnt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zoomOut();
			}
		});
		
		mZoomInBnt = (ImageButton) this.findViewById(R.id.larger);
		mZoomInBnt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zoomIn();
			}
		});
		
		mNextBnt = (ImageView) this.findViewById(R.id.next_result);
		mNextBnt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				moveToNext();
			}
		});
		
		
		mLastBnt = (ImageView) this.findViewById(R.id.prev_result);
		mLastBnt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				moveToLast();
			}
		});
		
		mFilterBnt = (ImageButton) this.findViewById(R.id.filter_type);
		mFilterBnt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showCateListDialog();
			}
		});
    }
    
    public void hideInstantProgressBar() {
    	mInstantProgressBar.setVisibility(View.GONE);
    }
    
    public void showInstantProgressBar(int size) {
    	mInstantProgressBar.setVisibility(View.VISIBLE);
    	mInstantProgressBar.setProgress(size);
    }
    
    /**
     * Lists map layers. Picking one closes the dialog before openLayer runs, so openLayer's
     * dismiss check only matters when it is reached some other way.
     */
    public void showLayerDialog() {
    	mCateDialog = new Dialog(this);
    	LayoutInflater flator=this.getLayoutInflater();
    	View viewList = flator.inflate(R.layout.maplayerlist, null);
    	mCateDialog.setContentView(viewList);
    	mCateDialog.setTitle("选择图层：");
    	mListView = (ListView)viewList.findViewById(R.id.map_layer_list);
    	MapLayerAdapter adapter = new MapLayerAdapter(this, PoiCategories.Map_Layer_Tv);
    	mListView.setAdapter(adapter);
    	mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterview, View view, int position, long l)
            {
            	mCateDialog.dismiss();
            	openLayer(position);
            }
        });
        Button bnt = (Button)viewList.findViewById(R.id.map_layer_cancel_btn);
        bnt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mCateDialog.dismiss();
			}
        });
    	mCateDialog.show();
    }
    
    /**
     * Shows POI categories as an expandable list. Picking an entry turns on instant search with
     * that keyword; Cancel turns it off and hides the progress bar.
     */
    public void showCateListDialog() {
    	mCateDialog = new Dialog(this);
    	LayoutInflater flator=this.getLayoutInflater();
    	View viewList = flator.inflate(R.layout.expandablelist, null);
    	mCateDialog.setContentView(viewList);
    	mCateDialog.setTitle("选择类别");
    	mCateListView = (ExpandableListView)viewList.findViewById(R.id.elvForDialog);
		SearchTypeAdapter adapter = new SearchTypeAdapter(this);
		mCateListView.setAdapter(adapter);
		mCateListView.setGroupIndicator(null);
		mCateListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener(){
     		  @Override
     		  public void onGroupExpand(int groupPosition) {
     			// Keeps only one group open by collapsing groups 0 through 8 other than the one
     			// just expanded.
     			for(int i=0;i<9;i++){
     			if(groupPosition!=i)
     			{
     			mCateListView.collapseGroup(i);
     			}
     			}
     			 }
     		});
		mCateListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				String s = PoiCategories.PoiType[groupPosition];
				String keyword;
				// Child 0 of each group searches by the group's own top-level type. Any other
				// child uses its sub-type from the same group row.
				if(childPosition == 0)
					keyword = PoiCategories.PoiType[groupPosition];
				else
					keyword = PoiCategories.SubPoiType[groupPosition][childPosition];
				mInstantPoiLay.setState(true);
				mInstantPoiLay.setKeyword(keyword);
				mCateDialog.dismiss();
				// Returning true marks the click as handled.
				return true;
			}});
		Button bnt = (Button)viewList.findViewById(R.id.cancelButton);
		bnt.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			mInstantPoiLay.setState(false);
			if(mCateDialog.isShowing())
				mCateDialog.dismiss();
			hideInstantProgressBar();
		}});
		mCateDialog.show();
    }
    
    /**
     * Same keyword flow as the category list, using a flat list. The adapter maps the picked row
     * index to a category string.
     */
    public void showCateLayerDialog() {
    	FilterSearchTypeAdapter adapter = new FilterSearchTypeAdapter(this);
		new AlertDialog.Builder(this).setTitle("全部分类").setAdapter(adapter,
    			new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog,int which) {
		    			mInstantPoiLay.setState(true);
		    			mInstantPoiLay.setKeyword(adapter.getCategory(which));
		    			dialog.dismiss();
		    		}
		    	}).setPositiveButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			mInstantPoiLay.setState(false);
		    		}
		    	}).show();
    }
    
    /**
     * Passing true hides the next and previous result buttons; false shows them. showPois,
     * showItems and showBusLine show them only when there is more than one result.
     */
    public void changeDefaultControlMode(boolean usedefault){
    	if(usedefault){
    		mNextBnt.setVisibility(View.GONE);
    		mLastBnt.setVisibility(View.GONE);
    	}else{
    		mNextBnt.setVisibility(View.VISIBLE);
    		mLastBnt.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Passing true hides the zoom buttons, which onResume does only for route detail.
     */
    public void changeZoomMode(boolean usedefault){
    	if(usedefault){
    		mZoomInBnt.setVisibility(View.GONE);
    		mZoomOutBnt.setVisibility(View.GONE);
    	}else{
    		mZoomInBnt.setVisibility(View.VISIBLE);
    		mZoomOutBnt.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * The counter advances only when the controller reports the zoom succeeded, so it stays in
     * step with the map. At the top limit, the zoom-in button switches to its disabled image
     * instead.
     */
    private void zoomIn(){
		if(mMapCtrl!=null){
			boolean success = mMapCtrl.zoomIn();
			
			if(success) {
				mZoomLevel++;
				mZoomOutBnt.setImageResource(R.drawable.zoom_out_btn);
				mZoomInBnt.setImageResource(R.drawable.zoom_in_btn);
				
				// Above 13 the instant overlay may search. For example, going from 13 to 14
				// triggers checkForZoomIn, while any level up to 13 just hides the progress bar.
				if(mZoomLevel > 13){
					mInstantPoiLay.checkForZoomIn();
				}else{
					hideInstantProgressBar();
				}
			}else {
				mZoomInBnt.setImageResource(R.drawable.zoom_in_disable_btn);
			}
		}
    }
    
    private void zoomOut(){
		if(mMapCtrl!=null){
			try {
				boolean success = mMapCtrl.zoomOut();
				if(success){
					mZoomLevel--;
					mZoomInBnt.setImageResource(R.drawable.zoom_in_btn);
					mZoomOutBnt.setImageResource(R.drawable.zoom_out_btn);
					// Dropping below 14 leaves the instant search range. For example, 14 to 13
					// hides the progress bar, matching the >13 check in zoomIn.
					if(mZoomLevel<14){
						hideInstantProgressBar();
					}
				}else{
					mZoomOutBnt.setImageResource(R.drawable.zoom_out_disable_btn);
				}
			}catch (Exception e) {
				LOGGER.error(e);
			}
		}
    }
    
    /**
     * Sends "next" to the overlay matching mUser. A false result means the end was reached, so the
     * next image turns disabled. The previous button is always re-enabled, because a forward move
     * makes going back possible.
     */
    private void moveToNext(){
    	boolean bSuc = true;
    	// If mUser matches none of these names, bSuc stays true and only the button images change.
    	if(mUser.equalsIgnoreCase("searchlistactivity") || mUser.equalsIgnoreCase("buslinelistactivity"))
		{
			bSuc = mPOIlay.moveToNext();
		}
    	else if(mUser.equalsIgnoreCase("buslistdetailactivity"))
    	{
    		bSuc = mBusLinelay.moveToNext();
    	}else if(mUser.equalsIgnoreCase("tagdetailactivity")){
    		bSuc = mItemlay.moveToNext();
    	}
    	
    	if(bSuc) {
			mNextBnt.setImageResource(R.drawable.next_selector);
    	}else{
    		mNextBnt.setImageResource(R.drawable.next_page_disabled);
    	}
    	mLastBnt.setImageResource(R.drawable.previous_selector);
    }
    
    /**
     * Mirrors moveToNext: a false result disables the previous image, and the next button is
     * re-enabled.
     */
    private void moveToLast(){
    	boolean bSuc = true;
    	if(mUser.equalsIgnoreCase("searchlistactivity") || mUser.equalsIgnoreCase("buslinelistactivity"))
		{
			bSuc = mPOIlay.moveToLast();
		}
    	else if(mUser.equalsIgnoreCase("buslistdetailactivity"))
    	{
    		bSuc = mBusLinelay.moveToLast();
    	}else if(mUser.equalsIgnoreCase("tagdetailactivity")){
    		bSuc = mItemlay.moveToLast();
    	}
    	
    	if(bSuc) {
			mLastBnt.setImageResource(R.drawable.previous_selector);
    	}
    	else{
    		mLastBnt.setImageResource(R.drawable.front_page_disabled);
    	}
    	mNextBnt.setImageResource(R.drawable.next_selector);
    }
    
    /**
     * 返回按钮
     */
    public void doBack() {
        // Decides where Back leads using LBSApp's stacks. An empty map-activity stack returns home
        // and exits the app. Route picking pops one page entry and uses normal back. Otherwise the
        // page under this map's own entry is relaunched with its saved bundle.
        if(LBSApp.getApp().mMapActivitys.size() <= 0) {
			Intent i = new Intent(this, HomeActivity.class);
    		finish();
    		this.startActivity(i);
			LBSApp.getApp().exit();
        }else{
        	LBSApp.getApp().mMapActivitys.pop();
        	if(mUser != null && mUser.equalsIgnoreCase("routepage")) {
        		if(LBSApp.getApp().getStackSize() > 0) {
    				LBSApp.getApp().pop();
    			}
        		super.onBackPressed();
        	}else{
	        	if(LBSApp.getApp().getStackSize() > 0) {
	    			// The top entry is normally this map's own, pushed in onCreate, so a second
	    			// pop reaches the page beneath. For example, with entries [search list, map],
	    			// the first pop gives map and the second gives search list, which is then
	    			// started with its bundle.
	    			Pair<Class<?>, Bundle> pair = LBSApp.getApp().pop();
	    			if(LBSApp.getApp().getStackSize() > 0
	    					&& pair.first.equals(MapViewActivity.class)){
	    				pair = LBSApp.getApp().pop();
	    			}
	    			if(pair != null) {
	    				// If the entry below is another map page, system back returns to that map
	    				// activity while entries remain. Otherwise it falls back to home.
	    				if(pair.first.equals(MapViewActivity.class)) {
	    					if(LBSApp.getApp().getStackSize() > 0) {
		    					super.onBackPressed();
	    					}else{
		    					Intent i = new Intent(this, HomeActivity.class);
		    					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    				finish();
			    	    		this.startActivity(i);
	    					}
	    				}else{
		    				Intent i = new Intent(this, pair.first);
			    			if(pair.second != null) {
			    				i.putExtras(pair.second);
			    			}
		    				// CLEAR_TOP brings the existing instance of that page to the top, and
		    				// finish removes this map.
		    				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    				finish();
		    	    		this.startActivity(i);
	    				}
	    			}
	    		} else {
	    			Intent i = new Intent(this, HomeActivity.class);
	    			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				finish();
    	    		this.startActivity(i);
	    		}
        	}
        }
    }
    
    @Override
    public void onBackPressed() {
    	doBack();
    }
	
    /**
     * Draws the last known position from LBSApp right away, before a fresh fix arrives. The
     * address has no newline, so indexOf returns -1, start becomes 0, and the small-text span
     * covers the whole label.
     */
    private void recoverLocation() {
    	String addr = "我的位置";
		int start = addr.indexOf("\n") + 1;		
		GeoPoint myLocPoint = LBSApp.getApp().mMapData.mMyLocation;
		int raduis = LBSApp.getApp().mMapData.mRaduis;
		
		if(myLocPoint != null){
			
 	    	mMyLocLay.setMyLocPoint(myLocPoint);	
 	    	
 	    	SpannableStringBuilder sb = new SpannableStringBuilder(addr);			
 	    	AbsoluteSizeSpan ass = new AbsoluteSizeSpan(12, true);
 	    	sb.setSpan(ass, start, addr.length(), 33);				
 	    	mMyLocLay.setMAddress(sb);  	    	
 	    	mMyLocLay.setRaduis(raduis);
 	    	
			try {
				// The map only animates to the user when recentering was asked for. The marker and
				// radius are updated either way.
				if(mSetMyLocAsCenter) {
	 			    mMapCtrl.animateTo(myLocPoint);
	 			    mMyLocLay.clearTipPanel();
				}
				mMapView.invalidate();
			}catch (Exception e) {
				LOGGER.error(e);
			}
		}
    }
	
	public void setCenter(GeoPoint center)
	{
		if(center!=null)
			mMapCtrl.animateTo(center);
	}
	
	/**
	 * Uses the cached fix at once, then starts a new fix in the background. Toasts appear only
	 * when the user pressed the location button.
	 */
	private void checkMyLocation(boolean bNavToActivity) {
		SMailLocationManager slm = SMailLocationManager.getInstance();
		ApsItem ai = slm.getApsItem();
		long tm = System.currentTimeMillis() - ai.mBorn;
		if(bNavToActivity) {
			Toast.makeText(this, "正在获取您的位置", Toast.LENGTH_LONG).show();
		}
		
		// With no network, a new fix may not arrive, so recentering is forced onto the cached
		// position.
		if(!NetworkManager.getInstance().isNetworkAvailable()) {
			mSetMyLocAsCenter = true;
			if(bNavToActivity) {
				Toast.makeText(this, "检测不到网络，将使用上次定位结果", Toast.LENGTH_SHORT).show();
			}
		}
		recoverLocation();
		refreshMyLocation();
	}
	
	private void refreshMyLocation() {
		LOGGER.info("refreshMyLocation");
		
		SMailLocationManager slm = SMailLocationManager.getInstance();
		ApsItem ai = slm.getApsItem();
		long tm = System.currentTimeMillis() - ai.mBorn;
		
		// The thread reports through mMyLocationHandler. The handler reads the result from
		// LBSApp's map data rather than from the message.
		ApsLocationThread alt = new ApsLocationThread(mMyLocationHandler);
		alt.start();
	    
	}
	
	/**
	 * Created during construction on the UI thread, so handleMessage runs there and may touch
	 * views.
	 */
	Handler mMyLocationHandler = new Handler() {
	 	public void handleMessage(android.os.Message msg) {
	 		LOGGER.info("LocationHandler: refresh self location");
	 		GeoPoint myLocPoint = LBSApp.getApp().mMapData.mMyLocation;
	 		int raduis = LBSApp.getApp().mMapData.mRaduis;
	 		
	 		// The label has two lines, and the span starts just past the newline. For example,
	 		// with a radius of 50 the second line reads the accuracy text with 50, and only that
	 		// line is drawn at 12dip.
	 		String addr = "我的位置" + "\n" + "精确到" + raduis + "米";		
	 		int start = addr.indexOf("\n") + 1;		
	 		
	 		mMyLocLay.setMyLocPoint(myLocPoint);	
	 		
	 			SpannableStringBuilder sb = new SpannableStringBuilder(addr);			
	 		    	AbsoluteSizeSpan ass = new AbsoluteSizeSpan(12, true);
	 		    	sb.setSpan(ass, start, addr.length(), 33);				
	 		    	mMyLocLay.setMAddress(sb);  	    	
	 			
	 	    	mMyLocLay.setRaduis(raduis);
	 	    	
				try {
					if(mSetMyLocAsCenter) {
						if(myLocPoint != null) {
							mMapCtrl.animateTo(myLocPoint);
							mMyLocLay.clearTipPanel();
						}
						// Cleared after one recenter, so later fixes move the marker but not the
						// map.
						mSetMyLocAsCenter = false;
					}
					mMapView.invalidate();
				}catch (Exception e) {
					LOGGER.error(e);
				}	 			
	 	}
	};
    
	/**
	 * Builds a new route overlay for the route and registers this activity for its callbacks.
	 * Popup index idx is then opened. Any exception is logged, and the map stays as it was.
	 */
	private void showRoute(Route route,int index) {
		changeDefaultControlMode(true);
		if( route!= null) {
			try {
				mRoutelay = new RouteOverlay(this, route);
				mRoutelay.registerRouteMessage(this);
				mRoutelay.addToMap(mMapView);
				mRoutelay.showPopupWindow(index);
			} catch (Exception e) {
				LOGGER.error(e);
			}			  
		}
	}
    
	/**
	 * With more than one POI, the list button and next/previous buttons are shown; with exactly
	 * one, they are hidden. A null or empty list leaves the buttons unchanged but still clears the
	 * overlay.
	 */
	private void showPois(ArrayList<POIEntity> pois,int index) {
		if(pois!=null && pois.size() > 0) {
			if(pois.size() > 1) {
				mPoiListBnt.setVisibility(View.VISIBLE);
				changeDefaultControlMode(false);
			}else{
				mPoiListBnt.setVisibility(View.GONE);
				changeDefaultControlMode(true);
			}
		}
		mPOIlay.clearAll();
		mPOIlay.setPoiList(pois);
		// Tapping the given index opens that POI's popup as if the user had touched it.
		mPOIlay.onTap(index);
	}
	
	/**
	 * Same flow as showPois, using the item overlay and ItemDetail entries.
	 */
	private void showItems(ArrayList<ItemDetail> items,int index){
		if(items!=null && items.size() > 0) {
			if(items.size() > 1) {
				mPoiListBnt.setVisibility(View.VISIBLE);
				changeDefaultControlMode(false);
			}else{
				mPoiListBnt.setVisibility(View.GONE);
				changeDefaultControlMode(true);
			}
		}
		mItemlay.clearAll();
		mItemlay.setItemList(items);
		mItemlay.onTap(index);
	}
	
	/**
	 * Same flow as showPois, using the bus-line overlay.
	 */
	private void showBusLine(ArrayList<POIEntity> pois,int index){
		if(pois!=null && pois.size() > 0) {
			if(pois.size() > 1) {
				mPoiListBnt.setVisibility(View.VISIBLE);
				changeDefaultControlMode(false);
			}else{
				mPoiListBnt.setVisibility(View.GONE);
				changeDefaultControlMode(true);
			}
		}
		mBusLinelay.clearAll();
		mBusLinelay.setPoiList(pois);
		mBusLinelay.onTap(index);
	}
	
	public void navIntent(int tab) {
		LOGGER.info("Open Menu:\tSearchActivity " + tab);
		// The current map view is written into LBSApp's map data before the search tab opens, so
		// the search uses the area on screen.
		LBSApp.getApp().refreshMapData(mMapView);
		LBSApp.getApp().mMapData.changeToMapGeoObj();
    	openSearchTabActivity(tab);
	}
	
	/**
	 * Starts the home page, then calls LBSApp's exit, which runs after the start request has been
	 * made.
	 */
	public void openHomeActivity(){
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
		LBSApp.getApp().exit();
	}
	
	private void openSearchTabActivity(int tab) {
		Intent intent = new Intent(this, SearchTabActivity.class);
		intent.putExtra("currentTab", tab);
		startActivity(intent);
	}
	
	/**
	 * Restores the result set named by the "from" extra, unless this intent was already handled.
	 * Each source page passes its own keys, such as idx, pois, center, zoomlevel and which.
	 */
	@Override
	public void onResume() {
		getParent();
		LBSApp.getApp().refreshMapData(mMapView);
		super.onResume();
		Bundle bd = this.getIntent().getExtras();
		// mNeedCachStatus is re-armed so the next onStop saves the extras again.
		this.getIntent().getData();
    	mNeedCachStatus = true;
    	if(bd != null) {
        	// The intent is marked visited once shown (and again in onStop), so a later onResume
        	// with the same intent restores nothing; a new intent from onNewIntent carries fresh
        	// extras without the mark.
        	if(bd.containsKey("visited")){
    		boolean visited = bd.getBoolean("visited", false);
    		if(visited)
    			return;
    		}
        }
		
		if( bd == null || (!bd.containsKey("from"))) {
			mSetMyLocAsCenter = true;
		} else {
			mSetMyLocAsCenter = false;
		}
		
		if(bd != null && bd.containsKey("from")) {
    		mUser = bd.getString("from");
    		// Marks the intent handled at once, so a resume with the same intent returns early.
    		getIntent().putExtra("visited", true);
    		if(!mUser.equalsIgnoreCase("searchlistactivity")){
				mInstantPoiLay.setState(false);
			}
    		
    		if(mUser.equalsIgnoreCase("routedetailactivity")){
    			changeZoomMode(true);
    		}else{
    			changeZoomMode(false);
    		}
    		
    		if(mUser.equalsIgnoreCase("routedetailactivity")){
    			// which picks the route from LBSApp.mRoutes, and idx picks the popup segment. An
    			// out-of-range which shows nothing.
    			int which = 0;
    			int idx = 0;
    			mLocBnt.setVisibility(View.GONE);
    			if(bd.containsKey("which")){
    				which = bd.getInt("which");
    			}
    			if(bd.containsKey("idx")){
    				
	    			idx = bd.getInt("idx");
	    			
	    		}
    			if(LBSApp.getApp().mRoutes != null
    					&& LBSApp.getApp().mRoutes.size() > which){
    				showRoute(LBSApp.getApp().mRoutes.get(which),idx);
    			}
    		}
    		else if(mUser.equalsIgnoreCase("searchlistactivity")) {
    			int idx = 0;
    			
    			if(bd.containsKey("idx")) {
    				idx = bd.getInt("idx");
    			}
    			ArrayList<POIEntity> pois = (ArrayList<POIEntity>) bd.getSerializable("pois");
    			if(bd.containsKey("intentdata")) {
    				IntentData data = (IntentData) bd.getSerializable("intentdata");
    				if(data != null && !TextUtils.isEmpty(data.mKeyWord)){
    					mInstantPoiLay.setState(true);
    					mInstantPoiLay.setKeyword(data.mKeyWord);
    				}
    			}
    			if(bd.containsKey("zoomlevel")){
    				int zoomlevel = bd.getInt("zoomlevel");
    				// When zoomlevel is present, center is read as well and must hold two entries,
    				// which are passed to GeoPoint in that order.
    				int[] cent = bd.getIntArray("center");
    				GeoPoint center = new GeoPoint(cent[0], cent[1]);
    				if(mMapCtrl != null) {
   				    	mMapCtrl.setCenter(center);
   				    	mMapCtrl.animateTo(center);
   				    	mMapCtrl.setZoom(zoomlevel);
   				    	mZoomLevel = zoomlevel;
   				    	// Applies the same threshold as zoomIn: above 13 instant search is on. For
   				    	// example, level 14 turns it on and level 12 turns it off.
   				    	if(mZoomLevel > 13){
   							mInstantPoiLay.setState(true);
   						}else{
   							mInstantPoiLay.setState(false);
   						}
    				}
    			}
    			// A bus-station center always uses zoom 15, overriding any zoomlevel applied just
    			// above.
    			if(bd.containsKey("busstationcenter")) {
    				int[] cent = bd.getIntArray("busstationcenter");
    				GeoPoint center = new GeoPoint(cent[0], cent[1]);
    				if(mMapCtrl != null) {
    					mMapCtrl.setCenter(center);
    					mMapCtrl.animateTo(center);
    					mMapCtrl.setZoom(15);
    					mZoomLevel = 15;
    				}
    			}
    			
    			showPois(pois,idx);
    		}else if(mUser.equalsIgnoreCase("routepage")) {
    			int which = 0;
    			if(bd.containsKey("which")){
    				which = bd.getInt("which");
    			}
    			// which is handed to the selection overlay, which goes into selection mode for the
    			// route page.
    			mSelectLay.setMode(true, which);
    		}else if(mUser.equalsIgnoreCase("buslistdetailactivity")){
    			// The bus line is drawn only when both idx and pois are present.
    			if(bd.containsKey("idx") && bd.containsKey("pois")){
    				int idx = bd.getInt("idx");
    				ArrayList<POIEntity> poisBus = (ArrayList<POIEntity>) bd
    						.getSerializable("pois");
    				if(bd.containsKey("zoomlevel")){
	    				int zoomlevel = bd.getInt("zoomlevel");
	    				int[] cent = bd.getIntArray("center");
	    				GeoPoint center = new GeoPoint(cent[0], cent[1]);
	    				if(mMapCtrl != null) {
	   				    	mMapCtrl.setCenter(center);
	   				    	mMapCtrl.animateTo(center);
	   				    	mMapCtrl.setZoom(zoomlevel);
	   				    	mZoomLevel = zoomlevel;
	    				}
    				}
    				showBusLine(poisBus,idx);
    					
    			}
    		}else if(mUser.equalsIgnoreCase("buslinelistactivity")) {
    			int idx = 0;
    			
    			if(bd.containsKey("idx")) {
    				idx = bd.getInt("idx");
    			}
    			
    			ArrayList<POIEntity> pois = (ArrayList<POIEntity>) bd.getSerializable("pois");
    			
    			if(bd.containsKey("center")) {
    				int[] cent = bd.getIntArray("center");
    				GeoPoint center = new GeoPoint(cent[0], cent[1]);
    				if(mMapCtrl != null) {
    					mMapCtrl.setCenter(center);
    					mMapCtrl.animateTo(center);
    				}
    			}
    			showPois(pois,idx);
    		}else if (mUser.equalsIgnoreCase("searchpage.locate")) {
    			if(bd.containsKey("poi")) {
    				POIEntity poi = (POIEntity)bd.getSerializable("poi");
    				// Type "1" recenters on the user. Type "0" or an empty type shows the POI
    				// itself, and any other type does nothing.
    				if(!TextUtils.isEmpty(poi.getType())) {
    					if(poi.getType().equalsIgnoreCase("1")) {
							mSetMyLocAsCenter = true;
							checkMyLocation(true);
    					}else if (poi.getType().equalsIgnoreCase("0")) {
    						showLoc(poi);
    						
    					}
    				}else{
    					showLoc(poi);
    				}
				}
    		}else if(mUser.equalsIgnoreCase("tagdetailactivity")) {
    			int idx = 0;
    			
    			if(bd.containsKey("idx")) {
    				idx = bd.getInt("idx",0);
    			}
    			ArrayList<ItemDetail> items = (ArrayList<ItemDetail>) bd.getSerializable("items");
    			if(bd.containsKey("center")) {
    				int[] cent = bd.getIntArray("center");
    				GeoPoint center = new GeoPoint(cent[0], cent[1]);
    				if(mMapCtrl != null) {
    					mMapCtrl.setCenter(center);
    					mMapCtrl.animateTo(center);
    				}
    			}
    			
    			showItems(items,idx);
    		}
    	}
		
		// The location button is hidden only for route detail and shown for every other source,
		// including a null mUser.
		if(mUser != null && mUser.equalsIgnoreCase("routedetailactivity"))
		{
			mLocBnt.setVisibility(View.GONE);
		}else{
			mLocBnt.setVisibility(View.VISIBLE);
		}
		isFrontGround=true;
	}
	
	/**
	 * Marks the intent extras visited before saving them, so the stored bundle and later resumes
	 * both see the mark.
	 */
	@Override
	public void onStop() {
    	isFrontGround=false;
    	Bundle bd = this.getIntent().getExtras();
    	if(bd!=null) {
    		bd.putBoolean("visited", true);
    		this.getIntent().putExtras(bd);
    	}
    	super.onStop();
    	if(mNeedCachStatus)
    		LBSApp.getApp().saveMapViewBundle(bd);
    }
    
    private void showLoc(POIEntity poi) {
    	if(poi!=null){
    		// A null POI falls back to the user's location; a POI whose type is neither empty nor
    		// "0" is ignored here.
    		if(TextUtils.isEmpty(poi.type) || poi.type.equalsIgnoreCase("0")){
    			ArrayList<POIEntity> pois = new ArrayList<POIEntity>();
    			pois.add(poi);
    			showPois(pois,0);
    		}
    	}else{
    		mSetMyLocAsCenter = true;
    		refreshMyLocation();
    	}
    }
   

    
    /**
     * mUpdater is created once and reused. tip is passed through to the download check.
     */
    public void checkVersion(boolean tip) {
		LOGGER.info("Open Menu: Update");
		if( mUpdater == null) {
			mUpdater = new PackageUpdateUtil(this);
		}
		mUpdater.checkDownLoad(tip);
		mUpdater.checkVersionEx();
	}
    
    /**
     * Route drag and event callbacks from RouteOverlay are no-ops here. onRouteEvent returns false
     * for every event.
     */
    @Override
	public void onDrag(MapView arg0, RouteOverlay arg1, int arg2, GeoPoint arg3) {
		
	}

	@Override
	public void onDragBegin(MapView arg0, RouteOverlay arg1, int arg2,
			GeoPoint arg3) {
		
	}

	@Override
	public void onDragEnd(MapView arg0, RouteOverlay arg1, int arg2, GeoPoint arg3) {
		
	}

	@Override
	public boolean onRouteEvent(MapView arg0, RouteOverlay arg1, int arg2,
			int arg3) {
		return false;
	}

	/**
	 * The ids match those added in onCreateOptionsMenu; id 7 is never added. Every selection
	 * returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case 2:
				{
					navIntent(0);
				}
				break;
			
			case 3:
				navIntent(1);
				break;
	
			case 5:
				openFavoriteActivity();
				break;
			case 4:
				navIntent(2);
				break;
			
			case 13:
				exit();
				break;
			case 12:
				testLog();
				break;
			case 11:
				openAboutActivity();
				break;
			case 10:
				openHelpUrl();
				break;
			case 9:
				openCopyRightActivity();
				break;
			case 8:
				checkVersion(true);
				break;
			case 6:
				Intent i = new Intent(this, UserCenterActivity.class);
				startActivity(i);
				break;
			default:
				break;
		}
		return true;
	}
	
    void openCopyRightActivity() {
		Intent intent = new Intent(this, CopyRightActivity.class);
		startActivity(intent);
	}
    
    public void testLog(){
    	LogcatProcessor.getInstance().processLog();
    	LogcatProcessor.getInstance().sendLogToServer(this,true);
    }

    public void testOpenFriend() {
    	showCateListDialog();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Group 1 holds the search, route, bus and favorites items; group 2 holds the account,
		// upgrade and help items. Each id must match a case in onOptionsItemSelected.
		super.onCreateOptionsMenu(menu);
		
		menu.add(1, 2, 1, "搜索").setIcon(
						getResources().getDrawable(R.drawable.menu_sousuo));
		menu.add(1, 3, 2, "路线").setIcon(
						getResources().getDrawable(R.drawable.menu_route));
		menu.add(1, 4, 3, "公交").setIcon(
						getResources().getDrawable(R.drawable.menu_gongjiao));
		menu.add(1, 5, 4, "收藏").setIcon(
						getResources().getDrawable(R.drawable.menu_shoucang));
		menu.add(2, 6, 5, "用户").setIcon(
				getResources().getDrawable(R.drawable.menu_gengduo));
		menu.add(2, 8, 6, "升级").setIcon(
						getResources().getDrawable(R.drawable.menu_gengduo));
		menu.add(2, 9, 6, "服务条款").setIcon(
				getResources().getDrawable(R.drawable.menu_gengduo));
		menu.add(2, 10, 6, "帮助").setIcon(
						getResources().getDrawable(R.drawable.menu_gengduo));
		menu.add(2, 11, 6, "关于").setIcon(
				getResources().getDrawable(R.drawable.menu_gengduo));
		menu.add(2, 12, 6, "提交错误日志").setIcon(
				getResources().getDrawable(R.drawable.menu_gengduo));
		menu.add(2, 13, 6, "退出").setIcon(
				getResources().getDrawable(R.drawable.menu_gengduo));
		return true;
	}
    
    /**
     * Recenters the map so the selection tip panel fits on screen. The top edge is measured below
     * the toolbar's bottom with 5 pixels of slack. If both edges on one axis overflow, the right
     * or bottom check runs last and wins.
     */
    public void moveMapView(){
    	int selectright = mSelectLay.mTipPanel.getView().getRight();
    	int selectleft = mSelectLay.mTipPanel.getView().getLeft();
    	int selecttop = mSelectLay.mTipPanel.getView().getTop() - mHomeBnt.getBottom() + 5;
    	int selectbottom = mSelectLay.mTipPanel.getView().getBottom();
    	int right=0,bottom=0,height = 0,width = 0;
    	right = mMapView.getRight();
    	bottom = mMapView.getBottom();
    	if(selectleft < 0){
    		width = - selectleft;
    	}
    	if(selectright > right){
    		width = right - selectright;
    	}
    	if(selecttop < 0){
    		height = - selecttop;
    	}
    	if(selectbottom > bottom){
    		height = bottom - selectbottom;
    	}
    	Log.e("lat0,lon0", mMapView.getMapCenter().getLatitudeE6()+":"+mMapView.getMapCenter().getLongitudeE6());
    	Log.e("right,bottom", width+":"+height+":"+selectleft+":"+selectright+":"+selecttop+":"+selectbottom);
    	if(bottom!=0 && right!=0){
    		// Pixel overflow is converted to map units by span per pixel, scaled by 1000 to keep
    		// integer precision. For example, a latitude span of 20000 over 800 pixels gives 25000
    		// per thousand pixels, and a 40 pixel overflow moves the center by 25000*40/1000 =
    		// 1000.
    		long zoomLatitudeSpan = mMapView.getMapCenter().getLatitudeE6()+((long) mMapView.getLatitudeSpan()*1000/bottom)*height/1000;
    		long zoomLongitudeSpan = mMapView.getMapCenter().getLongitudeE6()-((long) mMapView.getLongitudeSpan()*1000/right)*width/1000;
        	Log.e("lat,lon", zoomLatitudeSpan+":"+zoomLongitudeSpan);
			if(mMapCtrl!=null)
				mMapCtrl.setCenter(new GeoPoint((int) zoomLatitudeSpan, (int) zoomLongitudeSpan));
    	}
    }
    
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		menu.findItem(2);
		return true;
	}

	public int getZoomLevel() {
		return mZoomLevel;
	}
	
	public void updateSoftware(){
		
	}
	
	public void openHelpUrl() {
		Intent i = new Intent(this, HelperActivity.class);
		startActivity(i);
	}
	
	public void openFavoriteActivity() {		
		LOGGER.info("Open Menu:\tFavorite");
		Intent intent = new Intent(this, CollectionTabActivity.class);
		startActivity(intent);
	}
	
	public void openAboutActivity() {
		LOGGER.info("Open Menu:\tAbout");
    	AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setMessage("版本号:2.0测试版\n星河示例工作室");
    	builder.setTitle("星河本地搜索");
    	builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.dismiss();
    		}
    	});
           AlertDialog dialog = builder.create();
           dialog.show();
	}
	
	/**
	 * Runs LBSApp's exit, then ends the whole process.
	 */
	public void exit(){
		LBSApp.getApp().exit();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}
	
	/**
	 * Replacing the stored intent makes the next onResume read the new extras; getIntent would
	 * otherwise keep returning the launch intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);
		setIntent(intent);
		
	}
	
	/**
	 * Rows 0 and 1 fetch different item layers for the current map area. Row 2 switches to the
	 * category dialog, closing the layer dialog first if it is still showing.
	 */
	public void openLayer(int which) {
		switch(which){
		case 0:
			mLayerRequestURL = "http://203.0.113.10/mapuseritem";
			getLayerData();
			break;
		case 1:
			mLayerRequestURL = "http://203.0.113.10/mapitem";
			getLayerData();
			break;	
		case 2:
			if(mCateDialog.isShowing())
				mCateDialog.dismiss();
			showCateListDialog();
				break;
		}
	}
	
	/**
	 * Pops both LBSApp stacks once, matching the pushes in onCreate. The size checks keep an empty
	 * stack from being popped.
	 */
	public void finishAfterSetResult() {
		finish();
		if(LBSApp.getApp().mMapActivitys.size() > 0) {
			LBSApp.getApp().mMapActivitys.pop();
		}
		if(LBSApp.getApp().getStackSize() > 0) {
			LBSApp.getApp().pop();
		}
	}
	
	/**
	 * Runs on the UI thread, refreshing LBSApp's geo object before reading it. The center is
	 * converted from microdegrees to degrees; for example, 116397000 becomes 116.397.
	 */
	public void getLayerData() {
		GeoPoint po = mMapView.getMapCenter();
		LBSApp.getApp().refreshGeoObject(mMapView);
		mLayerRequestPara="uid=YOUR_UID";
		mLayerRequestPara+="&mapcenter_x="+Double.toString(po.getLongitudeE6()/1E6);
		mLayerRequestPara+="&mapcenter_y="+Double.toString(po.getLatitudeE6()/1E6);
		mLayerRequestPara+="&geoobj="+LBSApp.getApp().mMapData.mTagGeoObject;
		
		
		GetLayerAsyncTask task = new GetLayerAsyncTask();
		task.execute();
	}
	
	/**
	 * Downloads layer items off the UI thread and, on success, shows them on the item overlay.
	 */
	class GetLayerAsyncTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {
			String strInfo = "request:"+mLayerRequestURL+"?"+mLayerRequestPara;			
			LBSApp.LOGGER.debug(strInfo);
			String temp = 
						XMLFromServer.downloadTagXml(mLayerRequestURL,mLayerRequestPara);
			
			LBSApp.LOGGER.debug("response:"+temp +":OF:"+strInfo);
			return temp;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				// Only code 0 is handled. Any other code leaves the map unchanged without a
				// message.
				int requestcode = ParseItemEntity.parseJsonHttpRequestCode(result);
	    		switch(requestcode)
    			{
    		 		case 0:
    		 			ArrayList<ItemDetail> templist = new ArrayList<ItemDetail>();
    		 			try {
							// If parsing throws, the items parsed so far are still shown.
							ParseItemEntity.parseJsonToItemList(result, templist);
						} catch (JSONException e) {
							e.printStackTrace();
						}
    		 			// Switching mUser lets the next and previous buttons step through these
    		 			// items.
    		 			mUser = "tagdetailactivity";
    		 			showItems(templist, 0);
    		 			break;
    		 		default: 
    		 			break;
    			}
			} else {
				// 提示性文字结果
				Toast.makeText(MapViewActivity.this, "网络错误",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
