/*
 * Draws a row of dots for a Gallery, white for the selected item and black for the rest, and hides
 * itself 15 seconds after the last selection. init sets a selection listener on the gallery that
 * updates mCur, shows the bar and calls refresh. refresh rebuilds one dot per gallery item inside
 * the first child, which must be a LinearLayout. init must run before refresh, since refresh uses
 * the gallery and inflater that init sets.
 */
package com.autonavi.localsearch.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.autonavi.localsearch.R;

public class CustomGalleryScrollBar extends RelativeLayout {
	private int mCount, mCur;
	Context mContext;
	private LayoutInflater mInflater;
	private Gallery mGallery;
	/**
	 * Message 10011 hides the bar; it is the only message handled.
	 */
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

	public CustomGalleryScrollBar(Context context) {
		super(context);
		this.mContext = context;
	}

	public CustomGalleryScrollBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	public CustomGalleryScrollBar(Context cxt, AttributeSet attrs, int defStyle) {
		super(cxt, attrs, defStyle);
		this.mContext = cxt;
	}

	public void init(Gallery gallery) {
		mGallery = gallery;
		mCount = mGallery.getCount();
		mCur = mGallery.getFirstVisiblePosition();
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Setting this replaces any selection listener already on the gallery.
		mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mCur = position;
				setVisibility(View.VISIBLE);
				refresh();
				// 15 秒后自动隐藏滚动条
				Message msg = mHandler.obtainMessage();
				msg.what = 10011;
				// Removing pending hide messages first restarts the 15-second timer on every
				// selection, so the bar does not vanish in the middle of browsing.
				mHandler.removeMessages(10011);
				mHandler.sendMessageDelayed(
						msg,
						15000L);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// No hide is scheduled here, so the bar stays visible until the next selection
				// starts a timer.
				mCur = 0;
				setVisibility(View.VISIBLE);
				refresh();
			}

		});

	}

	public void refresh() {
		mCount = mGallery.getCount();
		LinearLayout l1 = (LinearLayout) getChildAt(0);
		l1.removeAllViews();
		// The dots are recreated on each call, so a changed item count shows up without any extra
		// bookkeeping.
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
