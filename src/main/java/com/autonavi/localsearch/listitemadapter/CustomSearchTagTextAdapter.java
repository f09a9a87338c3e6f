/*
 * Binds each string of the tag array to a gray tag view, one item per element and in array order.
 * Each new row's text view is stored as the row's tag, so a recycled row is refilled without
 * another findViewById.
 */
package com.autonavi.localsearch.listitemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.autonavi.localsearch.R;
import com.autonavi.localsearch.widget.AutoMarqueeTextView;

/**
 * 九宫格 按条目显示样式 类
 * 
 */
public class CustomSearchTagTextAdapter extends BaseAdapter{
	private String[] mStringArray;//存放标签的数组 
	private Context mContext;
	private LayoutInflater mInflater;
	private TextView mEditorTxt;
	public CustomSearchTagTextAdapter(Context context, String[] customTagArray,TextView editorTxt){
		mContext = context;
		mStringArray = customTagArray;
		mEditorTxt =  editorTxt;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// The count is the array length: an empty array gives an empty grid, and a null array
		// throws here.
		return mStringArray.length;
	}

	@Override
	public Object getItem(int position) {
		return mStringArray[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AutoMarqueeTextView textview = null;
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.custom_tag_adapter_gray, null);
			textview = (AutoMarqueeTextView)convertView.findViewById(R.id.custom_tag_name_tv);
			// Caches the text view so the else branch below can fetch it straight from a recycled
			// row.
			convertView.setTag(textview);
		}else{
			textview = (AutoMarqueeTextView) convertView.getTag();
		}
		
		// Keeps the text view from taking focus away from its containing grid item.
		textview.setFocusable(false);
		textview.setText(mStringArray[position]);
		
		
		return convertView;
	}

	
	
}
