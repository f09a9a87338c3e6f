/*
 * Inflates the popup view that overlays add to the map and can remove again. Layout params come
 * from the map's parent, but the view is not attached there.
 */
package com.autonavi.overlay;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.autonavi.localsearch.R;
import com.mapabc.mapapi.MapView;

public class ItemPopupPanel 
{
  private MapView mMapView;
  private View popup;
  private boolean isVisible = false;

  public ItemPopupPanel(Activity paramActivity, MapView paramMapView)
  {
    this.mMapView = paramMapView;
    ViewGroup localViewGroup = (ViewGroup)this.mMapView.getParent();
    this.popup = paramActivity.getLayoutInflater().inflate(R.layout.popup_item, localViewGroup, false);
    // An empty listener still makes the popup clickable, so taps on it are consumed instead of
    // reaching the map below.
    this.popup.setOnClickListener( new View.OnClickListener()
    {
      public void onClick(View v) {
      }
    });  
  }
  
  /**
   * Same as the first constructor, but with a layout chosen by the caller.
   */
  public ItemPopupPanel(Activity paramActivity, MapView paramMapView, int layout)
  {
      this.mMapView = paramMapView;
      ViewGroup localViewGroup = (ViewGroup)this.mMapView.getParent();
      this.popup = paramActivity.getLayoutInflater().inflate(layout, localViewGroup, false);
      this.popup.setOnClickListener( new View.OnClickListener()
      {
        public void onClick(View v) 
        {
        }
      });  
   }

  public View getView()
  {
    return this.popup;
  }
  public void hide()
  {
    // Acts only while isVisible is true, then detaches the popup from whatever parent holds it.
    if (this.isVisible)
    {
      this.isVisible = false;
      ViewGroup localViewGroup = (ViewGroup)this.popup.getParent();
      View localView = this.popup;
      localViewGroup.removeView(localView);
    }
  }

}
