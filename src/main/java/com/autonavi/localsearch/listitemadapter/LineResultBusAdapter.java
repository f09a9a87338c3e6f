/*
 * Shows a list of SimpleLineSegment results, one row per segment showing its id, solution text and
 * distance, and reuses rows through a ViewHolder stored as the view tag.
 */
package com.autonavi.localsearch.listitemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.autonavi.localsearch.R;
import com.autonavi.localsearch.model.SimpleLineSegment;

import java.util.ArrayList;

/**
 * ListView的适配器类
 */
public class LineResultBusAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private Context context;
	/**
	 * Kept by reference without a null check; getCount and getItem read it directly, so the list
	 * passed in must not be null.
	 */
	private ArrayList<SimpleLineSegment> lineList;
	
	public LineResultBusAdapter(Context cxt, ArrayList<SimpleLineSegment> list){
		this.context = cxt;
		this.lineList = list;
		mInflater = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return lineList.size();
	}

	@Override
	public Object getItem(int position) {
		return lineList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View rowView, ViewGroup parent) {
		ViewHolder holder = null;
		// New rows are inflated only when none is recycled; a recycled row must carry this
		// adapter's ViewHolder tag.
		if(rowView==null){
			rowView = mInflater.inflate(R.layout.line_result_bus_adapter, null);
			holder = new ViewHolder();
			holder.lineSuggestIndexTv = (TextView)rowView.findViewById(R.id.line_suggest_index_tv);
			holder.lineSuggestTv = (TextView)rowView.findViewById(R.id.line_suggest_tv);
			holder.lineSuggestDistanceTv = (TextView)rowView.findViewById(R.id.line_suggest_distance_tv);
			rowView.setTag(holder);
		}else {
			holder = (ViewHolder)rowView.getTag();
		}
		
		SimpleLineSegment info = lineList.get(position);
		// A null segment leaves the recycled row showing its previous text.
		if(info != null){
			//****************TEXT***************************
			holder.lineSuggestIndexTv.setText(info.mId);
			holder.lineSuggestTv.setText(info.mSolution);
			holder.lineSuggestDistanceTv.setText(info.mDistance);
		}
		return rowView;
	}
	
	/**
	 * Caches the three TextViews of one row, stored as that row's tag.
	 */
	private class ViewHolder
	{
	    TextView lineSuggestIndexTv;
	    TextView lineSuggestTv;
	    TextView lineSuggestDistanceTv;
	}
}
