/*
 * Inflates one popup layout to use as a map bubble, and keeps the view so the overlays can place
 * it on the MapView.
 */
package com.autonavi.overlay;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.autonavi.localsearch.R;
import com.mapabc.mapapi.MapView;

public class PopupPanel {

	private View popup;
	
	private boolean isVisible = false;
	private MapView mMapView;
	
	public PopupPanel(Activity act,MapView mapview){
		
		mMapView = mapview;
		ViewGroup parent = (ViewGroup) mMapView.getParent();
		// The MapView's parent is passed only for layout params; attachToRoot false leaves the
		// view unattached until an overlay adds it.
		popup = act.getLayoutInflater().inflate(R.layout.popup, parent, false);
		// An empty listener still makes the view clickable, so touches on its background stop at
		// the panel.
		popup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
	}
	public PopupPanel(Activity act,MapView mapview,int resid){
		
		mMapView = mapview;
		ViewGroup parent = (ViewGroup) mMapView.getParent();
		popup = act.getLayoutInflater().inflate(resid, parent, false);
		popup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
	}
	public View getView(){
		return popup;
		
	}
	
	public void hide(){
		if (isVisible){
			isVisible = false;
			((ViewGroup)popup.getParent()).removeView(popup);
		}
		
	}

}
