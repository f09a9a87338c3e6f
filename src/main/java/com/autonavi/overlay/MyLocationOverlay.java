/*
 * Draws the user's location as a centered marker with a translucent circle sized by mRaduis, and
 * shows a popup when that marker is tapped. Callers supply the data through setMyLocPoint,
 * setRaduis and setMAddress; draw and onTap do nothing of their own until a point is set. The
 * popup shows the address and offers a route action, a search action, and an address lookup whose
 * reply comes back through mHandler to open POIDetailActivity or show a toast.
 */
package com.autonavi.overlay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.autonavi.localsearch.POIDetailActivity;
import com.autonavi.localsearch.R;
import com.autonavi.localsearch.SearchTabActivity;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.model.QueryPoint;
import com.autonavi.search.location.NetworkManager;
import com.autonavi.search.net.POIEntity;
import com.mapabc.mapapi.GeoPoint;
import com.mapabc.mapapi.MapView;
import com.mapabc.mapapi.Overlay;

public class MyLocationOverlay extends Overlay
{
  protected static final String MainViewActivity = null;
  CharSequence mAddress;
  Context mContext;
  GeoPoint mMyLocPoint;
  PopupPanel mTipPanel;
  /**
   * Radius in meters, converted to pixels at draw time; 0 or less gives a zero-radius circle.
   */
  float mRaduis;
  MapView mMapView;
  private static final int[] mRadius = new int[] { 30, 70, 110, 150 };

  /**
   * Expects what 1 with the address String in obj, or 0 when the lookup failed.
   */
  private Handler mHandler = new Handler()
  {
    public void handleMessage(Message paramMessage)
    {
      if (paramMessage.what == 1)
      {
          POIEntity poi = new POIEntity();
          // Microdegrees back to degrees, e.g. 39915000 becomes 39.915.
          poi.Y = mMyLocPoint.getLatitudeE6()/1E6;
          poi.X = mMyLocPoint.getLongitudeE6()/1E6;
          poi.name = "我的位置";
          poi.address = (String)paramMessage.obj;
          
          Intent i = new Intent(mContext, POIDetailActivity.class);
          Bundle for_poi = new Bundle();
          for_poi.putSerializable("poi", poi);
          i.putExtras(for_poi);
          LBSApp.getApp().refreshMapData(mMapView);
          LBSApp.mMapData.changeToMapGeoObj();
          mContext.startActivity(i);
      }
      else if (paramMessage.what == 0){
          // The failure toast differs by whether the network is available.
          if(NetworkManager.getInstance().isNetworkAvailable()){
              Toast.makeText(mContext, "获取地址失败，请重试", Toast.LENGTH_SHORT).show();
          }
          else{
              Toast.makeText(mContext, "获取地址失败，请检查网络", Toast.LENGTH_SHORT).show();
          }
      }
    }
  };

  /**
   * The tip panel's view is reused for every popup, so it is removed before each add.
   */
  public MyLocationOverlay(Context context, MapView paramMapView, PopupPanel tipPanel)
  {
    this.mContext = context;
    this.mMapView = paramMapView;
    this.mTipPanel = tipPanel;
  }

  public void setMAddress(CharSequence mAddress) {
      this.mAddress = mAddress;
  }

  public void setRaduis(float paramFloat)
  {
    this.mRaduis = paramFloat;
  }
  public void setMyLocPoint(GeoPoint paramGeoPoint)
  {
    this.mMyLocPoint = paramGeoPoint;
  }
  public GeoPoint getPoint()
  {
     return this.mMyLocPoint;
  }
  public void moveToMyLocation()
  {
    if (this.mMyLocPoint != null)
    {
      // Does nothing until a location has been set.
      this.mMapView.getController().animateTo(this.mMyLocPoint);
    }
  }
  public boolean draw(Canvas canvas, MapView mapView,
		boolean paramBoolean, long paramLong)
  {
	super.draw(canvas, mapView, paramBoolean, paramLong);
    // With no point set, nothing beyond the base overlay is drawn.
    if (mMyLocPoint == null)
      return false;

    Paint paint = new Paint();
    Point myLoc = new Point();
    mapView.getProjection().toPixels(mMyLocPoint, myLoc);
     
    int raduis = 0;
    if (mRaduis > 0)
    {
        // Example: if 50 m spans 20 pixels, raduis is 20 and the circle below gets radius 40.
        float f = mapView.getProjection().metersToEquatorPixels(this.mRaduis);
        raduis = (int)f;
    }
        
    paint.setStrokeWidth(1.0F);
    paint.setARGB(255, 255, 0, 0);
    paint.setStyle(Paint.Style.STROKE);
    paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    // The bitmap is decoded on each draw; subtracting half its size centers it on the point.
    Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.marker_gpsvalid);

    canvas.drawBitmap(bitmap, myLoc.x-( bitmap.getWidth()/ 2 ),
    myLoc.y-(bitmap.getHeight() / 2 ), paint);
    Paint cpaint = new Paint();
    // Alpha 0x22 keeps the fill faint enough to see the map through it; drawn after the marker, it
    // lies on top.
    cpaint.setColor( 0x226495ED );
    cpaint.setStyle(Paint.Style.FILL);
    canvas.drawCircle(myLoc.x, myLoc.y, (raduis * 2), cpaint);
    return false;
  }
  
  public void clearTipPanel() {
      View view = mTipPanel.getView();
      mMapView.removeView(view);
  }
  
  @Override
  public boolean onTap(GeoPoint p, MapView map) {
      // Any tap on the map first hides an open popup, whether or not it lands on the marker.
      clearTipPanel();
      View view = mTipPanel.getView();
      if (mMyLocPoint == null)
        return false;

      Point tp = new Point();
      Point myloc = new Point();
      mMapView.getProjection().toPixels(p, tp);
      mMapView.getProjection().toPixels(mMyLocPoint, myloc);

      int dx = tp.x - myloc.x;
      int dy = tp.y - myloc.y;

      // Counts as a marker tap within 26 pixels of the location; e.g. dx 10 and dy 20 give about
      // 22.4.
      if (Math.sqrt(dx*dx + dy*dy) < 26) {
          
          // 81 = bottom-center alignment
          MapView.LayoutParams geoLP = new MapView.LayoutParams(
              MapView.LayoutParams.WRAP_CONTENT,
              MapView.LayoutParams.WRAP_CONTENT, mMyLocPoint,
              81);
      ImageView search_iv = (ImageView)view.findViewById(R.id.details_search);
      TextView poitext = (TextView)view.findViewById(R.id.poitext);
          // Shows whatever setMAddress last set, which may be null.
          poitext.setText(mAddress);
      ImageView route = (ImageView)view.findViewById(R.id.route_vi);
      // Route action: opens SearchTabActivity on tab 1 with this location as routepoint.
      route.setOnClickListener(new View.OnClickListener(){

          @Override
          public void onClick(View v) {

              LBSApp.getApp().refreshMapData(mMapView);
              QueryPoint point = new QueryPoint();
              point.mKeyword = "我的位置";
              point.mLat = mMyLocPoint.getLatitudeE6() / 1E6;
              point.mLng = mMyLocPoint.getLongitudeE6() / 1E6;
              point.mType = QueryPoint.QueryType.PARAM;
              Intent intent = new Intent(mContext, SearchTabActivity.class);
              Bundle b = new Bundle();
              b.putSerializable("routepoint", point);
              b.putInt("currentTab", 1);
              b.putBoolean("ignore", true);
              intent.putExtras(b);
              LBSApp.getApp().refreshMapData(mMapView);
              LBSApp.mMapData.changeToMapGeoObj();
              mContext.startActivity(intent);

          }            
      });
      // Search action: opens tab 0 with this location as point and the localsearch flag set.
      search_iv.setOnClickListener(new View.OnClickListener(){
          
          @Override
          public void onClick(View v) {

              LBSApp.getApp().refreshMapData(mMapView);
              QueryPoint point = new QueryPoint();
              point.mKeyword = "我的位置";
              point.mLat = mMyLocPoint.getLatitudeE6() / 1E6;
              point.mLng = mMyLocPoint.getLongitudeE6() / 1E6;
              point.mType = QueryPoint.QueryType.PARAM;
              Intent intent = new Intent(mContext, SearchTabActivity.class);
              Bundle b = new Bundle();
              b.putSerializable("point", point);
              b.putInt("currentTab", 0);
              b.putInt("localsearch", 1);
              intent.putExtras(b);
              LBSApp.getApp().refreshMapData(mMapView);
              LBSApp.mMapData.changeToMapGeoObj();
              mContext.startActivity(intent);

          }            
      });
      poitext.setOnClickListener(new View.OnClickListener(){
          
          @Override
          public void onClick(View v) {

              // Asks the server for this location's address; the reply arrives in mHandler.
              SelectLocationOverlay.getAddressFromServer(mMyLocPoint, mHandler);
          }            
      });
      // Anchored at the location rather than the tap point, and the map pans there.
      mMapView.addView(view, geoLP);
      mMapView.getController().animateTo(mMyLocPoint);
      }
      // Returns false in every case, never marking the tap as handled.
      return false;
  }   
 
}
