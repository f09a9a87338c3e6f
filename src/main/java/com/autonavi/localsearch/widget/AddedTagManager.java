/*
 * Shows up to MAX_TAG chosen tags as views spread over the LinearLayout rows of a RelativeLayout,
 * and lets the user remove a tag by tapping it. The constructor and refresh() both trim the string
 * list from its end and inflate one view per tag into the current row. After each tag they call
 * computeRow(), which uses weighted character counts from countChar() to decide whether the next
 * tag starts a new row. Tapping a tag deletes it from mTagsString and calls refresh(), which
 * rebuilds every row from scratch; AutoCompleteTagManager appends to this same list and then calls
 * refresh().
 */
package com.autonavi.localsearch.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.autonavi.localsearch.R;

import java.util.ArrayList;

public class AddedTagManager
{
	public static final int MAX_TAG = 3;
	public static final int MAX_CHAR_IN_TAG = 6;
	// 最大行字符数
	public static final int MAX_CHAR_IN_LINE = MAX_TAG * MAX_CHAR_IN_TAG + 5;
	/**
	 * countChar weighs each character found in this string as 1 and any other character as 2.
	 */
	public static final String FILTER_STRING = "1234567890~!@#$%^&*()_+{}:;'q,./?qwertyuioplkjhgfdsazxcvbnm";
	// 当前行
	public int mCurrentRow = 0;
	// 当前行中的Tag的序号
	public int mCurrentTag = 0;
	// 总可用行
	public int mTotalRow = 2;
	public RelativeLayout mLayout;
	public ArrayList<String> mTagsString;
	public int mTagCount = 0;
	// 上下文
	Context mContext;
	// LayoutInflater
	LayoutInflater mInflater;
	
	/**
	 * arr is held by reference, so trimming here and removals on tap change the caller's list. The
	 * layout's direct children are cast to LinearLayout and used as rows 0, 1 and so on, and a tag
	 * is only placed while the row index is below totalrow.
	 */
	public AddedTagManager(final ArrayList<String> arr, int totalrow, RelativeLayout layout, Context ctx)
	{
		// 初始化
		mLayout = layout;
		mTotalRow = totalrow;
		mTagsString = arr;
		mCurrentRow = 0;
		mCurrentTag = 0;
		mContext = ctx;
		mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 设置tag数
		if (arr.isEmpty())
			mTagCount = 0;
		else
			mTagCount = arr.size();
		if (mTagCount > MAX_TAG)
		{
			// 从末尾删除多余的tag
			for (int i = mTagCount - 1; i >= MAX_TAG; i--)
			{
				mTagsString.remove(i);
			}
			mTagCount = mTagsString.size();
			// 提示使用者
			Toast.makeText(mContext, "超过可输入tag上限", Toast.LENGTH_LONG).show();
		}
		if (mTagCount == 0)
		{
			// 无标签，所以layout不显示 
			mLayout.setVisibility(View.GONE);
		}
		else
		{
			mLayout.setVisibility(View.VISIBLE);
			// 清空layout下的线性布局
			for (int i = 0; i < mLayout.getChildCount(); i++)
			{
				LinearLayout curline = (LinearLayout)mLayout.getChildAt(i);
				curline.removeAllViews();
			}
			// 填充tag到layout
			int loopnum = 0;
			for (final String str : arr)
			{
				final LinearLayout curline = (LinearLayout)mLayout.getChildAt(mCurrentRow);
				RelativeLayout relayout = (RelativeLayout)mInflater.inflate(R.layout.added_tag, null);
				AutoMarqueeTextView tv = (AutoMarqueeTextView)relayout.findViewById(R.id.added_tag_name_tv);
				tv.setText(str);
				tv.setClickable(true);
				tv.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// remove(Object) drops the first equal string, so with duplicate tags the
						// earliest copy goes even when a later one was tapped; refresh() then
						// redraws from the list.
						mTagsString.remove(str);
						refresh();
					}
				});
				curline.addView(relayout);
				// 指向下一个tag的序号
				mCurrentTag++;
				// computeRow reads the row that was just filled, so it must run after addView;
				// loopnum is the list index of the tag just placed.
				mCurrentRow = computeRow(loopnum);
				loopnum++;
				// Stops once the rows run out, every tag is placed, or MAX_TAG tags are shown;
				// tags that do not fit in mTotalRow rows stay in the list but are not displayed.
				if (mCurrentRow >= mTotalRow || mCurrentTag >= mTagCount || mCurrentTag >= MAX_TAG)
				{
					break;
				}
			}
		}
	}
	
	/**
	 * 根据当前行已有的tag和下一个tag的长度计算下一个tag所在的行
	 * @param index 刚填充的tag的序号
	 * @return 返回计算后的行序号
	 */
	private int computeRow(int index)
	{
		final LinearLayout curline = (LinearLayout)mLayout.getChildAt(mCurrentRow);
		int charnum = 0;
		// For the last tag there is no next tag to measure, so the row stays as it is.
		if (index != mTagCount - 1)
		{
			AutoMarqueeTextView tv;
			RelativeLayout child;
			// Tags already in the row are weighed with countChar, each capped at MAX_CHAR_IN_TAG.
			for (int i = 0; i < curline.getChildCount(); i++)
			{
				child = (RelativeLayout)curline.getChildAt(i);
				tv = (AutoMarqueeTextView)child.findViewById(R.id.added_tag_name_tv);
				String str = tv.getText().toString();
				int strcharnum = countChar(str);
				charnum += strcharnum;
				if (charnum >= MAX_CHAR_IN_LINE)
					return mCurrentRow + 1;
			}
			final String str = mTagsString.get(index + 1);
			// The next tag is measured by its plain length, not by countChar; for example, two
			// placed tags weighing 6 each give 12, and an 11-character next tag reaches 23, so it
			// moves to the next row.
			charnum += str.length();
			if (charnum >= MAX_CHAR_IN_LINE)
				return mCurrentRow + 1;
			return mCurrentRow;
		}
		return mCurrentRow;
	}
	
	/**
	 * Same layout pass as the constructor, but it reads the current mTagsString and empties the
	 * rows even when no tags remain, so removing the last tag leaves nothing shown.
	 */
	public void refresh()
	{
		final ArrayList<String> arr = mTagsString;
		// 从0开始
		mCurrentRow = 0;
		mCurrentTag = 0;
		mTagCount = mTagsString.size();

		if (mTagCount > MAX_TAG)
		{
			// 从末尾删除多余的tag
			for (int i = mTagCount - 1; i >= MAX_TAG; i--)
			{
				mTagsString.remove(i);
			}
			mTagCount = mTagsString.size();
			// 提示使用者
			Toast.makeText(mContext, "超过可输入标签上限", 500).show();
		}

		if (mTagCount == 0)
		{
			// 无标签，所以layout不显示 
			mLayout.setVisibility(View.GONE);
		}
		else
		{
			mLayout.setVisibility(View.VISIBLE);
		}
		// 清空layout下的线性布局
		for (int i = 0; i < mLayout.getChildCount(); i++)
		{
			LinearLayout curline = (LinearLayout)mLayout.getChildAt(i);
			curline.removeAllViews();
		}
		// 填充tag到layout
		int loopnum = 0;
		for (final String str : arr)
		{
			final LinearLayout curline = (LinearLayout)mLayout.getChildAt(mCurrentRow);
			RelativeLayout relayout = (RelativeLayout)mInflater.inflate(R.layout.added_tag, null);
			AutoMarqueeTextView tv = (AutoMarqueeTextView)relayout.findViewById(R.id.added_tag_name_tv);
			tv.setText(str);
			tv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mTagsString.remove(str);
					refresh();
				}
			});
			curline.addView(relayout);
			//指向下一个tag的序号
			mCurrentTag++;
			mCurrentRow = computeRow(loopnum);
			loopnum++;
			if (mCurrentRow >= mTotalRow || mCurrentTag >= mTagCount || mCurrentTag >= MAX_TAG)
			{
				break;
			}
		}

	}
	/**
	 * Weighted width of a tag is 1 per character in FILTER_STRING, 2 per other character, plus 2,
	 * capped at MAX_CHAR_IN_TAG. For example, "ab" gives 2 + 2 = 4, "abcd" gives 6, and any two
	 * characters outside the filter give 4 + 2 = 6. An empty string gives 0.
	 */
	private int countChar(String str)
	{
		int num = 0;
		char[] ca;
		str.trim();
		if (!str.contentEquals(""))
		{
			ca = str.toCharArray();
			for (char x : ca)
			{
				String tmp = String.format("%s", x);
				if (FILTER_STRING.contains(tmp))
					num += 1;
				else
					num += 2;

			}
			num += 2;
			if (num >= MAX_CHAR_IN_TAG)
				num = MAX_CHAR_IN_TAG;
		}
		return num;
	}
}
