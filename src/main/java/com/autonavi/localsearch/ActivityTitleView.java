/*
 * Wires a screen's title bar: the home icon opens HomeActivity and then calls the app-wide exit,
 * while the add button opens CreateItemActivity. The constructor used decides what the add intent
 * carries: a POI entity under "poi", a copied query point under "loc", or no extra at all. The
 * views are looked up by id in the given activity, so its layout must already be set when this
 * object is built.
 */
package com.autonavi.localsearch;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.model.QueryPoint;
import com.autonavi.localsearch.widget.AutoMarqueeTextView;
import com.autonavi.search.net.POIEntity;

public class ActivityTitleView implements android.view.View.OnClickListener
{
	private Activity mActivity;
	private ImageView mHomeIv;
	private Button mAddItemIv;
	private AutoMarqueeTextView mTitleText;
	private POIEntity mPOIEntity;
	private QueryPoint mParaPoint;
	/**
	 * At most one of the two flags is true; the plain constructor leaves both false, which sends
	 * the add intent with no extra.
	 */
	private boolean Flag_FromPOI = false;
	private boolean Flag_FromLoc = false;;
	
	public ActivityTitleView(Activity activity)
	{
		mActivity = activity;
		
		mHomeIv = (ImageView)mActivity.findViewById(R.id.activity_home_return_iv);
		mAddItemIv = (Button)mActivity.findViewById(R.id.activity_title_addnewitem_btn);
		mTitleText = (AutoMarqueeTextView)mActivity.findViewById(R.id.activity_title_tv);

		mHomeIv.setOnClickListener(this);
		mAddItemIv.setOnClickListener(this);
	}
	
	public ActivityTitleView(Activity activity, QueryPoint loc)
	{
		mActivity = activity;
		
		mHomeIv = (ImageView)mActivity.findViewById(R.id.activity_home_return_iv);
		mAddItemIv = (Button)mActivity.findViewById(R.id.activity_title_addnewitem_btn);
		mTitleText = (AutoMarqueeTextView)mActivity.findViewById(R.id.activity_title_tv);

		mHomeIv.setOnClickListener(this);
		mAddItemIv.setOnClickListener(this);
		
		mParaPoint = new QueryPoint();//复制传入的位置点。
		mParaPoint.copy(loc);
		
		Flag_FromLoc = true;
		Flag_FromPOI = false;
	}
	
	public ActivityTitleView(Activity activity, POIEntity POIDetail)
	{
		mActivity = activity;
		
		mHomeIv = (ImageView)mActivity.findViewById(R.id.activity_home_return_iv);
		mAddItemIv = (Button)mActivity.findViewById(R.id.activity_title_addnewitem_btn);
		mTitleText = (AutoMarqueeTextView)mActivity.findViewById(R.id.activity_title_tv);

		mHomeIv.setOnClickListener(this);
		mAddItemIv.setOnClickListener(this);
		
		mPOIEntity = POIDetail;
		
		Flag_FromPOI = true;
		Flag_FromLoc = false;
	}

	/**
	 * The two title-bar views registered in the constructors are handled here; any other id falls
	 * through without action.
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.activity_home_return_iv:
				openHomeActivity();
				break;
			case R.id.activity_title_addnewitem_btn:
				openCreateNewItemActivity();
				break;
			default:
				break;
		}
	}
	
	private void openHomeActivity()
	{
		Intent i = new Intent(mActivity, HomeActivity.class);
		mActivity.startActivity(i);
		//启动HomeActivity后要完全退出app
		LBSApp.getApp().exit();
	}
	
	private void openCreateNewItemActivity()
	{
		Intent i = new Intent(mActivity, CreateItemActivity.class);	
		// POI is checked first, though no constructor sets both flags.
		if (Flag_FromPOI)
		{
			// Attaching these objects compiles only because their types match an Intent.putExtra
			// overload for Serializable or Parcelable values.
			i.putExtra("poi", mPOIEntity);
		}
		else if (Flag_FromLoc)
		{
			i.putExtra("loc", mParaPoint);
		}
		mActivity.startActivity(i);
	}
}
