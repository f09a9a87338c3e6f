/*
 * Shows a list of POIEntity search results as markers on a MapView, with one shared popup panel
 * for the tapped marker. initOverlay turns each entity into an OverlayItem in mOverlayItems, and
 * populate() lets the ItemizedOverlay base read the items back through size() and createItem().
 * onTap is called by the base on a marker tap, or by moveToNext/moveToLast. It fills the panel
 * from the mPoiList entry at the same position, wires the panel's three buttons to the search,
 * detail or route screens, and pins the panel to the item's point. Item positions must keep
 * matching mPoiList positions, so the list is only changed through setPoiList, clearAll or
 * changeControlMode, and each of these repopulates.
 */
package com.autonavi.overlay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.autonavi.localsearch.BusStationActivity;
import com.autonavi.localsearch.POIDetailActivity;
import com.autonavi.localsearch.R;
import com.autonavi.localsearch.SearchTabActivity;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.localsearch.model.QueryPoint;
import com.autonavi.search.net.POIEntity;
import com.mapabc.mapapi.GeoPoint;
import com.mapabc.mapapi.ItemizedOverlay;
import com.mapabc.mapapi.MapView;
import com.mapabc.mapapi.OverlayItem;

import java.util.ArrayList;

public class POIOverlay extends ItemizedOverlay<OverlayItem> implements GestureDetector.OnGestureListener{
	/**
	 * Position of the item whose panel was shown last; moveToNext and moveToLast step from it.
	 */
	private int mIndex;
	
	private TextView mTipText = null;
	private Context mContext;
	private GestureDetector gestureScanner;
	private ArrayList<OverlayItem> mOverlayItems = new ArrayList<OverlayItem>();
	private PopupPanel mTipPanel;
	private MapView mMapView;
	private ArrayList<POIEntity> mPoiList;
	/**
	 * Set for one-result lists and by the move methods; onTap then centers the map, which needs
	 * mContext to be a MapViewActivity.
	 */
	private boolean mNeedCenter =  false;//是否需要跳转地图中心
	
	/**
	 * Each POI's icon is picked by its own getPOIIndex(), not by its list position; the 11 entries
	 * also cap how many POIs initOverlay shows.
	 */
	final int[] mark = {R.drawable.icon_marka, R.drawable.icon_markb, R.drawable.icon_markc, R.drawable.icon_markd,
			R.drawable.icon_marke, R.drawable.icon_markf, R.drawable.icon_markg, R.drawable.icon_markh,
			R.drawable.icon_marki, R.drawable.icon_markj, R.drawable.default_point};
	
	public POIOverlay(Context context,MapView mapview,PopupPanel tipPanel,ArrayList<POIEntity> poiList,Drawable defaultMarker) {
		super(defaultMarker);
		mContext = context;
		mMapView = mapview;
		mTipPanel = tipPanel;
		gestureScanner = new GestureDetector(this);
		mPoiList = poiList;
		
		// initOverlay calls populate only when there is a list; this extra call also covers a null
		// list, so the base sees zero items.
		initOverlay();
		populate();
	}

	/**
	 * Leaves context, map view, panel and list unset, so onTap cannot run on an overlay built this
	 * way.
	 */
	public POIOverlay(Drawable marker) {
		super(marker);
	}
	
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, shadow);
	}

	/*
	 * 如果更新poiList，则需要先把原来的poi marker清除
	 */
	public void setPoiList(ArrayList<POIEntity> poiList){
		// Clearing first keeps initOverlay from appending the new markers after the old ones.
		clearAll();
		mPoiList = poiList;
		// Only a single result is centered on tap: one POI gives mNeedCenter true, and three give
		// false.
		if(mPoiList.size() == 1){
			mNeedCenter =  true;
		}else{
			mNeedCenter =  false;
		}
		initOverlay();
	}
	
	/*
	 * 清除所有marker
	 */
	public void clearAll() {
		if (mOverlayItems != null) {
			mOverlayItems.clear();
		}
		// The list passed in before may still be the caller's own, so it is let go rather than
		// emptied.
		mPoiList = null;
		
		populate();
	}
	/*
	 * 如果切换控制权，需要清楚poi点
	 */
	public void changeControlMode() {
		if (mOverlayItems != null) {
			mOverlayItems.clear();
		}
		// Unlike clearAll, this empties the list object itself, so a caller still holding it also
		// sees it empty.
		if(mPoiList != null){
			mPoiList.clear();
		}
		
		populate();
	}

	/*
	 *
	 * marker样式，序号与poilist中的序号一 
	 *
	 */
	public void initOverlay() {
		// With no list, nothing is added and populate is not called here.
		if(mPoiList == null)
			return;
		int size = mPoiList.size();
		// A list longer than mark, for example 15 POIs, shows only its first 11.
		if(size > mark.length){
			size = mark.length;
		}
		for (int i = 0; i < size; i++) {
			POIEntity point = mPoiList.get(i);
			// Degrees become integer millionths, truncated by the cast: X 116.3974 gives
			// 116397400. Y goes first into GeoPoint as the latitude, matching mLat = poi.Y below.
			int x = (int) (point.X * 1E6);
			int y = (int) (point.Y * 1E6);
			GeoPoint gp1 = new GeoPoint(y, x);
			OverlayItem overlayitem = new OverlayItem(gp1, point.name, point.name);
			// Each item gets its own Drawable. Its bounds start at 0,0 with the intrinsic size,
			// and boundCenter then centers the icon on the point.
			Drawable marker = mContext.getResources().getDrawable(mark[point.getPOIIndex()]);
			int markerWidth = marker.getIntrinsicWidth();
			int markerHeight = marker.getIntrinsicHeight();
			marker.setBounds(0, 0, markerWidth, markerHeight);
			overlayitem.setMarker(ItemizedOverlay.boundCenter(marker));
			mOverlayItems.add(overlayitem);
		}
		// Needed after changing mOverlayItems, so getItem and hit testing see the new items.
		populate();
	}

	/*
	 * 跳转到下一个POI
	 */
	public boolean moveToNext() {
		// With 3 items and mIndex 2 there is no next item. With no items, size()-1 is -1, so this
		// also returns false.
		if (mIndex < size() - 1) {
			// The flag stays true afterwards, so later taps also recenter until setPoiList resets
			// it.
			mNeedCenter =  true;
			onTap(mIndex + 1);
			return true;
		} else {
			return false;
		}
	}

	/*
	 * 跳转到上一个POI
	 */
	public boolean moveToLast() {
		if (mIndex > 0) {
			mNeedCenter =  true;
			onTap(mIndex - 1);
			return true;
		} else {
			return false;
		}
	}

	/*
	 * 点击marker，显示tippanel
	 */
	@Override
	public boolean onTap(final int index) {
		mIndex = index;
		
		/*
		 * 显示气泡面板
		 */
		View v = mTipPanel.getView();
		// The single panel view is shared across taps. Removing it first lets addView below attach
		// it again without it already having a parent, and does nothing when it is not shown.
		mMapView.removeView(v);

		// getItem reads the populated copy, so index must be below size().
		OverlayItem overlayitem = getItem(index);// by index
		GeoPoint gp1 = overlayitem.getPoint();
		MapView.LayoutParams geoLP = new MapView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, gp1,
				0, -30, 81);

		// setOnClickListener replaces the listeners set on the previous tap, so each button acts
		// on the latest index.
		ImageView search_iv = (ImageView) v.findViewById(R.id.details_search);

		TextView poitext = (TextView) v.findViewById(R.id.poitext);
		// mPoiList must still line up with the overlay items. After clearAll there is no list, so
		// tapping any stale index throws.
		poitext.setText(mPoiList.get(index).name);

		ImageView route = (ImageView) v.findViewById(R.id.route_vi);
		
		// The listeners read mPoiList when clicked, not now, so they use whatever list the field
		// holds at that time.
		final int idx = index;
		/*
		 * 点击周边查询按钮
		 */
		search_iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LBSApp.getApp().refreshMapData(mMapView);
				POIEntity poi = mPoiList.get(idx);
				QueryPoint mCenter = new QueryPoint();
				mCenter.mKeyword = poi.name;
				mCenter.mLat = poi.Y;
				mCenter.mLng = poi.X;
				mCenter.mType = QueryPoint.QueryType.PARAM;
				
				Intent intent = new Intent(mContext,SearchTabActivity.class);
				Bundle b =  new Bundle();
				b.putInt("currentTab", 0);
				b.putSerializable("point", mCenter);
				b.putInt("target", 0);
				b.putInt("localsearch", 1);
				intent.putExtras(b);
				LBSApp.getApp().refreshMapData(mMapView);
				LBSApp.mMapData.changeToMapGeoObj();
				mContext.startActivity(intent);
			}
		});
		
		/*
		 * 点击跳转poi详情界面
		 */
		poitext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				POIEntity poi = mPoiList.get(idx);
				Intent poiintent;
				Bundle poidata = new Bundle();
				// Entries whose source type is not poi open the bus station screen instead, and
				// that path skips the map data refresh.
				if (poi.getSrcType().equalsIgnoreCase("poi")) {
					poiintent = new Intent(mContext, POIDetailActivity.class);
					poidata.putSerializable("poi", poi);
					poidata.putString("from", "MapActivity");
					poidata.putInt("localsearch", 1);
					poiintent.putExtras(poidata);
					LBSApp.getApp().refreshMapData(mMapView);
					LBSApp.mMapData.changeToMapGeoObj();
				} else {
					poiintent = new Intent(mContext, BusStationActivity.class);
					poiintent.putExtra("buslinename", poi.getName());
					poiintent.putExtra("bustotal", poi.getLine());
					poiintent.putExtra("ids", poi.ids);
					poiintent.putExtra("stationpoi", poi);

				}
				mContext.startActivity(poiintent);
			}
		});
		/*
		 * 点击跳转到到/从按钮，跳转到query界面
		 */
		route.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LBSApp.getApp().refreshMapData(mMapView);
				POIEntity poi = mPoiList.get(idx);
				Bundle bundle = new Bundle();
				QueryPoint mPoint = new QueryPoint();
				mPoint.mKeyword = poi.name;
				mPoint.mLat = poi.Y;
				mPoint.mLng = poi.X;
				mPoint.mType = QueryPoint.QueryType.PARAM;
				
				Intent intent = new Intent(mContext,SearchTabActivity.class);
				bundle.putSerializable("routepoint", mPoint);
				bundle.putInt("currentTab", 1);
				intent.putExtras(bundle);
				LBSApp.getApp().refreshMapData(mMapView);
				LBSApp.mMapData.changeToMapGeoObj();
				mContext.startActivity(intent);
			}
		});

		mMapView.addView(v, geoLP);
		// Centering casts mContext, so it runs only when mNeedCenter is set.
		if(mNeedCenter){
			((MapViewActivity)mContext).setCenter(gp1);
		}
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e,MapView mapView){
		// Touches go to the GestureDetector, whose callbacks below close the panel; its result is
		// returned as this overlay's.
		return gestureScanner.onTouchEvent(e);
	}
	
	public void removeTipPanel(){
		View v = mTipPanel.getView();
		mMapView.removeView(v);
	}

	@Override
	public boolean onDown(MotionEvent e) {

		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// A fling or a single tap anywhere on the map closes the panel; the other gestures do
		// nothing.
		removeTipPanel();
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, 
			float distanceX, float distanceY) {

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

	@Override
	protected OverlayItem createItem(int i) {
		// populate calls this for each position from 0 to size()-1.
		if (mOverlayItems != null) {
			return mOverlayItems.get(i);
		} else {
			return null;
		}
	}

	@Override
	public int size() {
		if (mOverlayItems != null) {
			return mOverlayItems.size();
		} else {
			return 0;
		}
	}
}
