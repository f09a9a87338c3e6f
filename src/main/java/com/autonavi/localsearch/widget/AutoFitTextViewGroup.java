/*
 * Lays out tag views into a fixed number of row LinearLayouts, moving to a new row by an estimated
 * character width rather than by measured pixels. The constructor and refresh both build mTagsInfo
 * with the new tags ahead of the old ones, clear every row, then inflate one tag view per entry,
 * add it to the current row and ask computeRow which row the next tag goes in. Placement stops
 * when the rows run out, when every tag is placed, or when MAX_TAG is reached. Tapping a tag opens
 * TagDetailActivity with that tag's name and the item's coordinates.
 */
package com.autonavi.localsearch.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.autonavi.localsearch.R;
import com.autonavi.localsearch.TagDetailActivity;
import com.autonavi.localsearch.model.ItemDetail;
import com.autonavi.localsearch.model.TagDetail;

import java.util.ArrayList;
import java.util.List;

///////////////////////////////////////////////////////////////////////////////////////////
// 自适应tag的长度，来控制总的显示行数的类
///////////////////////////////////////////////////////////////////////////////////////////
public class AutoFitTextViewGroup {
	/**
	 * Width budget of one row in countChar units; computeRow moves on to the next row when a row's
	 * sum, or that sum plus the next title's length, reaches it.
	 */
	public static final int MAX_CHAR_IN_LINE = 34;
	/**
	 * Cap on the width countChar reports for one tag, so a long title never counts for more than
	 * this.
	 */
	public static final int MAX_CHAR_IN_TAG = 10;
	// 显示标签数量的上限.
	public static final int MAX_TAG = 100;
	/**
	 * Characters in this string count as one width unit in countChar; every other character counts
	 * as two.
	 */
	public static final String FILTER_STRING = "1234567890~!@#$%^&*()_+{}:;'q,./? ";

	/**
	 * Index among mLayout's children of the row that receives the next tag; reset to 0 before each
	 * layout pass.
	 */
	public int mCurrentRow = 0;
	public int mCurrentTag = 0;
	/**
	 * Rows available; placement stops when mCurrentRow reaches this value, so mLayout needs at
	 * least this many row children.
	 */
	public int mTotalRow = 2;
	public int mTagCount = 0;
	Context mContext;
	public LinearLayout mLayout;
	LayoutInflater mInflater;
	public AutoMarqueeTextView mTextViewHandle;
	DisplayMetrics mDm;

	public List<String> mOldTags;
	public List<String> mNewTags;
	public ItemDetail mItem;
	/**
	 * Merged tags in display order: every new tag, then every old tag.
	 */
	public ArrayList<TagInfo> mTagsInfo = new ArrayList<TagInfo>();

	// layout 是最外面的一个 LinearLayout，其子项是每一行的 LinearLayout
	public AutoFitTextViewGroup(Context context, LinearLayout layout, int totalrow, List<String> arrOld,
			List<String> arrNew, ItemDetail item) {
		mContext = context;
		mLayout = layout;
		mTotalRow = totalrow;
		mCurrentRow = 0;
		mCurrentTag = 0;
		mItem = item;

		// The context must be an Activity, because the window manager is read through a cast to
		// Activity.
		mDm = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(mDm);
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mTextViewHandle = (AutoMarqueeTextView) ((RelativeLayout) mInflater.inflate(R.layout.auto_complete_tag, null))
				.findViewById(R.id.auto_complete_tag_name_tv);
		mOldTags = arrOld;
		mNewTags = arrNew;
		mTagsInfo.clear();
		for (String tag : mNewTags) {
			mTagsInfo.add(new TagInfo(1, tag));
		}
		for (String tag : mOldTags) {
			mTagsInfo.add(new TagInfo(0, tag));
		}

		if (mTagsInfo.isEmpty()) {
			mTagCount = 0;
		} else {
			mTagCount = mTagsInfo.size();
		}
		// With no tags the whole block is hidden instead of showing empty rows.
		if (0 != mTagCount) {
			mLayout.setVisibility(View.VISIBLE);
			// 先全部置空
			for (int i = 0; i < mLayout.getChildCount(); i++) {
				LinearLayout curline = (LinearLayout) mLayout.getChildAt(i);
				curline.removeAllViews();
			}
			// loopnum is the index in mTagsInfo of the tag just placed, which computeRow needs in
			// order to look ahead at the following tag.
			int loopnum = 0;
			for (final TagInfo info : mTagsInfo) {
				LinearLayout curline = (LinearLayout) mLayout.getChildAt(mCurrentRow);
				RelativeLayout relayout = (RelativeLayout) mInflater.inflate(R.layout.auto_complete_tag, null);
				AutoMarqueeTextView tv = (AutoMarqueeTextView) relayout.findViewById(R.id.auto_complete_tag_name_tv);
				// Type 0 (old) gets the default tag background and type 1 (new) the green one; any
				// other type keeps the background from the layout.
				if (info.mType == 0) {
					tv.setBackgroundResource(R.drawable.tag_tv_bg);
				} else if (info.mType == 1) {
					tv.setBackgroundResource(R.drawable.tag_tv_bg_green);
				} else if (info.mType == 2) {
				}
				tv.setText(info.mTitle);
				tv.setOnClickListener(new View.OnClickListener() {
					// 点击标签跳转到标签详情
					@Override
					public void onClick(View v) {
						// The listener captures info, so each tag opens the detail screen with its
						// own title plus the item's X, Y and address.
						Intent i = new Intent(mContext, TagDetailActivity.class);
						String str = info.mTitle;
						TagDetail tag = new TagDetail();
						tag.X = mItem.X;
						tag.Y = mItem.Y;
						tag.mTagName = str;
						i.putExtra("tag", tag);
						i.putExtra("address", mItem.mAddress);
						mContext.startActivity(i);
					}
				});

				curline.addView(relayout);
				mCurrentTag++;
				// Called after the tag is added, so computeRow counts it in the current row when
				// it decides where the next tag goes.
				mCurrentRow = computeRow(loopnum);
				loopnum++;

				// Breaking here, before the next getChildAt, keeps the loop from asking for a row
				// beyond the last allowed one.
				if (mCurrentRow >= mTotalRow) {
					break;
				}
				if (mCurrentTag >= mTagCount || mCurrentTag >= MAX_TAG) {
					break;
				}
			}
		} else {
			mLayout.setVisibility(View.GONE);
		}
	}

	// 根据新的行数来计算显示的情况.
	private int computeRow(int index) {
		// Example: a row holding three four-character Chinese tags counts 10 for each (8 plus 2
		// padding, capped), 30 in all; a next title of length 4 gives 34, which reaches
		// MAX_CHAR_IN_LINE, so the next tag starts on row mCurrentRow + 1.
		LinearLayout curline = (LinearLayout) mLayout.getChildAt(mCurrentRow);
		int charnum = 0;
		// The last tag has no following tag to look ahead at, so the row stays as it is.
		if (index != mTagCount - 1) {
			// 检测当前文字是否已经达到上限并且返回合理的行数.
			for (int i = 0; i < curline.getChildCount(); i++) {
				RelativeLayout relayout = (RelativeLayout) curline.getChildAt(i);
				AutoMarqueeTextView tv = (AutoMarqueeTextView) relayout.findViewById(R.id.auto_complete_tag_name_tv);
				String str = tv.getText().toString();
				int strcharnum = countChar(str);
				charnum += strcharnum;
				// If the row's own tags already fill it, the next tag is sent down without being
				// measured.
				if (charnum >= MAX_CHAR_IN_LINE) {
					return mCurrentRow + 1;
				}
			}
			// 再判断加下一个字符串... 一共单行有多少字符
			if (mTagsInfo.get(index + 1).mTitle.length() + charnum >= MAX_CHAR_IN_LINE) {
				// Reached when the row's width plus the next title's raw length (one unit per
				// character, not countChar) would hit MAX_CHAR_IN_LINE.
				return mCurrentRow + 1;
			}
		} else {
			return mCurrentRow;
		}

		return mCurrentRow;
	}

	// 计算单个标签占用的字符宽度, 不超过 MAX_CHAR_IN_TAG
	private int countChar(String str) {
		int num = 0;
		// Surrounding spaces are trimmed first, so they add no width; a blank string returns 0
		// without any padding.
		str = str.trim();

		if (str.contentEquals("")) {

		} else {
			char ca[] = str.toCharArray();
			for (char c : ca) {
				// Each char becomes a one-character string so that contains can test it against
				// FILTER_STRING.
				String tmp = String.format("%s", c);
				if (FILTER_STRING.contains(tmp)) {
					num += 1;
				} else {
					num += 2;
				}
			}
			// Two units of padding per tag. Example: "ab12" gives 2+2+1+1+2 = 8, while "abcd"
			// gives 10 and is held at the cap.
			num += 2;

			if (num >= MAX_CHAR_IN_TAG) {
				num = MAX_CHAR_IN_TAG;
			}
		}

		return num;
	}

	/**
	 * Rebuilds the rows from the current contents of mNewTags and mOldTags, so callers change
	 * those lists and then call this; the same row and tag limits apply as in the constructor.
	 */
	public void refresh() {
		mCurrentRow = 0;
		mCurrentTag = 0;
		mTagsInfo.clear();
		for (String tag : mNewTags) {
			mTagsInfo.add(new TagInfo(1, tag));
		}
		for (String tag : mOldTags) {
			mTagsInfo.add(new TagInfo(0, tag));
		}
		if (mTagsInfo.isEmpty()) {
			mTagCount = 0;
		} else {
			mTagCount = mTagsInfo.size();
		}
		mTagCount = mTagsInfo.size();

		// The clearing and placement below run even when there are no tags; with an empty list the
		// loop does nothing.
		if (0 == mTagCount) {
			mLayout.setVisibility(View.GONE);
		} else {
			mLayout.setVisibility(View.VISIBLE);
		}
		// 先全部置空
		for (int i = 0; i < mLayout.getChildCount(); i++) {
			LinearLayout curline = (LinearLayout) mLayout.getChildAt(i);
			curline.removeAllViews();
		}
		int loopnum = 0;
		for (final TagInfo info : mTagsInfo) {
			LinearLayout curline = (LinearLayout) mLayout.getChildAt(mCurrentRow);
			RelativeLayout relayout = (RelativeLayout) mInflater.inflate(R.layout.auto_complete_tag, null);
			AutoMarqueeTextView tv = (AutoMarqueeTextView) relayout.findViewById(R.id.auto_complete_tag_name_tv);

			tv.setText(info.mTitle);
			if (info.mType == 0) {
				tv.setBackgroundResource(R.drawable.tag_tv_bg);
			} else if (info.mType == 1) {
				tv.setBackgroundResource(R.drawable.tag_tv_bg_green);
			} else if (info.mType == 2) {
			}
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(mContext, TagDetailActivity.class);
					String str = info.mTitle;
					TagDetail tag = new TagDetail();
					tag.X = mItem.X;
					tag.Y = mItem.Y;
					tag.mTagName = str;
					i.putExtra("tag", tag);
					// This listener puts only the tag extra, without the address that the
					// constructor's listener adds.
					mContext.startActivity(i);
				}
			});

			curline.addView(relayout);
			mCurrentTag++;
			mCurrentRow = computeRow(loopnum);
			loopnum++;

			if (mCurrentRow >= mTotalRow) {
				break;
			}
			if (mCurrentTag >= mTagCount || mCurrentTag >= MAX_TAG) {
				break;
			}
		}
	}

	/**
	 * Pairs a title with its type: 1 for entries from the new list, 0 for entries from the old
	 * list.
	 */
	private class TagInfo {
		int mType = 0;
		String mTitle;

		public TagInfo(int type, String title) {
			mType = type;
			mTitle = title;
		}
	}

}
