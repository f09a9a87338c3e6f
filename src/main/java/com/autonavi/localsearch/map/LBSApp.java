/*
 * Holds the process-wide state for a map and local search client: one static instance, a shared
 * MapData with location, map bounds and city codes, and a back stack of screen classes with their
 * extras. onCreate must run first, because it stores the instance, creates MapData, checks
 * database tables and version, sets up crash logging and the image cache, and registers a
 * signal-strength listener. Location, city codes, user info and four custom search slots persist
 * in one SharedPreferences file named by Constant.Global.MYLOCATION, and the recover and get
 * methods copy them back. Geo objects are four-number lon;lat;lon;lat strings for a box around a
 * point. City codes for those boxes come from a server on a background thread that writes them
 * into MapData and preferences.
 */
package com.autonavi.localsearch.map;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.autonavi.localsearch.BusActivity;
import com.autonavi.localsearch.ChooseCityActivity;
import com.autonavi.localsearch.CustomizeSearchPOIActivity;
import com.autonavi.localsearch.CustomizeSearchTagActivity;
import com.autonavi.localsearch.DateSelectActivity;
import com.autonavi.localsearch.HomeActivity;
import com.autonavi.localsearch.ItemHotActivity;
import com.autonavi.localsearch.LineActivity;
import com.autonavi.localsearch.LineBusResultActivity;
import com.autonavi.localsearch.LoginActivity;
import com.autonavi.localsearch.SearchActivity;
import com.autonavi.localsearch.StartActivity;
import com.autonavi.localsearch.TagNearActivity;
import com.autonavi.localsearch.UseInfoChangeActivity;
import com.autonavi.localsearch.UserCenterActivity;
import com.autonavi.localsearch.UserCenterBadActivity;
import com.autonavi.localsearch.UserCenterCommonActivity;
import com.autonavi.localsearch.UserCenterFavActivity;
import com.autonavi.localsearch.UserCenterGoodActivity;
import com.autonavi.localsearch.UserCenterPrivateActivity;
import com.autonavi.localsearch.imagecache.ImageCacheManager;
import com.autonavi.localsearch.model.CustomSearchItem;
import com.autonavi.localsearch.model.DbHelper;
import com.autonavi.localsearch.model.PoiCategories;
import com.autonavi.localsearch.model.SimpleDic;
import com.autonavi.overlay.SelectLocationOverlay;
import com.autonavi.search.location.ApsLocationThread;
import com.autonavi.search.location.LBSGPSProvider;
import com.autonavi.search.location.NetworkManager;
import com.autonavi.search.location.SMailLocationManager;
import com.autonavi.search.log.CrashHandler;
import com.autonavi.search.log.LogcatProcessor;
import com.autonavi.search.log.LoggerWorker;
import com.autonavi.search.net.POIEntity;
import com.autonavi.search.net.ParseEntity;
import com.autonavi.search.net.XMLFromServer;
import com.mapabc.mapapi.GeoPoint;
import com.mapabc.mapapi.MapView;
import com.mapabc.mapapi.Route;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class LBSApp extends Application {
    public static final LoggerWorker LOGGER = LoggerWorker.getLogger(LBSApp.class);
	/**
	 * Set once in onCreate and returned by getApp; the static manager getters reach system
	 * services through it, so they must run after onCreate.
	 */
	private static LBSApp mApp;
	public Context mContext;
    public String mDeviceID ;
	private CrashHandler mCrashHandler ;
	
	private Bundle mMapViewBundle;
    /**
     * Saved map view states are last in, first out: saveMapViewBundle pushes and
     * restoreMapViewBundle pops, so the most recent save is restored first.
     */
    private Stack<Bundle> mMapViewStatusStack = new Stack<Bundle>();
    /**
     * Back stack of screen classes with their extras. push filters out a fixed set of classes, pop
     * returns null when empty, and simpleMangerStack rearranges the top three entries.
     */
    private Stack<Pair<Class<?>, Bundle>> mClassStack = new Stack<Pair<Class<?>, Bundle>>();
    /**
     * exit finishes these from the top down, so the most recently pushed activity finishes first.
     */
    public Stack<Activity> mMapActivitys = new Stack<Activity>();
	private static LocationManager mLocationManager;
	private static TelephonyManager mTelManager;
	private static ConnectivityManager mNetManager; 
	private static NotificationManager mNotificator;
	private static WifiManager mWifiManager;
	/**
	 * Written by SingalStrengthListener; stays null until the first signal callback arrives.
	 */
	private static SignalStrength mSignalStrength;
	private static LBSGPSProvider mGPSProvider;
	
	/**
	 * simpleMangerStack dereferences this whenever the class stack is not empty, so it must be set
	 * before that call.
	 */
	public Activity mCurrentActivity;

	/**
	 * Default pixel sizes that stay in effect until something assigns real values.
	 */
	public int mScreenHeight = 800;
	public int mScreenWidth = 480;
	public static SimpleDic mTagDic;
	/**
	 * Stays empty until getUserInfoFromSharedPreference finds a stored user id other than 000000.
	 */
	public static String mUid ="";
	public static List<CustomSearchItem> mCustomSearch = new ArrayList<CustomSearchItem>();
	
    public static List<Route> mRoutes; 
	/**
	 * onCreate replaces this with a new instance. Every location, geo object and city code method
	 * reads and writes this one object, including fetchCityCode's background thread.
	 */
	public static MapData mMapData;
	/**
	 * Non-static inner class, so each instance needs an enclosing LBSApp, which onCreate supplies.
	 */
	public class MapData{
		public POIEntity mMyLocationPOI;
		public GeoPoint mMyLocation;   //精准位置
		/**
		 * Radius restored from preferences together with mMyLocation, defaulting to 1000.
		 */
		public int mRaduis;
		/**
		 * Box around mMyLocation in lon;lat;lon;lat form, built by buildMyLocationGeoObj and sent
		 * by fetchMyCityCode.
		 */
		public String  mMyGeoObject;   
		/**
		 * The visible map box in the same format, rebuilt by refreshGeoObject and sent by
		 * fetchMapCityCode.
		 */
		public String mMapGeoObject;
		public String mMyCityCode;
		public String mMapCityCode;
		/**
		 * Corners of the visible map in microdegrees, recomputed by refreshGeoObject.
		 */
		public GeoPoint mLeftTop;
		public GeoPoint mRightBottom;
    	
    	/**
    	 * The same four numbers as mMapGeoObject, joined with commas.
    	 */
    	public String mTagGeoObject;
    	/**
    	 * Holds the string that was current when a change method last ran, so a later rebuild of
    	 * the source field does not show up here until one of the two methods is called again.
    	 */
    	public String mCurGeoObject;
    	
    	public Location mAdLocation;
    	
    	public void changeToMapGeoObj(){
    		mCurGeoObject = mMapGeoObject;
    	}

    	public void changeToMyGeoObj(){
    		mCurGeoObject = mMyGeoObject;
    	}

	}
	
	/**
	 * Keeps mSignalStrength current. It is registered in onCreate, and in getTelManager only when
	 * that method has to create the manager.
	 */
	private class SingalStrengthListener extends PhoneStateListener{
		public void onSignalStrengthsChanged(SignalStrength signalStrength){
			super.onSignalStrengthsChanged(signalStrength);
			// Writes the static field through the instance reference; the null check skips updates
			// that arrive before onCreate has stored mApp.
			if(LBSApp.mApp!=null)
				LBSApp.mApp.mSignalStrength = signalStrength;
		}
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first, because every later step and the static getters reach the application
		// through mApp.
		mApp = this;
		// Created before any location code runs, since recoverLocation and mHandler write into it.
		LBSApp.mMapData = new MapData();
		mContext=getApplicationContext();
		
		DbHelper.getInstance().checkTables();//进来先检查数据库
		// Starts an asynchronous version check; if it fails, startup continues without it.
		checkVersion();		

		PoiCategories.initDetailIcon();
		
		LOGGER.info("----------------LBSApp start to construct-----------------");
		// Crash handling is installed first, then stored crash logs are processed and sent to the
		// server.
		mCrashHandler = CrashHandler.getInstance().init(this);
		LogcatProcessor.getInstance().processLog();//崩溃日志post
		LogcatProcessor.getInstance().sendLogToServer(LBSApp.mApp, false);
		initImageCache();

		mTelManager = (TelephonyManager)LBSApp.mApp.getSystemService(Context.TELEPHONY_SERVICE);
		// Because mTelManager is now set, a later getTelManager call returns it without
		// registering a second listener.
		mTelManager.listen(new SingalStrengthListener(), PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		mDeviceID = mTelManager.getDeviceId();
	}
	
	/**
	 * Prepares the default bitmaps used by the image cache; onCreate calls this once at startup.
	 */
	public void initImageCache(){
		ImageCacheManager.getInstance().initDefaultBitmap(this);
	}

	public void checkVersion(){
        //检查新版本更新信息
        String mCurVersion=null;
        try{
            // Reads the installed versionName for the fixed package name and hands it to
            // VersionCheckerAsyncTask. Any exception, such as the package not being found, means
            // the check is skipped without notice.
            mCurVersion = this.getPackageManager().getPackageInfo("com.autonavi.localsearch", 0).versionName;
            new VersionCheckerAsyncTask(mApp).execute(mCurVersion);
        }catch(Exception e){
        }
    }
    
    /**
     * The shared list is emptied before the static reference is dropped, so any other holder of
     * the same list also sees it empty.
     */
    public void clearRoutes(){
        if (mRoutes != null && mRoutes.size() > 0) {
            mRoutes.clear();
        }
        mRoutes = null;
    }
    
    /**
     * 只保留栈顶的三项，
     * 当前处于用户中心时去掉栈顶重复的用户中心项
     */
    public void simpleMangerStack(){
    	// Pops up to three entries; first is the top of the stack, and missing entries stay null.
    	Pair<Class<?>, Bundle> first=null;
    	Pair<Class<?>, Bundle> second=null;
    	Pair<Class<?>, Bundle> last=null;
    	
    	if(getApp().getStackSize()>0){
    		first=getApp().pop();
    	}
    	if(getApp().getStackSize()>0){
    		second=getApp().pop();
    	}
    	if(getApp().getStackSize()>0){
    		last=getApp().pop();
    	}
    	
    	// Entries below the top three are never touched. Example: with stack A,B,C,D and D on top,
    	// first=D, second=C, last=B and A stays. They are pushed back as B,C,D, so nothing changes
    	// unless D is UserCenterActivity while the user center is showing, in which case the
    	// result is A,B,C.
    	if (null != first) {
            if ((mCurrentActivity.getClass().equals(UserCenterActivity.class) || (mCurrentActivity.getParent() != null && mCurrentActivity
                                                                                  .getParent().getClass().equals(UserCenterActivity.class)))
                && first.first.equals(UserCenterActivity.class)) {
                first = null;
            }
        }
    	// Pushing back in reverse pop order restores the original sequence.
    	if(last!=null){
    		mClassStack.push(last);
    	}
    	if(second!=null){
    		mClassStack.push(second);
    	}
    	if(first!=null){
    		mClassStack.push(first);
    	}
    }
    
    public int getStackSize() {
        return mClassStack.size();
    }

    public void push(Pair<Class<?>, Bundle> pair) {
        // Screens in this list are never recorded, so back navigation skips them. Any other class,
        // UserCenterActivity included, is pushed even if the same class is already on top.
        if(	
        		!pair.first.equals(StartActivity.class) && 
        		!pair.first.equals(HomeActivity.class) &&
        		!pair.first.equals(ChooseCityActivity.class) &&
        		!pair.first.equals(CustomizeSearchPOIActivity.class) &&
        		!pair.first.equals(CustomizeSearchTagActivity.class) &&
        		!pair.first.equals(UseInfoChangeActivity.class) &&
        		!pair.first.equals(DateSelectActivity.class) &&
        		!pair.first.equals(LineBusResultActivity.class) &&
        		!pair.first.equals(BusActivity.class) &&
        		!pair.first.equals(LineActivity.class) &&
        		!pair.first.equals(SearchActivity.class) &&
        		!pair.first.equals(LoginActivity.class) &&
        		!pair.first.equals(ItemHotActivity.class) &&
        		!pair.first.equals(TagNearActivity.class) &&
        		!pair.first.equals(UserCenterBadActivity.class) &&
        		!pair.first.equals(UserCenterCommonActivity.class) &&
        		!pair.first.equals(UserCenterFavActivity.class) &&
        		!pair.first.equals(UserCenterGoodActivity.class) &&
        		!pair.first.equals(UserCenterPrivateActivity.class)){
        	mClassStack.push(pair);
        }
    }

    public Pair<Class<?>, Bundle> pop() {
        // Returns null on an empty stack instead of throwing EmptyStackException.
        return (this.mClassStack.size() <= 0) ? null : this.mClassStack.pop();
    }
    
    public void exit() {
        // Empties the class stack, then finishes each tracked map activity from the top down,
        // which also empties mMapActivitys.
        while (mClassStack.size() > 0) {
            Pair<Class<?>, Bundle> pop = mClassStack.pop();
        }

        while (mMapActivitys.size() > 0) {
            mMapActivitys.pop().finish();
        }
        
    }

    /**
     * Returns true only while the key is unset: that first call stores false and reports true, and
     * every later call reads false.
     */
    public boolean isFirstStart() {
        SharedPreferences shp = getSharedPreferences(Constant.Global.MYLOCATION,
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = shp.edit();

        boolean isFirst = shp.getBoolean("isfirst", true);

        if (isFirst) {
            editor.putBoolean("isfirst", false);
            editor.commit();
        } 
        return isFirst;
    }
	

	private void initLocationInfo(){
        // Loads the saved location into MapData first, so a value is in place while
        // ApsLocationThread starts.
        recoverLocation();
		ApsLocationThread loc = new ApsLocationThread(null);
		loc.start();
	}

	//根据精准定位获取name 并存入sharedpreference 存入全局mMyLocationPOI
	public void getMyLocationPOI(){
		// Fills mMyLocationPOI at once from the cached address. The server lookup later replies to
		// mHandler, which replaces it with the fresh address.
		getMyLocationPOIFromSharePreference();
		SelectLocationOverlay.getAddressFromServer(LBSApp.mMapData.mMyLocation, mHandler);
	}
	
	public void getMyLocationPOIFromSharePreference(){
		// Runs first because mMyLocation is dereferenced below; recoverLocation sets it from the
		// stored or default string.
		recoverLocation();
		SharedPreferences shp = getSharedPreferences(Constant.Global.MYLOCATION,
		                Context.MODE_PRIVATE);
		
        // Falls back to the label 我的位置 when no address has been saved yet.
        String myLocationPOIStr = shp.getString(
                "mylocationpoi_str", "我的位置");
        if(LBSApp.mMapData.mMyLocationPOI==null)
        	LBSApp.mMapData.mMyLocationPOI = new POIEntity();
        
        LBSApp.mMapData.mMyLocationPOI.address= myLocationPOIStr;
        LBSApp.mMapData.mMyLocationPOI.name= myLocationPOIStr;
        // Microdegrees become degrees by dividing by 1E6, so 31230000 gives 31.23. X takes
        // longitude and Y takes latitude.
        double lat = LBSApp.mMapData.mMyLocation.getLatitudeE6() / 1E6;
        double lng = LBSApp.mMapData.mMyLocation.getLongitudeE6() / 1E6;
        LBSApp.mMapData.mMyLocationPOI.X= lng;
        LBSApp.mMapData.mMyLocationPOI.Y= lat;
        LBSApp.mMapData.mMyLocationPOI.srctype="poi";
        LBSApp.mMapData.mMyLocationPOI.poiindex=0;
		
	}
	
	/**
	 * Stores the address that getMyLocationPOIFromSharePreference later reads back as the POI name
	 * and address.
	 */
	public void saveMyLocationPOIToSharePreference(String loc){
		
		SharedPreferences shp = getSharedPreferences(Constant.Global.MYLOCATION,
                Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = shp.edit();
        editor.putString("mylocationpoi_str", loc);

        editor.commit();
		
	}
	
    /**
     * Created during application setup, so the handler is bound to the main looper and may show
     * toasts.
     */
    public Handler mHandler = new Handler(){
	    public void handleMessage(Message m){
	    	switch(m.what){
	    		case 1:  //得到String
	    			// what 1 carries the resolved address in obj. A new POI is built at the
	    			// current mMyLocation, the address is cached, and the new POI replaces
	    			// mMyLocationPOI.
	    			POIEntity self = new POIEntity();
	    			self.Y = LBSApp.mMapData.mMyLocation.getLatitudeE6() / 1E6;
	    			self.X = LBSApp.mMapData.mMyLocation.getLongitudeE6() / 1E6;
	    			self.name = (String)m.obj;
	    			self.address = (String)m.obj;
	    			
	    			saveMyLocationPOIToSharePreference((String)m.obj);
	    			self.srctype="poi";
	    			self.poiindex = 0;
	    			LBSApp.mMapData.mMyLocationPOI = self;
	    			break;
	    		case 0:
	    			// what 0 means the address lookup failed; the toast text depends on whether a
	    			// network is available.
	    			if(NetworkManager.getInstance().isNetworkAvailable()){
						Toast.makeText(mContext, "获取地址失败，请重试", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(mContext, "获取地址失败，请检查网络", Toast.LENGTH_SHORT).show();
					}
	    			break;
	    	}
	    }
	 };
	/**
	 * Returns null when nothing was saved, so callers must also handle starting from a fresh
	 * state.
	 */
	public Bundle restoreMapViewBundle() {
        Bundle bd = null;

        if (mMapViewStatusStack.size() > 0)
            bd = mMapViewStatusStack.pop();

        return bd;
    }
	/**
	 * A null bundle can be pushed and is later returned as null by restoreMapViewBundle.
	 */
	public void saveMapViewBundle(Bundle bd) {
        mMapViewStatusStack.push(bd);
    }

	private void initLocationMananger(){
		SMailLocationManager.getInstance();
	}
    public LBSGPSProvider getGPSProvider(){
    	// Reuses a working provider. A missing or stopped provider is replaced by a new instance,
    	// which is started before it is returned.
    	if(mGPSProvider==null){
    		mGPSProvider = new LBSGPSProvider(LBSApp.mApp);
    		mGPSProvider.start();
    	}else if(!mGPSProvider.isWorking()){
    		mGPSProvider=null;
    		mGPSProvider = new LBSGPSProvider(LBSApp.mApp);
    		mGPSProvider.start();
    	}
    	return mGPSProvider;
    }
    
    @Override
    public void onLowMemory(){
    	super.onLowMemory();
    	LOGGER.error("LBSA Application onLowMemory");
    }
    
    /**
     * Returns null until the signal listener has fired once.
     */
    public static SignalStrength getSignalStrength(){
    	return mSignalStrength;
    }
    
    public static LBSApp getApp(){
        return mApp;
    }
    
    public static WifiManager getWifiManager(){
        // Created on first use and cached in a static field; mApp must already be set.
        if(mWifiManager==null){
             mWifiManager=(WifiManager)LBSApp.mApp.getSystemService(Context.WIFI_SERVICE);
        }
        return mWifiManager;
    }
    
    public LocationManager getLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) LBSApp.mApp
                    .getSystemService(Context.LOCATION_SERVICE);
        }
        return mLocationManager;
    }

    public TelephonyManager getTelManager() {
        // Registers the signal listener only when the manager is created here. After onCreate the
        // field is already set, so this branch does not run.
        if (mTelManager == null) {
            mTelManager = (TelephonyManager) LBSApp.mApp
                    .getSystemService(Context.TELEPHONY_SERVICE);
            mTelManager.listen(new SingalStrengthListener(), PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);            
        }
        return mTelManager;
    }

	public ConnectivityManager getNetManager(){
		if(mNetManager==null){
			mNetManager = (ConnectivityManager)LBSApp.mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		return mNetManager;
	}
	
	public NotificationManager getNotificationManager(){
		if(mNotificator==null)
			mNotificator = (NotificationManager)LBSApp.mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		return mNotificator;
	}
	
	public void refreshMapData(MapView mapview){
		// Recomputes the visible box, then starts an asynchronous city code lookup. mMapCityCode
		// changes later, not by the time this returns.
		refreshGeoObject(mapview);
		fetchCityCode(LBSApp.mMapData.mMapGeoObject,2);   //获取地图截面时，城市code
	}
	
	public void refreshGeoObject(MapView mapview){
		try
		        {
		            // Corners are the center plus or minus half the span in microdegrees. Example:
		            // center lat 31000000, lon 121000000, lat span 20000 and lon span 40000 give
		            // top-left (31010000, 120980000) and bottom-right (30990000, 121020000), so
		            // mMapGeoObject becomes 120.98;31.01;121.02;30.99.
		            GeoPoint mpc = mapview.getMapCenter();
		            int longditudespan = mapview.getLongitudeSpan();
		            int latspan = mapview.getLatitudeSpan();
		            LBSApp.mMapData.mLeftTop = new GeoPoint((int)mpc.getLatitudeE6()+latspan/2, (int)mpc.getLongitudeE6()-longditudespan/2);
		            LBSApp.mMapData.mRightBottom = new GeoPoint((int)mpc.getLatitudeE6()-latspan/2, (int)mpc.getLongitudeE6()+longditudespan/2);
		            
		            LBSApp.mMapData.mMapGeoObject =LBSApp.mMapData.mLeftTop.getLongitudeE6()/1E6+";"+LBSApp.mMapData.mLeftTop.getLatitudeE6()/1E6
		            +";"+LBSApp.mMapData.mRightBottom.getLongitudeE6()/1E6+";"+LBSApp.mMapData.mRightBottom.getLatitudeE6()/1E6;
		            
		            LBSApp.mMapData.mTagGeoObject =LBSApp.mMapData.mLeftTop.getLongitudeE6()/1E6+","+LBSApp.mMapData.mLeftTop.getLatitudeE6()/1E6
		            +","+LBSApp.mMapData.mRightBottom.getLongitudeE6()/1E6+","+LBSApp.mMapData.mRightBottom.getLatitudeE6()/1E6;
		            
		        } catch (Exception e)
		        {
		            // On any exception, such as a map that is not ready, it returns quietly.
		            // Fields assigned before the failure keep their new values.
		            return;
		        }
		
	}
	
	public void saveMyLocationGeoObj(){
		SharedPreferences shp = getSharedPreferences(Constant.Global.MYLOCATION,
		                Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = shp.edit();
		editor.putString("mygeoobj", LBSApp.mMapData.mMyGeoObject);
		
		editor.commit();
	}
	public int get1E6(double coord1d){
		// Truncates toward zero, so 31.2345678 becomes 31234567.
		return (int)(coord1d*1E6);
	}
	
	public String getGeoObjByCoord(double lat,double lng){
		
		// Builds a box 1000 microdegrees wide and high around the point, in lon;lat;lon;lat form,
		// without touching MapData. Example: lat 31.0, lng 121.0 gives
		// 120.9995;31.0005;121.0005;30.9995. Returns null on any exception.
		String geo = null;
		try
        {
			int longditudespan = 1000;
			int latspan = 1000;
			int cx = get1E6(lat);
			int cy = get1E6(lng);
            GeoPoint g1 = new GeoPoint(cx+latspan/2, cy-longditudespan/2);
            GeoPoint g2 = new GeoPoint(cx-latspan/2, cy+longditudespan/2);
            
            geo = g1.getLongitudeE6()/1E6+";"+g1.getLatitudeE6()/1E6
            +";"+g2.getLongitudeE6()/1E6+";"+g2.getLatitudeE6()/1E6;
            
        } catch (Exception e)
        {
            return geo;
        }
		
		return geo;
	}
	public String buildMyLocationGeoObj(){
	    // Builds the same plus-or-minus 500 microdegree box around mMyLocation, stores it in
	    // mMyGeoObject and persists it under mygeoobj. If mMyLocation is null the exception is
	    // caught, null is returned and the previous string stays.
	    String geo = null;
		try
        {
            LOGGER.error("begin to buildMyLocationGeoObj:");
            GeoPoint mpc = LBSApp.mMapData.mMyLocation;
            int longditudespan = 1000;
            int latspan = 1000;
            GeoPoint g1 = new GeoPoint((int)mpc.getLatitudeE6()+latspan/2, (int)mpc.getLongitudeE6()-longditudespan/2);
            GeoPoint g2 = new GeoPoint((int)mpc.getLatitudeE6()-latspan/2, (int)mpc.getLongitudeE6()+longditudespan/2);
            
            LBSApp.mMapData.mMyGeoObject =g1.getLongitudeE6()/1E6+";"+g1.getLatitudeE6()/1E6
            +";"+g2.getLongitudeE6()/1E6+";"+g2.getLatitudeE6()/1E6;
            saveMyLocationGeoObj();
            
            LOGGER.error("buildMyLocationGeoObj ,geoobj="+LBSApp.mMapData.mMyGeoObject);
            
            geo = LBSApp.mMapData.mMyGeoObject;
            
        } catch (Exception e)
        {
            return geo;
        }
        return geo;
	}
	
	public void fetchMyCityCode(){
		// Sends whatever mMyGeoObject holds, which is 0;0;0;0 if only the preference default has
		// been recovered.
		fetchCityCode(LBSApp.mMapData.mMyGeoObject,1);
	}
	
	public void fetchMapCityCode(){
		fetchCityCode(LBSApp.mMapData.mMapGeoObject,2);   //获取地图截面时，城市code
	}
	
	public void fetchCityCode(final String geoObj,final int which){
		// Starts a new thread for each call and gives no callback. which 1 updates the device city
		// code under curcitycode, and which 2 updates the map city code under mapcitycode. Any
		// other value, or an empty or null parsed code, changes nothing. Concurrent calls can
		// finish in any order.
		new Thread(){
			public void run(){
		 		final String url = "http://203.0.113.10/lbsAdapter/queryRangelbs.do";
				final String param = "geoobj="+geoObj;
				final String ret = XMLFromServer.downloadXml(url, param);
				String citycode=null;
				citycode = ParseEntity.getCityCode(ret);
				if(!TextUtils.isEmpty(citycode)){
					if(which ==1){
						mMapData.mMyCityCode = citycode;
						saveCityCode("curcitycode",mMapData.mMyCityCode);
					}else if(which ==2){
						mMapData.mMapCityCode = citycode;
						saveCityCode("mapcitycode",mMapData.mMapCityCode);
					}
				}
			}
		}.start();
	}
	
	public void saveCityCode(String area,String code){
		SharedPreferences shp = getSharedPreferences(Constant.Global.MYLOCATION,
		                Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = shp.edit();
		editor.putString(area, code);
		
		editor.commit();
	}
	
	public void setMyLocationSharedPreference(GeoPoint loc,int raduis){
		SharedPreferences shp = getSharedPreferences(Constant.Global.MYLOCATION,
		                Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = shp.edit();
		// Stored as latE6;lonE6, the format that recoverLocation and
		// getMyLocationFromSharedPreference split on ';'.
		String mylocation = loc.getLatitudeE6()+";"+loc.getLongitudeE6();
		
		editor.putString("mylocation", mylocation);
		editor.putInt("raduis", raduis);
		
		editor.commit();
	}
	public void recoverLocation(){
		SharedPreferences shp = getSharedPreferences(Constant.Global.MYLOCATION,
                Context.MODE_PRIVATE);
		
		// Copies the persisted location, radius, both city codes and the personal geo object into
		// MapData, using built-in defaults for missing keys. A stored location without ';' or with
		// non-numeric parts throws while parsing.
		String mylocation = shp.getString("mylocation", "39989283;116301332");
		int raduis = shp.getInt("raduis", 1000);
		String mapcitycode = shp.getString("mapcitycode", "010");
		String curcitycode = shp.getString("curcitycode", "010");
		String mygeo = shp.getString("mygeoobj", "0;0;0;0");
		
		LBSApp.mMapData.mMapCityCode = mapcitycode;
		LBSApp.mMapData.mMyCityCode = curcitycode;
		LBSApp.mMapData.mMyGeoObject = mygeo;
		
		if(mylocation!=null){
			String[] loc = mylocation.split(";");
			LBSApp.mMapData.mMyLocation = new GeoPoint(Integer.parseInt(loc[0]),Integer.parseInt(loc[1]));
			LBSApp.mMapData.mRaduis = raduis;
		}
	}
	
	public void recoverCityCode(){
		SharedPreferences shp = getSharedPreferences(Constant.Global.MYLOCATION,
                Context.MODE_PRIVATE);
		
		// Reloads only the device city code and leaves the rest of MapData as it is.
		String curcitycode = shp.getString("curcitycode", "010");
		
		LBSApp.mMapData.mMyCityCode = curcitycode;
	}
	
	public GeoPoint getMyLocationFromSharedPreference(){
		
		SharedPreferences shp = getSharedPreferences(Constant.Global.MYLOCATION,
                Context.MODE_PRIVATE);
		
		// Reads the same stored location as recoverLocation but returns it without touching
		// MapData.
		String mylocation = shp.getString("mylocation", "39989283;116301332");
		GeoPoint loc = null;
		if(mylocation!=null){
			String[] mlocs = mylocation.split(";");
			loc = new GeoPoint(Integer.parseInt(mlocs[0]),Integer.parseInt(mlocs[1]));
		}
		return loc;
	}

    public void setUserInfoSharedPreference(String uid,String username, String password,
        String email, String gender, String birthday, String mobilenum){
        SharedPreferences shp = getSharedPreferences(Constant.Global.MYLOCATION,
                Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = shp.edit();
        editor.putString("username", username);   
        // A null password is stored as the same fixed default that getUserInfoFromSharedPreference
        // falls back to.
        if(password!=null)
        	editor.putString("password", password);
        else
        	editor.putString("password", "12345678");
        editor.putString("userid", uid);
        editor.putString("email", email);
        editor.putString("gender", gender);
        editor.putString("birthday", birthday);
        editor.putString("mobilenum", mobilenum);
        
        editor.commit();
    }
	
	public List<String> getUserInfoFromSharedPreference(){
        SharedPreferences shp = getSharedPreferences(Constant.Global.MYLOCATION, 
        Context.MODE_PRIVATE);
        
        String username= shp.getString("username", "nonename");
        String passwd = shp.getString("password", "12345678");
        String uid = shp.getString("userid", "000000");
        
        List<String> strs = null;
        // Returns null when no user id is stored or the id is 000000. Otherwise it returns seven
        // items in the order uid, username, password, email, gender, birthday, mobile, and sets
        // mUid as a side effect.
        if(!uid.equalsIgnoreCase("000000")){
        	String email = shp.getString("email", "");
        	String gender = shp.getString("gender", "");
        	String birthay = shp.getString("birthday", "");
        	String mobile = shp.getString("mobilenum", "");
        	strs = new ArrayList<String>();
        	strs.add(uid);
        	strs.add(username);
        	strs.add(passwd);
        	strs.add(email);
        	strs.add(gender);
        	strs.add(birthay);
        	strs.add(mobile);
        	
        	mUid = uid;
        }
        return strs;
    }
	
	public List<CustomSearchItem> getCustomSharedPreference(){
        SharedPreferences shp = getSharedPreferences(Constant.Global.MYLOCATION, 
        Context.MODE_PRIVATE);
        
        // Always returns four items in slot order 1 to 4. An unset slot gets its slot number as
        // position, type -1 and an empty keyword.
        int pos = shp.getInt("customesearch1_pos", 1);
        int type = shp.getInt("customesearch1_type", -1);
        String keyword = shp.getString("customesearch1_keyword", "");
        CustomSearchItem item = new CustomSearchItem();
        item.pos = pos;
        item.type = type;
        item.keyword = keyword;
        List<CustomSearchItem>lst = new ArrayList<CustomSearchItem>();
    	lst.add(item);
    	
    	pos = shp.getInt("customesearch2_pos", 2);
        type = shp.getInt("customesearch2_type", -1);
        keyword = shp.getString("customesearch2_keyword", "");
        item = new CustomSearchItem();
        item.pos = pos;
        item.type = type;
        item.keyword = keyword;
        lst.add(item);
        
        pos = shp.getInt("customesearch3_pos", 3);
        type = shp.getInt("customesearch3_type", -1);
        keyword = shp.getString("customesearch3_keyword", "");
        item = new CustomSearchItem();
        item.pos = pos;
        item.type = type;
        item.keyword = keyword;
        lst.add(item);
        
        pos = shp.getInt("customesearch4_pos", 4);
        type = shp.getInt("customesearch4_type", -1);
        keyword = shp.getString("customesearch4_keyword", "");
        item = new CustomSearchItem();
        item.pos = pos;
        item.type = type;
        item.keyword = keyword;
        lst.add(item);
        
        return lst;
    }
	
	public void setCustomSharedPreference(int type,String keyword,int index){
        SharedPreferences shp = getSharedPreferences(Constant.Global.MYLOCATION,
                Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = shp.edit();
        
        // index selects slot 1 to 4 and fixes that slot's position to the slot number; any other
        // index commits an empty edit.
        switch(index){
        case 1:
        	editor.putInt("customesearch1_pos", 1);
            editor.putInt("customesearch1_type", type);   
            editor.putString("customesearch1_keyword", keyword);
            break;
        case 2:
        	editor.putInt("customesearch2_pos", 2);
            editor.putInt("customesearch2_type", type);   
            editor.putString("customesearch2_keyword", keyword);
            break;
        case 3:
        	editor.putInt("customesearch3_pos", 3);
            editor.putInt("customesearch3_type", type);   
            editor.putString("customesearch3_keyword", keyword);
            break;
        case 4:
        	editor.putInt("customesearch4_pos", 4);
            editor.putInt("customesearch4_type", type);   
            editor.putString("customesearch4_keyword", keyword);
            break;
            default:
            	break;
        }
        editor.commit();
    }
}
