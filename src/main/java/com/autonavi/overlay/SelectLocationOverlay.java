/*
 * Lets the user pick a map point by long-pressing: the touch pixel becomes a GeoPoint, a popup
 * panel is anchored there, and the panel is filled either with an address fetched on a worker
 * thread or, in route mode, with a tap prompt. Touch events reach a GestureDetector that calls
 * back into this class, and a fling or single tap removes the panel. The worker thread reports
 * through mGeocoderHandler, which sets the text and posts moveMapView to pan the map until the
 * panel fits. Taps on the panel build a query object from mSelectPoint and mAddress and open
 * another activity. setMode must come before a long press, because showTap and onLongPress read
 * isForRoute.
 */
package com.autonavi.overlay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.localsearch.POIDetailActivity;
import com.autonavi.localsearch.R;
import com.autonavi.localsearch.SearchTabActivity;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.localsearch.model.QueryPoint;
import com.autonavi.search.location.NetworkManager;
import com.autonavi.search.log.LoggerWorker;
import com.autonavi.search.net.POIEntity;
import com.autonavi.search.net.ParseEntity;
import com.autonavi.search.net.XMLFromServer;
import com.mapabc.mapapi.GeoPoint;
import com.mapabc.mapapi.MapView;
import com.mapabc.mapapi.Overlay;

import org.json.JSONObject;

/**
 * Overlay that lets the user pick a location on the map by long-pressing.
 */
public class SelectLocationOverlay extends Overlay implements GestureDetector.OnGestureListener{
	private static final LoggerWorker LOGGER = LoggerWorker.getLogger(SelectLocationOverlay.class);
	Context mContext;
	MapView mMapView;
	public PopupPanel mTipPanel;
	GeoPoint mSelectPoint;
	String mAddress;
	//是否是为路线查询而选点
	private boolean isForRoute;
	//要将选中的点，作为路线的哪个端点
	private int mWhichPoint;
	private POIEntity mPoi;
	TextView mTipText=null;
	/**
	 * Static, so every instance shares it. The worker thread in getAddressFromServer writes it,
	 * route mode clears it, and setMAddress appends it to the address.
	 */
	private static String nearbystr="";
	private GestureDetector gestureScanner;
	/**
	 * The Handler is bound to the looper of the thread that constructs the overlay, so
	 * handleMessage runs there and can touch the panel views only if that is the UI thread.
	 */
	private Handler mGeocoderHandler = new Handler() {
		public void handleMessage(Message msg) {
			// what=1 carries the address string in obj; what=0 means the lookup failed. The map is
			// only shifted once the panel is laid out with the address text, so it has its final size.
			if ( msg.what == 1) {
				setMAddress((String)msg.obj);
				mMapView.post(mMoveMapView);
			}else if ( msg.what == 0){
				if ( NetworkManager.getInstance().isNetworkAvailable() ){
					Toast.makeText(mContext, "获取地址失败，请重试",
							Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(mContext, "获取地址失败，请检查网络",
							Toast.LENGTH_SHORT).show();
				}
				
				removeTipPanel();
			}
		}
	};
	private Runnable mMoveMapView = new Runnable() {
		public void run() {
			moveMapView();
		}
	};
	
	/**
	 * Constructor
	 * @param context
	 * @param mapview
	 * @param tippanel
	 */
	public SelectLocationOverlay(Context context, MapView mapview,PopupPanel tippanel) {
		super();
		mContext = context;
		mMapView=mapview;
		mTipPanel=tippanel;
		// The overlay is its own gesture listener, so the detector's callbacks below decide what a
		// long press, fling or tap does.
		gestureScanner= new GestureDetector(this);
	}

	/**
	 * type is kept as mWhichPoint and returned under the "which" key when a route point is chosen.
	 */
	public void setMode(boolean isforroute,int type){
		isForRoute=isforroute;
		mWhichPoint=type;
	}
	/**
	 * Before showTap has run, mTipText is null and only the field is stored.
	 */
	public void setMAddress(String mAddress) {
		this.mAddress = mAddress;
		if(mTipText!=null)
		mTipText.setText(mAddress+nearbystr);
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapview, boolean shadow, long when) {
		super.draw(canvas, mapview, shadow, when);
		return true;

	}


	/**
	 * show the select location.
	 * @param p
	 * @return
	 */
	public boolean showTap(GeoPoint p) {
		View popView = mTipPanel.getView();
		
		// The same panel view is reused, so it is detached before being added again. A second long
		// press therefore moves the panel instead of adding another.
		mMapView.removeView(popView);
		
		// Anchoring the layout params to p keeps the panel attached to that geographic point while
		// the map pans.
		MapView.LayoutParams geoLP = new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT,
				p, 81);
		ImageView search_iv=(ImageView)popView.findViewById(R.id.details_search);
		mTipText=(TextView)popView.findViewById(R.id.poitext);
		mTipText.setText("正在加载地址...");
		ImageView img1=(ImageView)popView.findViewById(R.id.img1);
		ImageView img2=(ImageView)popView.findViewById(R.id.img2);
		ImageView route=(ImageView)popView.findViewById(R.id.route_vi);
		search_iv.setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
				        LBSApp.getApp().refreshMapData(mMapView);
				        
				        
						QueryPoint point =new QueryPoint();
						point.mKeyword = mAddress;
						// E6 values are integer microdegrees, so 39915000 divided by 1E6 gives
						// 39.915 degrees.
						point.mLat = mSelectPoint.getLatitudeE6()/1E6;
						point.mLng =  mSelectPoint.getLongitudeE6()/1E6;
						point.mType = QueryPoint.QueryType.PARAM;


						Intent i = new Intent(mContext,SearchTabActivity.class);
						Bundle bd = new Bundle();
						bd.putInt("currentTab", 0);
						bd.putSerializable("point", point);
						bd.putInt("localsearch", 1);
						i.putExtras(bd);

			        	LBSApp.getApp().refreshMapData(mMapView);
			        	LBSApp.mMapData.changeToMapGeoObj();
						mContext.startActivity(i);
					}
				}
				);
		route.setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
				        LBSApp.getApp().refreshMapData(mMapView);
				        
				        Bundle bd=new Bundle();
				        QueryPoint endpoint=new QueryPoint();
				        endpoint.mKeyword=mAddress;
				        endpoint.mLat=mSelectPoint.getLatitudeE6()/1E6;
				        endpoint.mLng=mSelectPoint.getLongitudeE6()/1E6;
				        endpoint.mType=QueryPoint.QueryType.PARAM;
				        Intent i=new Intent(mContext,SearchTabActivity.class);
				        bd.putSerializable("routepoint", endpoint);
				        bd.putInt("currentTab", 1);
				        i.putExtras(bd);
			        	LBSApp.getApp().refreshMapData(mMapView);
			        	LBSApp.mMapData.changeToMapGeoObj();
				        mContext.startActivity(i);
					}
				}
				);
		mTipText.setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
				        LBSApp.getApp().refreshMapData(mMapView);
				        // In route mode the chosen point goes back to the calling MapViewActivity
				        // with result code 10 and that activity finishes, instead of a new screen
				        // being opened.
				        if ( isForRoute){
				        	QueryPoint point =new QueryPoint();
							point.mKeyword = "地图上的点";
							point.mLat = mSelectPoint.getLatitudeE6()/1E6;
							point.mLng =  mSelectPoint.getLongitudeE6()/1E6;
							point.mType = QueryPoint.QueryType.MAPSELECT;
				        	Context context=mContext;
				        	
				        	Intent i = new Intent(context,SearchTabActivity.class);
				        	Bundle bd=new Bundle();
				        	bd.putSerializable("point", point);
				        	bd.putInt("which", mWhichPoint);
				        	bd.putInt("currentTab", 1);
				        	i.putExtras(bd);
				        	
				        	MapViewActivity ctx = (MapViewActivity)mContext;
				        	ctx.setResult(10, i);
				        	LBSApp.getApp().refreshMapData(mMapView);
				        	LBSApp.mMapData.changeToMapGeoObj();
				        	ctx.finishAfterSetResult();
				        }else{
				        	POIEntity poi = new POIEntity();
				        	poi.Y = mSelectPoint.getLatitudeE6()/1E6;
				        	poi.X = mSelectPoint.getLongitudeE6()/1E6;
				        	poi.name=mAddress;
				        	GeoPoint myPoint = new GeoPoint(LBSApp.getApp().mMapData.mMyLocation.getLatitudeE6(), 
									LBSApp.getApp().mMapData.mMyLocation.getLongitudeE6());
				        	// The distance is truncated to whole hundreds above 100. For example,
				        	// 1234 becomes 1200 and shows as 1.2 km, 850 becomes 800 m, and
				        	// exactly 1000 stays 1000 m because only values above 1000 switch to
				        	// kilometres.
				        	int d=Double.valueOf(ParseEntity.distance(mSelectPoint, myPoint)).intValue();
				        	if (d > 100 ) d=(d/100)*100;
				        	if(d>1000){
				        		Double dis=(double)d/1000;
				        		poi.setDistance("距我的位置约" +  dis + "公里");
				        	}else{
				                poi.setDistance("距我的位置约"+d+"米");
				        	}
				        	Context context=mContext;
				        	Intent i = new Intent(context,POIDetailActivity.class);
				        	Bundle bd = new Bundle();
							bd.putSerializable("poi", poi);
							i.putExtras(bd);
					       	LBSApp.getApp().refreshMapData(mMapView);
					       	LBSApp.mMapData.changeToMapGeoObj();
							mContext.startActivity(i);
				        }
				        
					}
				});
		
		// In route mode the search and route buttons are hidden, so only the address text can be
		// tapped.
		if ( isForRoute ){
			route.setVisibility(View.GONE);
			search_iv.setVisibility(View.GONE);
			img1.setVisibility(View.GONE);
			img2.setVisibility(View.GONE);
		}else{
			img1.setVisibility(View.VISIBLE);
			img2.setVisibility(View.VISIBLE);
			
		}
		
		
		
		mMapView.addView(popView, geoLP);
		
		// The result is always false, whatever the panel shows.
		return false;
	}
	// 在后台线程中向服务器查询该点的地址，结果通过handler返回
	public static void getAddressFromServer(final GeoPoint point,final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				try {
					if (point.toString() != "") {
							// x holds the latitude and y the longitude, but the request sends the
							// longitude as x and the latitude as y.
							int x=point.getLatitudeE6();
							double y1=(double)x/1E6;
							int y=point.getLongitudeE6();
							double x1=(double)y/1E6;
							
							String ss=XMLFromServer.downloadXml("http://203.0.113.10/lbsAdapter/queryPoslbs.do",
									"x="+x1+"&y="+y1);
							Message msg=handler.obtainMessage();
							// A null download reply is reported as a failed lookup with what=0.
							if(ss!=null){
								JSONObject json = new JSONObject(ss);
								// The reply's "str" field is expected to hold at least three
								// comma-separated parts: two address parts, joined for display,
								// and a nearby-places text. Fewer parts throw, and the handler is
								// told the lookup failed.
								String[] datas=json.getString("str").split(",", -1);
								msg.what = 1;
								if(!datas[2].equals("")){
									nearbystr="\n附近有： "+datas[2];
								}else{
									nearbystr="";
								}
								msg.obj = datas[0]+datas[1];
								
							}else{
								msg.what=0;
							}
							msg.sendToTarget();
					}
				} catch (Exception e) {
					// 把异常发送给程序日志系统
					LOGGER.error(e);
					// Any exception, including a malformed JSON reply or a "str" field with too
					// few parts, is logged and reported as a failure, so the handler removes the
					// panel.
					handler.sendEmptyMessage(0);
				}
				
			}
		}.start();
		
	}
	
	/**
	 * The panel is removed on a fling, on a single tap and after a failed address lookup.
	 */
	public void removeTipPanel(){
		View popView = mTipPanel.getView();
		mMapView.removeView(popView);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
	
		// Every touch on the map goes through the detector, and its result decides whether the
		// event counts as consumed.
		return gestureScanner.onTouchEvent(e);
	}
	
	@Override	
	public boolean onDown(MotionEvent e) {
		
		return false;
	}



	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A fling usually means the user is panning, so the panel is dismissed.
		removeTipPanel();
		return false;
	}



	@Override
	public void onLongPress(MotionEvent e) {
		int x = (int) e.getX();
		int y = (int) e.getY();

		// The pixel position inside the map view is turned into a geographic point by the map's
		// current projection.
		mSelectPoint = mMapView.getProjection().fromPixels(x,y);

		showTap(mSelectPoint);
		
		// In route mode no address lookup is made; the panel text only prompts the user to tap.
		// The map is shifted once the popup just added has been laid out.
		if ( isForRoute ){
			nearbystr="";
			setMAddress("点击选择");
			mMapView.post(mMoveMapView);
		}else{
			getAddressFromServer(mSelectPoint, mGeocoderHandler);
		}
		
	}



	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}



	@Override
	public void onShowPress(MotionEvent e) {
		
		
	}



	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		removeTipPanel();
		return false;
	}
	
	// 平移地图，使弹出面板完整显示在地图范围内
	public void moveMapView(){
		// The panel bounds are widened by 40 px on each side and 45 px above, so the panel ends up
		// with that margin from the map edges. The bottom gets no margin.
		int selectright = mTipPanel.getView().getRight()+40;
		int selectleft = mTipPanel.getView().getLeft()-40;
		int selecttop = mTipPanel.getView().getTop()-45;
		int selectbottom = mTipPanel.getView().getBottom();
		
		int movetopx = 0;
		int movetopy = 0;
		
		int mapright = mMapView.getRight();
		int mapbottom = mMapView.getBottom();
		
		// When the panel overflows both sides, the right-edge check runs last and wins. The same
		// holds for bottom over top.
		if ( selectleft < 0 ){
			movetopx = -selectleft;
		}
		if ( selectright > mapright ){
			movetopx = mapright-selectright;
		}
		if ( selecttop < 0 ){
			movetopy = -selecttop;
		}
		if ( selectbottom > mapbottom ){
			movetopy = mapbottom -selectbottom;
		}
		
		long lat;
		long lon;
		
		// A map that has not been laid out has zero size, which would divide by zero in the
		// conversion below.
		if ( mapbottom==0||mapright==0) return;
		if ( mMapView== null) return;
		GeoPoint center = mMapView.getMapCenter();
		
		if(center==null) return;
		
		// Pixel shift is converted to microdegrees through span per pixel, scaled by 1000 to keep
		// precision. For example, a span of 100000, mapbottom 800 and movetopy 40 give
		// 100000*1000/800*40/1000 = 5000. Raising the centre latitude moves the content, and the
		// panel, down.
		lat=mMapView.getMapCenter().getLatitudeE6()+(long)mMapView.getLatitudeSpan()*1000 /mapbottom
		 * movetopy/1000;

		// The sign is reversed here because a positive movetopx means the panel must move right,
		// which needs the centre to move west.
		lon=mMapView.getMapCenter().getLongitudeE6() - (long)mMapView.getLongitudeSpan()*1000 /
		 mapright * movetopx/1000;
		Log.e("lat,lon", lat+":"+lon);
		
		if (mMapView!= null)
		mMapView.getController().setCenter(
				new GeoPoint((int) lat, (int) lon));
	}

}
