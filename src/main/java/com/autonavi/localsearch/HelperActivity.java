/*
 * Shows a swipeable help gallery of seven drawables, with a scroll bar bound to it and a skip
 * button that leaves the screen. initComponent creates the FlingGallery in code, adds it to the
 * layout and sets its adapter, then passes it to the scroll bar. Touch events are forwarded to the
 * gallery from both dispatchTouchEvent and onTouchEvent.
 */
package com.autonavi.localsearch;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.autonavi.localsearch.listitemadapter.HelperGalleryImageAdapter;
import com.autonavi.localsearch.widget.FlingGallery;
import com.autonavi.localsearch.widget.HelperGalleryScrollBar;
import com.autonavi.localsearch.widget.OnGalleryChangeListener;

public class HelperActivity extends BaseActivity implements View.OnClickListener{

	RelativeLayout mGalleryLayout;
	
	private HelperGalleryScrollBar mGallryScrollBar;

	private HelperGalleryImageAdapter mAdapter;

	/**
	 * Drawable resource ids rather than URLs, one per help page, in display order.
	 */
	int[] mImageUrls = new int[] { R.drawable.help1,
			R.drawable.help2, R.drawable.help3, R.drawable.help4, R.drawable.help5 ,
			R.drawable.help6, R.drawable.help7};

	private FlingGallery mGallery;
	
	ImageView mSkipBtn;
	@Override
	protected int getContentAreaLayoutId() {
		return R.layout.helperactivity;
	}

	@Override
	protected void initComponent() {

		mGalleryLayout = (RelativeLayout) findViewById(R.id.helper_gallery_rl);
		mGallery = new FlingGallery(this);
		mGalleryLayout.addView(mGallery);
		mGallery.addGalleryChangeListener(new OnGalleryChangeListener() {
			@Override
			public void onGalleryChange(int currentItem) {
			}
		});

		mGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
		
		mSkipBtn = (ImageView)findViewById(R.id.helper_skip_iv);
		mSkipBtn.setOnClickListener(this);
		
		mAdapter = new HelperGalleryImageAdapter(this, mImageUrls);
		// The gallery has its adapter before the scroll bar is initialised with it below.
		mGallery.setAdapter(mAdapter);
		
		mGallryScrollBar = (HelperGalleryScrollBar) this.findViewById(R.id.helper_gallery_scroll);
		mGallryScrollBar.init(mGallery);

	}

	@Override
	protected void initData() {

	}

	@Override
	public void saveBundle() {

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.helper_skip_iv:
			// The skip button is the only id this handler acts on; other clicks fall to the empty
			// default.
			openHomeActivity();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Leaves through the base back handling rather than starting a new activity.
	 */
	public void openHomeActivity() {

		super.onBackPressed();
	}
	
	/** 
	 * 触屏事件监听
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGallery.onGalleryTouchEvent(event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each event goes to the gallery first and then through the normal view dispatch. The
		// method reports false whatever either call returns.
		mGallery.onGalleryTouchEvent(ev) ;
		super.dispatchTouchEvent(ev);
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
