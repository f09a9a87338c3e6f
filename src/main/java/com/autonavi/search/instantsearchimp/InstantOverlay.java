/*
 * Draws instant-search POI markers over the map at zoom 14 and above, reading tiles that the
 * shared InstantManager has cached for the current keyword, and shows a popup for a tapped marker.
 * Two timers drive it: one forces a map redraw every second, and the other samples the map center
 * every 500 ms. When the center has not moved between two samples, that timer queues search tasks
 * and sends the waiting-task count to a handler that shows or hides the progress bar. isValidate
 * and mKeyword gate drawing, tapping and polling alike.
 */
package com.autonavi.search.instantsearchimp;

import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.autonavi.localsearch.R;
import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.overlay.PopupPanel;
import com.mapabc.mapapi.GeoPoint;
import com.mapabc.mapapi.MapView;
import com.mapabc.mapapi.Overlay;
import com.mapabc.mapapi.Projection;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class InstantOverlay extends Overlay implements GestureDetector.OnGestureListener {
	private MapView mMapView = null;
	public MapViewActivity mContext = null;
	private GestureDetector gestureScanner;
	private int mFlingCount = 0;
	/**
	 * Counts draw calls so that only every second call paints.
	 */
	private int mRenderCount = 0;
	private InstantManager mManager = InstantManager.getInstance();
	public String mKeyword;
	/**
	 * Turning this off also clears mKeyword, so polling stays idle until setKeyword is called
	 * again.
	 */
	public boolean isValidate;

	public InstantOverlay(MapViewActivity c, MapView mapView, PopupPanel panel, Drawable drawable) {
		mContext = c;
		mMapView = mapView;
		// The detector reports gestures back to this overlay's listener methods; onTouchEvent
		// feeds it every event.
		gestureScanner = new GestureDetector(this);
		mFlingTimer = new Timer();
		// Forces a redraw once a second, starting after 50 ms, so tiles cached since the last draw
		// show up without any gesture.
		mFlingTimer.schedule(flingTask, 50, 1000);
		mMapCenterTimer = new Timer();
		// Center sampling starts after one second and then repeats every 500 ms.
		mMapCenterTimer.schedule(mapCenterTask, 1000, 500);
		mTipPanel = panel;
	}

	private Timer mFlingTimer, mMapCenterTimer;

	/**
	 * Stops the repaint and center-poll timers; the overlay is done with once its activity goes.
	 */
	public void cancelTimers() {
		mFlingTimer.cancel();
		mMapCenterTimer.cancel();
	}

	public void setState(boolean state) {
		isValidate = state;
		if (!isValidate) {
			mKeyword = null;
		}
	}

	public void setKeyword(String keyword) {
		mKeyword = keyword;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return gestureScanner.onTouchEvent(event);
	}

	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		// The zoom gate uses the activity's level, but tile lookup below uses the map view's
		// level.
		int ll = mContext.getZoomLevel();
		if (!isValidate || ll < 14)
			return false;
		mRenderCount++;
		// Calls 1 and 3 return here, while calls 2 and 4 paint.
		if (mRenderCount % 2 != 0) {
			// 减少绘制的调用次数
			return false;
		}
		BitmapFactory.decodeResource(mContext.getResources(), R.drawable.instantpoi);
		int level = mapView.getZoomLevel();
		// Holds one bit per zoom level. At level 15 it is 32768, and a POI is drawn only if its
		// mExtendLevel has that bit set.
		int baseBits = 1 << level;
		// Each screen geo string, together with the keyword and level, keys one cached tile.
		String[] geos = mManager.getScreenGeo(mContext, mMapView);
		Vector<InstantPoi> tileEntity = null;
		// The marker is a translucent red fill of radius 6 inside a 2-pixel near-white ring of
		// radius 7.
		Paint paint = new Paint();
		paint.setARGB(100, 255
		// r
				, 0
				,
				// g
				51);// b
		paint.setStyle(Paint.Style.FILL);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);//
		Paint paint_a = new Paint();
		paint_a.setARGB(255, 240
		// r
				, 240
				,
				// g
				240);// b
		paint_a.setStrokeWidth((float) 2.);
		paint_a.setStyle(Paint.Style.STROKE);
		paint_a.setFlags(Paint.ANTI_ALIAS_FLAG);//
		new Paint();
		for (int i = 0; i < geos.length; i++) {
			TileIndex titleIndex = new TileIndex(geos[i], mKeyword, level);
			PoiTileEntity tile = mManager.queryTileEntity(titleIndex);
			if (tile != null) {
				tileEntity = tile.mEntity;
			}

			// Tiles not yet fetched or with nothing to show are skipped.
			if (tile == null || tileEntity == null || tile.mSize <= 0) {
				continue;
			}

			int size = tile.mTotal;
			int sizeX = tile.mSize;
			int len = tileEntity.size();
			// A count mismatch is only logged, and drawing carries on.
			if (size != len) {

				Log.e("draw error", "count error");
			}

			// Only the first mSize entries of mIndex are shown; each one is a position in mEntity.
			for (int j = 0; j < tile.mSize; j++) {
				if (tile.mIndex[j] > len) {
					Log.e("index error", "index error");
				}
				InstantPoi poi = tileEntity.get(tile.mIndex[j]);

				GeoPoint poiPoint = poi.getGeoPoint();
				Point poiPixel = mapView.getProjection().toPixels(poiPoint, null);
				if ((poi.mExtendLevel & baseBits) <= 0) {
					continue;
				} else {

					canvas.drawCircle(poiPixel.x, poiPixel.y, 6, paint);
					canvas.drawCircle(poiPixel.x, poiPixel.y, 7, paint_a);
				}
			}
		}
		return false;
	}

	/**
	 * Delegates to the manager only while active with a non-empty keyword.
	 */
	public void checkForZoomIn() {
		if (!isValidate || TextUtils.isEmpty(mKeyword))
			return;
		mManager.checkForZoomIn(mContext, mMapView, mKeyword);
	}

	@Override
	public boolean onDown(MotionEvent e) {

		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (isValidate && !TextUtils.isEmpty(mKeyword)) {
			mFlingCount++;
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Runs on the Timer thread. The first tick stores the center, and each later tick compares it
	 * with the new center and then stores the new one. So while the map stays still, addTasks is
	 * called on every tick, 500 ms apart.
	 */
	private TimerTask mapCenterTask = new TimerTask() {

		@Override
		public void run() {
			int level = mContext.getZoomLevel();
			if (level <= 13)
				return;
			if (!isValidate || TextUtils.isEmpty(mKeyword))
				return;

			try {
				if (mMapViewCenter == null) {
					mMapViewCenter = mMapView.getMapCenter();
				} else {
					GeoPoint geo = mMapView.getMapCenter();
					if (geo != null) {
						isSameCenter = mMapViewCenter.equals(geo);
						mMapViewCenter = null;
						// search only once the map has stopped moving
						if (isSameCenter) {
							mManager.addTasks(mContext, mMapView, mKeyword);
						}

						mMapViewCenter = geo;
					}
				}

				// Both branches send the count, and a count of 0 hides the progress bar.
				int waitingTaskSize = mManager.getWaitingTaskSize();
				Message msg = progressHandler.obtainMessage();
				if (waitingTaskSize > 0) {
					msg.what = waitingTaskSize;
					msg.sendToTarget();
				} else {
					msg.what = 0;
					msg.sendToTarget();
				}
			} catch (Exception e) {
			}

		}
	};
	private TimerTask flingTask = new TimerTask() {

		@Override
		public void run() {
			mMapView.postInvalidate();
		}
	};
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the overlay, so
	 * progress updates run on that thread.
	 */
	Handler progressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				mContext.hideInstantProgressBar();
			} else {
				mContext.showInstantProgressBar(msg.what);
			}
		};
	};
	private GeoPoint mMapViewCenter;
	private boolean isSameCenter;
	private int[] mColor = new int[] { 1727179264, 1787170810, 1786842226, 1786080485, 1785131775, 1781094746,
			1780567245, 1779845263, 1770489498 };
	private PopupPanel mTipPanel;

	/**
	 * Closes any open popup, then finds the POI nearest the tap within the tapped tile at the
	 * current level. The popup is shown again only if that POI lies within 30 screen pixels of the
	 * tap.
	 */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		if (!isValidate || mapView.getZoomLevel() < 14) {
			return false;
		}
		View view = mTipPanel.getView();
		mMapView.removeView(view);
		int level = mapView.getZoomLevel();
		int complete = mManager.getLevel(level);
		// Tile spans are the manager's base spans scaled by its multiplier for this level, so the
		// tap maps to the same tile key that draw uses.
		int tileWidth = complete * InstantManager.BaseLatSpan;
		int tileHeigth = complete * InstantManager.BaseLngSpan;
		String geo = mManager.calcGeoObjByGeoPoint(p, tileWidth, tileHeigth);
		TileIndex index = new TileIndex(geo, mKeyword, level);
		PoiTileEntity poiTileEntity = mManager.queryTileEntity(index);
		InstantPoi validatePoi = null;
		// Starts as a large value so the first candidate always wins; distances are compared as
		// squared degree differences.
		double distance = 900000000.0;
		if (poiTileEntity != null && poiTileEntity.mSize > 0) {
			Vector<InstantPoi> tileEntity = poiTileEntity.mEntity;
			for (int i = 0; i < poiTileEntity.mSize; i++) {
				InstantPoi tpoi = tileEntity.get(poiTileEntity.mIndex[i]);
				double x = tpoi.mIntLng - p.getLongitudeE6();
				double y = tpoi.mIntLat - p.getLatitudeE6();
				// Converts microdegrees to degrees. For example, a 2000-microdegree gap becomes
				// 0.002, which contributes 0.000004 once squared.
				x /= 1000000;
				y /= 1000000;
				double mi = x * x + y * y;
				if (mi >= distance) {
					continue;
				}

				else {
					distance = mi;
					validatePoi = tpoi;
				}
			}
			if (validatePoi != null) {
				Projection projection = mapView.getProjection();
				GeoPoint geoPoint = validatePoi.geoPoint();
				Point point = projection.toPixels(p, null);
				Point point2 = projection.toPixels(geoPoint, null);
				double x = point.x - point2.x;
				double y = point.y - point2.y;
				// The hit radius is 30 pixels. An offset of 18 px across and 24 px down is exactly
				// 30, so it opens no popup.
				if (Math.sqrt(x * x + y * y) < 30) {
					mMapView.removeView(view);
					// Anchored at the POI with bottom-center gravity, so the panel sits above the
					// point.
					MapView.LayoutParams lp = new com.mapabc.mapapi.MapView.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, geoPoint,
							Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
					TextView positionName = (TextView) view.findViewById(R.id.PoiName);
					positionName.setText(validatePoi.mName);
					// The id is copied into a final local so the click listener can pass it to the
					// manager.
					final String id = validatePoi.mId;
					LinearLayout place1 = (LinearLayout) view.findViewById(R.id.LinearLayoutPopup);
					place1.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							InstantManager.getInstance().onClick(mContext, id);
						}

					});

					mMapView.addView(view, lp);
				}
			}

		}
		return false;
	}
}
