/*
 * Shows the same dot indicator for a FlingGallery, driven through OnGalleryChangeListener. init
 * reads the count and current position from the gallery and registers a listener. Each change
 * updates mCur, shows the bar, rebuilds the dots in the first child LinearLayout, and restarts a
 * 15-second timer that hides the bar.
 */
package com.autonavi.localsearch.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.autonavi.localsearch.R;

public class HelperGalleryScrollBar extends RelativeLayout {
	private int mCount, mCur;
	Context mContext;
	private LayoutInflater mInflater;
	private FlingGallery mGallery;
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10011:
				setVisibility(View.INVISIBLE);
				break;
			}
		}
	};

	public HelperGalleryScrollBar(Context context) {
		super(context);
		this.mContext = context;
	}

	public HelperGalleryScrollBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	public HelperGalleryScrollBar(Context cxt, AttributeSet attrs, int defStyle) {
		super(cxt, attrs, defStyle);
		this.mContext = cxt;
	}

	public void init(FlingGallery gallery) {
		mGallery = gallery;
		mCount = mGallery.getGalleryCount();
		mCur = mGallery.getCurrentPos();
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mGallery.addGalleryChangeListener(new OnGalleryChangeListener() {

			@Override
			public void onGalleryChange(int currentItem) {
				mCur = currentItem;
				setVisibility(View.VISIBLE);
				refresh();
				// 15 秒后自动隐藏滚动条
				Message msg = mHandler.obtainMessage();
				msg.what = 10011;
				// Removing any queued 10011 first means only the latest change's timer can hide
				// the bar.
				mHandler.removeMessages(10011);
				mHandler.sendMessageDelayed(
						msg,
						15000L);
			}
		});

	}

	public void refresh() {
		mCount = mGallery.getGalleryCount();
		LinearLayout l1 = (LinearLayout) getChildAt(0);
		l1.removeAllViews();
		// One dot per item from getGalleryCount; index mCur gets the white dot, so an mCur outside
		// that range leaves every dot black.
		for (int i = 0; i < mCount; i++) {
			ImageView iv = (ImageView) mInflater.inflate(
					R.layout.item_detail_gallery_scroll_item_iv, null);
			if (i == mCur) {
				iv.setImageResource(R.drawable.item_detail_gallery_sroll_white_point);
			} else {
				iv.setImageResource(R.drawable.item_detail_gallery_sroll_black_point);
			}
			l1.addView(iv);
		}

	}

}
