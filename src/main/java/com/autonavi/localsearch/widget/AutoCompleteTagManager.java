/*
 * Shows suggested tags as views spread over the LinearLayout rows of a RelativeLayout and, when
 * one is tapped, moves it into the list held by an AddedTagManager. Placement works as in
 * AddedTagManager: each tag is inflated into the current row, and computeRow() uses weighted
 * widths from countChar() to choose the row of the next tag. At most MAX_TAG tags are shown. A tap
 * is refused with a toast when three tags are already added, or when an equal tag, ignoring case,
 * is already there. Otherwise the suggestion is removed here, both managers call refresh(), and
 * the tag input field in the hosting Activity is cleared.
 */
package com.autonavi.localsearch.widget;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.autonavi.localsearch.R;

import java.util.ArrayList;

public class AutoCompleteTagManager
{
	/**
	 * The suggestion list is not trimmed to this value; it only stops the layout loop after 12
	 * shown tags.
	 */
	public static final int MAX_TAG = 12;
	public static final int MAX_CHAR_IN_TAG = 10;
	// 最大行字符数
	public static final int MAX_CHAR_IN_LINE = 32;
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
	// 已添加tag管理器
	AddedTagManager mAddedTagManger;

	/**
	 * arr is held by reference, so removals on tap change the caller's list. manger supplies the
	 * list that tapped tags are appended to, and ctx is cast to Activity on tap, so it must be
	 * one.
	 */
	public AutoCompleteTagManager(ArrayList<String> arr, int totalrow, RelativeLayout layout, Context ctx, AddedTagManager manger)
	{
		// 初始化
		mLayout = layout;
		mTotalRow = totalrow;
		mTagsString = arr;
		mCurrentRow = 0;
		mCurrentTag = 0;
		mAddedTagManger = manger;
		mContext = ctx;
		mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 设置tag数
		if (arr.isEmpty())
		{
			mTagCount = 0;
		}
		else
		{
			mTagCount = arr.size();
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
				RelativeLayout relayout = (RelativeLayout)mInflater.inflate(R.layout.auto_complete_tag, null);
				AutoMarqueeTextView tv = (AutoMarqueeTextView)relayout.findViewById(R.id.auto_complete_tag_name_tv);
				tv.setText(str);
				tv.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// 3 matches AddedTagManager.MAX_TAG; checking first means a tag is never
						// taken from the suggestions only to be trimmed off again by
						// AddedTagManager.refresh().
						if (mAddedTagManger.mTagsString.size() >= 3)
						{
							Toast toast = Toast.makeText(mContext, "超过可输入标签上限", 500);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
						else
						{
							boolean flag = true;
							// The scan ignores case, so "Cafe" is rejected when "cafe" is already
							// added.
							for (String x : mAddedTagManger.mTagsString)
							{
								if (x.equalsIgnoreCase(str))
								{
									flag = false;
								}
							}
							if (flag == false)
							{
								Toast toast = Toast.makeText(mContext, "该标签已存在", 500);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
							else
							{
								// The tag is removed from the suggestions by value (the first
								// equal entry) and this view is rebuilt. Then it is appended to
								// the added list and that view is rebuilt, so both displays match
								// their lists.
								mTagsString.remove(str);
								refresh();
								mAddedTagManger.mTagsString.add(str);
								mAddedTagManger.refresh();
								//输入文本归空
								EditText et = (EditText)((Activity)mContext).findViewById(R.id.create_item_activity_tag_et);
								if (et != null)
									et.setText("");
							}
						}
					}
				});

				curline.addView(relayout);
				// 指向下一个tag的序号
				mCurrentTag++;
				// Must run after addView, because computeRow weighs the tags already in the
				// current row.
				mCurrentRow = computeRow(loopnum);
				loopnum++;
				// Suggestions beyond mTotalRow rows or MAX_TAG tags stay in the list but are not
				// shown.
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
		// For the last tag there is no next tag to measure, so the row is unchanged.
		if (index != mTagCount - 1)
		{
			AutoMarqueeTextView tv;
			RelativeLayout child;
			for (int i = 0; i < curline.getChildCount(); i++)
			{
				child = (RelativeLayout)curline.getChildAt(i);
				tv = (AutoMarqueeTextView)child.findViewById(R.id.auto_complete_tag_name_tv);
				String str = tv.getText().toString();
				int strcharnum = countChar(str);
				charnum += strcharnum;
				if (charnum >= MAX_CHAR_IN_LINE)
					return mCurrentRow + 1;
			}
			final String str = mTagsString.get(index + 1);
			// The next tag is counted by its plain length; for example, placed tags weighing 10 +
			// 10 = 20 plus a 12-character next tag reach 32, so that tag goes to the next row.
			charnum += str.length();
			if (charnum >= MAX_CHAR_IN_LINE)
				return mCurrentRow + 1;
			return mCurrentRow;
		}
		return mCurrentRow;
	}
	/**
	 * Uses the same weighting as AddedTagManager.countChar but is capped at 10; for example, "abc"
	 * gives 3 + 2 = 5, and four characters outside the filter give 8 + 2 = 10.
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
	/**
	 * Rebuilds from the current mTagsString after a tap, and empties the rows even when the list
	 * is now empty.
	 */
	public void refresh()
	{
		final ArrayList<String> arr = mTagsString;
		// 从0开始
		mCurrentRow = 0;
		mCurrentTag = 0;
		mTagCount = mTagsString.size();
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
			RelativeLayout relayout = (RelativeLayout)mInflater.inflate(R.layout.auto_complete_tag, null);
			// Takes the inflated view's first child as the text view, while the constructor and
			// computeRow look it up by id, so the auto_complete_tag layout must keep that view as
			// its first child.
			AutoMarqueeTextView tv = (AutoMarqueeTextView)relayout.getChildAt(0);
			tv.setText(str);
			tv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mAddedTagManger.mTagsString.size() >= 3)
					{
						Toast toast = Toast.makeText(mContext, "超过可输入标签上限", 500);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					}
					else
					{
						boolean flag = true;
						for (String x : mAddedTagManger.mTagsString)
						{
							if (x.equalsIgnoreCase(str))
							{
								flag = false;
							}
						}
						if (flag == false)
						{
							Toast toast = Toast.makeText(mContext, "该标签已存在", 500);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}
						else
						{
							mTagsString.remove(str);
							refresh();
							mAddedTagManger.mTagsString.add(str);
							mAddedTagManger.refresh();
							//输入文本归空
							EditText et = (EditText)((Activity)mContext).findViewById(R.id.create_item_activity_tag_et);
							if (et != null)
								et.setText("");
						}
					}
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
}
