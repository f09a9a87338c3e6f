/*
 * Shows an ordered list of POIEntity stops as markers joined by a line on a MapView, with the same
 * tap panel as the POI overlay. initOverlay converts every entity into an OverlayItem in
 * mOverlayItems, and populate() hands these to the ItemizedOverlay base through size() and
 * createItem(). draw paints the markers, then joins item 0 to 1 to 2 and so on in list order.
 * onTap runs from a marker tap or from moveToNext/moveToLast. It always centers the map on the
 * item and pins the panel there, reading names and coordinates from mPoiList at the same position.
 */
package com.autonavi.overlay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.mapabc.mapapi.Projection;

import java.util.ArrayList;

public class RouteLineOverlay extends ItemizedOverlay<OverlayItem> implements
		GestureDetector.OnGestureListener {

	private int mIndex;

	private TextView mTipText = null;
	private Context mContext;
	private GestureDetector gestureScanner;

	private ArrayList<OverlayItem> mOverlayItems = new ArrayList<OverlayItem>();

	private PopupPanel mTipPanel;
	private MapView mMapView;
	private ArrayList<POIEntity> mPoiList;
	 /**
	  * One Drawable shared by every item; its bounds are reset on each use.
	  */
	 private Drawable mDefaultMarker;

	public RouteLineOverlay(Context context, MapView mapview,
			PopupPanel tipPanel, ArrayList<POIEntity> poiList,
			Drawable defaultMarker) {
		super(defaultMarker);
		mDefaultMarker = defaultMarker;
		mContext = context;
		mMapView = mapview;
		mTipPanel = tipPanel;
		gestureScanner = new GestureDetector(this);
		mPoiList = poiList;

		initOverlay();
		populate();
	}

	public void setPoiList(ArrayList<POIEntity> poiList) {
		// Clearing first stops initOverlay from appending the new stops after the old ones and
		// drawing a line between the two routes.
		clearAll();

		mPoiList = poiList;
		
		initOverlay();
	}


	/*
	 * 如果更新poiList，则需要先把原来的poi marker清除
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
	 * 
	 * marker样式，序号与poilist中的序号一
	 */
	public void initOverlay() {
		// There is no cap here: every stop gets a marker and joins the line.
		if (mPoiList == null)
			return;
		int size = mPoiList.size();
		for (int i = 0; i < size; i++) {
			POIEntity point = mPoiList.get(i);
			// Degrees become integer millionths, truncated: Y 39.9087 gives 39908700, which is
			// used as the GeoPoint latitude.
			int x = (int) (point.X * 1E6);
			int y = (int) (point.Y * 1E6);
			GeoPoint gp1 = new GeoPoint(y, x);
			OverlayItem overlayitem = new OverlayItem(gp1, point.name, point.name);
			int markerWidth = mDefaultMarker.getIntrinsicWidth();
			int markerHeight = mDefaultMarker.getIntrinsicHeight();
			// The same bounds are set on every pass because the Drawable is shared; boundCenter
			// wraps it so the point sits at the icon's center.
			mDefaultMarker.setBounds(0, 0, markerWidth, markerHeight);
			overlayitem.setMarker(ItemizedOverlay.boundCenter(mDefaultMarker));
			mOverlayItems.add(overlayitem);
		}
		// Rebuilds the base's item cache so draw and getItem see the new stops.
		populate();
	}

	/*
	 * 跳转到下一个POI
	 */
	public boolean moveToNext() {
		// Steps the same way as the POI overlay, but here onTap centers every time without a flag.
		if (mIndex < size() - 1) {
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
		// The shared panel view is detached first, so addView below does not add a child that
		// already has a parent.
		mMapView.removeView(v);

		// Index must be below size(), and mPoiList must still have an entry there for the name
		// lookup below.
		OverlayItem overlayitem = getItem(index);// by index
		GeoPoint gp1 = overlayitem.getPoint();
		MapView.LayoutParams geoLP = new MapView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, gp1,
				81);

		ImageView search_iv = (ImageView) v.findViewById(R.id.details_search);

		TextView poitext = (TextView) v.findViewById(R.id.poitext);
		poitext.setText(mPoiList.get(index).name);

		ImageView route = (ImageView) v.findViewById(R.id.route_vi);
		final int idx = index;
		/*
		 * 点击周边查询按钮
		 */
		search_iv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LBSApp.getApp().refreshMapData(mMapView);
				// Reads the list at click time, using the captured index.
				POIEntity poi = mPoiList.get(idx);
				QueryPoint mCenter = new QueryPoint();
				mCenter.mKeyword = poi.name;
				mCenter.mLng = poi.X;
				mCenter.mLat = poi.Y;
				mCenter.mType = QueryPoint.QueryType.PARAM;
				Intent intent = new Intent(mContext,SearchTabActivity.class);
				Bundle b =  new Bundle();
				b.putInt("currentTab", 0);
				b.putSerializable("point", mCenter);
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

				Intent poiintent = new Intent(mContext, POIDetailActivity.class);
				Bundle poidata = new Bundle();
				poidata.putSerializable("poi", poi);
				poiintent.putExtras(poidata);
				LBSApp.getApp().refreshMapData(mMapView);
				LBSApp.mMapData.changeToMapGeoObj();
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
		((MapViewActivity) mContext).setCenter(gp1);
		mMapView.addView(v, geoLP);

		

		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The base draws the markers first, so the route line is painted over them.
		super.draw(canvas, mapView, shadow);

		// 按顺序连接各点绘制路线
		if (size() > 0) {
			Projection pro = mapView.getProjection();
			OverlayItem startLayItem = getItem(0);
			// toPixels with null makes a new Point for each item, in current screen pixels.
			Point stImg = pro.toPixels(startLayItem.getPoint(), null);
			Point curImg = stImg;
			// With 3 items this draws two segments, 0 to 1 and 1 to 2; a single item draws none.
			for (int i = 1; i < size(); i++) {

				OverlayItem layitem = getItem(i);
				Point curPt = pro.toPixels(layitem.getPoint(), null);
				Paint mP = new Paint();
				// An ARGB color with partial alpha, so the map shows through the 6-pixel line.
				mP.setColor(0x886495ED);
				mP.setStrokeWidth(6.0f);
				mP.setAntiAlias(true);
				canvas.drawLine(curImg.x, curImg.y, curPt.x, curPt.y, mP);
				curImg = curPt;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		// The tap and fling callbacks below close the panel; the detector's result is returned.
		return gestureScanner.onTouchEvent(e);
	}

	public void removeTipPanel() {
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

		removeTipPanel();
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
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

	@Override
	protected OverlayItem createItem(int i) {
		// populate calls this for each position below size().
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
