/*
 * Turns a list of ItemDetail entries into map markers and shows a popup tip for the selected one,
 * whose text opens ItemDetailActivity. setItemList, clearAll and changeControlMode rebuild
 * mOverlayItems and then call populate so the base overlay rereads size and createItem. mIndex
 * tracks the shown item so moveToNext and moveToLast can step through the markers, and mNeedCenter
 * decides whether onTap recenters the map. Single taps and flings seen by the gesture detector
 * remove the tip.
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
import android.widget.TextView;

import com.autonavi.localsearch.ItemDetailActivity;
import com.autonavi.localsearch.R;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.localsearch.model.ItemDetail;
import com.mapabc.mapapi.GeoPoint;
import com.mapabc.mapapi.ItemizedOverlay;
import com.mapabc.mapapi.MapView;
import com.mapabc.mapapi.OverlayItem;

import java.util.ArrayList;

public class ItemOverlay extends ItemizedOverlay<OverlayItem> implements
        GestureDetector.OnGestureListener {
    
    private int mIndex;
    private TextView mTipText = null;

    /**
     * Built in the same order as mItemList, so one index picks matching entries in both lists.
     */
    private ArrayList<OverlayItem> mOverlayItems = new ArrayList<OverlayItem>();
    private ArrayList<ItemDetail> mItemList;


    private MapView mMapView;
    private GestureDetector gestureScanner;
    private Context mContext;
    /**
     * Set by setItemList for a single item and by the move methods; stays true until setItemList
     * resets it.
     */
    private boolean mNeedCenter = false;
    private ItemPopupPanel mTipPanel;



    /**
     * Only the length is used, which caps the markers at 11; every marker draws default_point.
     */
    final int[] mark = { R.drawable.icon_marka, R.drawable.icon_markb,
            R.drawable.icon_markc, R.drawable.icon_markd, R.drawable.icon_marke,
            R.drawable.icon_markf, R.drawable.icon_markg, R.drawable.icon_markh,
            R.drawable.icon_marki, R.drawable.icon_markj,R.drawable.default_point };

    /**
     * Builds markers from the list right away; the context must be a MapViewActivity whenever the
     * map is to be recentered.
     */
    public ItemOverlay(Context context, MapView mapview,
            ItemPopupPanel tipPanel, ArrayList<ItemDetail> itemList,
            Drawable defaultMarker) {
        super(defaultMarker);
        mContext = context;
        mMapView = mapview;
        mTipPanel = tipPanel;
        gestureScanner = new GestureDetector(this);
        mItemList = itemList;
        initOverlay();
        populate();
    }

    /**
     * Leaves the map, context and tip panel unset, so onTap and the tip methods need the other
     * constructor.
     */
    public ItemOverlay(Drawable arg0) {
        
        super(arg0);
    }
    
    public void draw(android.graphics.Canvas canvas,
            com.mapabc.mapapi.MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);
    }

    public void setItemList(ArrayList<ItemDetail> itemlist) {
        clearAll();
        mItemList = itemlist;
        // itemlist must not be null. A lone result is centered when tapped; with several, taps
        // leave the view where it is.
        if (mItemList.size() == 1) {
            mNeedCenter = true;
        } else {
            mNeedCenter = false;
        }
        initOverlay();
    }

    public void clearAll() {
        if (mTipPanel != null) {
            removeTipPanel();
        }
        if (mOverlayItems != null) {
            mOverlayItems.clear();
        }
        // The list set before may still be held by the caller, so it is let go rather than emptied.
        mItemList = null;
        // populate with an empty list drops every marker from the map.
        populate();
    }

    /**
     * Clears the markers and empties the list set before, without removing the tip.
     */
    public void changeControlMode() {
        if (mOverlayItems != null) {
            mOverlayItems.clear();
        }
        if (mItemList != null) {
            mItemList.clear();
        }
        populate();
    }

    public void initOverlay() {
        if (mItemList != null) {
            int len = mItemList.size();
            // Entries past the 11th get no marker and cannot be tapped.
            if( len > mark.length )
            {
                len = mark.length;
            }
            for (int i = 0; i < len ; i++) {
                ItemDetail detail = mItemList.get(i);
                // Degrees to microdegrees, e.g. 116.397 becomes 116397000; the cast truncates.
                int x = (int) (detail.X * 1E6);
                int y = (int) (detail.Y * 1E6);
                // Y is passed as the first coordinate and X as the second.
                GeoPoint p = new GeoPoint(y, x);
                OverlayItem item = new OverlayItem(p, detail.mTitle,
                        detail.mTitle);
                Drawable d = mContext.getResources().getDrawable(
                        R.drawable.default_point);
                int w = d.getIntrinsicWidth();
                int h = d.getIntrinsicHeight();
                d.setBounds(0, 0, w, h);
                // boundCenter puts the image's center on the point rather than its bottom edge.
                item.setMarker(boundCenter(d));
                mOverlayItems.add(item);
            }

            populate();
        }
    }

    public boolean moveToNext() {
        // Example: with 3 markers and mIndex 2, nothing moves and false is returned.
        if(mIndex < size() - 1)
        {
            mNeedCenter = true;
            onTap(mIndex + 1);
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public boolean moveToLast() {
        if(mIndex > 0)
        {
            mNeedCenter = true;
            onTap(mIndex - 1);
            return true;
        }
        else
        {
            return false;
        }
    }	

    @Override
    public boolean onTap(final int i) {
        // Remembers the selection for moveToNext and moveToLast.
        mIndex = i;
        View tip = mTipPanel.getView();
        // The tip is removed first because a view that already has a parent cannot be added again.
        mMapView.removeView(tip);
        OverlayItem item = getItem(i);
        GeoPoint p = item.getPoint();
        // 81 = bottom-center alignment
        MapView.LayoutParams geoLP = new MapView.LayoutParams(
                MapView.LayoutParams.WRAP_CONTENT,
                MapView.LayoutParams.WRAP_CONTENT, p, 0, 0,
                81);
        TextView itemText = (TextView) tip.findViewById(R.id.itemtext);
        
        // Index i must still be valid in mItemList, which holds while that list matches
        // mOverlayItems.
        itemText.setText(mItemList.get(i).mTitle);
        final int idx = i;
        itemText.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

                ItemDetail item = mItemList.get(idx);
                Intent intent = new Intent(mContext, ItemDetailActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("item", item);
                b.putString("from", "MapActivity");
                intent.putExtras(b);
                LBSApp.getApp().refreshMapData(mMapView);
                mContext.startActivity(intent);
            }
            
        });
        mMapView.addView(tip, geoLP);
        // This branch casts the context, so centering needs a MapViewActivity.
        if(mNeedCenter == true)
        {
            ((MapViewActivity)mContext).setCenter(p);
        }
        return false;
    }

    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        // Feeds touches to the detector so single taps and flings can hide the tip.
        return gestureScanner.onTouchEvent(e);
    }

    public void removeTipPanel() {
        View tip = mTipPanel.getView();
        mMapView.removeView(tip);
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        // A fling or single tap anywhere hides the tip; onTap may add it back for a marker.
        removeTipPanel();
        return false;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        removeTipPanel();
        return false;
    }

    @Override
    protected OverlayItem createItem(int i) {
        OverlayItem overlayItem = null;
        if (mOverlayItems != null) {
            overlayItem = mOverlayItems.get(i);
        }
        return overlayItem;
    }

    @Override
    public int size() {
        return mOverlayItems != null ? mOverlayItems.size() : 0;
    }

}
