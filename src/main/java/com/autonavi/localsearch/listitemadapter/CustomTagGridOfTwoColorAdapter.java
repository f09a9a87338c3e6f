/*
 * Shows at most six tags in a grid, with newly added tags first in a green layout and the
 * comment's existing tags after them in a gray layout. A position below the new list's size maps
 * into the new list; any later position maps into the old list at an offset of that size. getItem
 * and getView share this mapping. Each color caches its text view under its own layout id as the
 * tag key, so a recycled view of the other color is not reused and a fresh one is inflated.
 */
package com.autonavi.localsearch.listitemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.autonavi.localsearch.R;
import com.autonavi.localsearch.widget.AutoMarqueeTextView;

import java.util.List;

/**
 * 九宫格按条目显示类
 * 
 */
public class CustomTagGridOfTwoColorAdapter extends BaseAdapter {
	List<String> mOldList;
	List<String> mNewList;
	LayoutInflater mInflater;
	Context mContext;
	
	public CustomTagGridOfTwoColorAdapter(Context cxt,List<String> oldlist,List<String> newlist){
		mContext=cxt;
		mOldList=oldlist;
		mNewList=newlist;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {// 如果已有的标签和新添加的标签总数大于6，则取前6个标签显示；不足6个的，显示已有和新添加的标签总数
		// Example: 4 old and 3 new tags sum to 7, so 6 is returned; positions 0–2 are new tags,
		// 3–5 are old tags 0–2, and old tag 3 is not shown.
		return mOldList.size()+mNewList.size() < 6 ? mOldList.size()+mNewList.size() : 6;
	}

	@Override
	public Object getItem(int position) {// 返回已有的标签或新添加的标签
		// Example: with 3 new tags, position 4 returns mOldList.get(1).
		return position < mNewList.size() ? mNewList.get(position) : mOldList.get(position - mNewList.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 设置要显示的item条目
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AutoMarqueeTextView textview = null;
		if(position < mNewList.size()){ //条目内容是新添加的标签，显示颜色是绿色
			// Only views inflated in this branch carry a tag under the green layout key, so a
			// recycled gray view fails this test and is replaced.
			if(convertView!=null&&convertView.getTag(R.layout.custom_tag_adapter_green)!=null)
				  textview=(AutoMarqueeTextView) convertView.getTag(R.layout.custom_tag_adapter_green);
				else {
					convertView = mInflater.inflate(R.layout.custom_tag_adapter_green, null);
					textview=(AutoMarqueeTextView) convertView.findViewById(R.id.custom_tag_name_tv_green);
					convertView.setTag(R.layout.custom_tag_adapter_green,textview);
				}
			textview.setFocusable(false);
			textview.setText(mNewList.get(position));
		}else{ //条目内容是该评论已有的标签，显示颜色是灰色
			if(convertView!=null&&convertView.getTag(R.layout.custom_tag_adapter_gray)!=null)
				  textview=(AutoMarqueeTextView) convertView.getTag(R.layout.custom_tag_adapter_gray);
				else {
					convertView = mInflater.inflate(R.layout.custom_tag_adapter_gray, null);
					textview=(AutoMarqueeTextView) convertView.findViewById(R.id.custom_tag_name_tv);
					convertView.setTag(R.layout.custom_tag_adapter_gray,textview);
				}
			textview.setFocusable(false);
			// Subtracting the new list's size turns the grid position into an index into the old
			// list.
			textview.setText(mOldList.get(position-mNewList.size()));
		}
		
		return convertView;
	}

	
	
}
