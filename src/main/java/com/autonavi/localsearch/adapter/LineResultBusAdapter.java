/*
 * Binds a list of SimpleLineSegment entries to rows built from the line_result_bus_adapter layout,
 * one row per entry, showing each segment's mId, mSolution and mDistance in three text views. A
 * row view is inflated once and then reused, with a ViewHolder stored as its tag so the
 * findViewById lookups run only on inflation.
 */
package com.autonavi.localsearch.adapter;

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
 * 
 * @category 公交线路反馈列表适配器
 */
public class LineResultBusAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private Context context;
    private ArrayList<SimpleLineSegment> lineList;

    public LineResultBusAdapter(Context cxt,
            ArrayList<SimpleLineSegment> list) {
        context = cxt;
        // The list is kept by reference, so later edits show only after notifyDataSetChanged; a
        // null list makes getCount throw.
        lineList = list;
        mInflater = (LayoutInflater) cxt
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(
                    R.layout.line_result_bus_adapter, null);
            holder = new ViewHolder();
            holder.lineSuggestIndexTv = (TextView) convertView
                    .findViewById(R.id.line_suggest_index_tv);
            holder.lineSuggestTv = (TextView) convertView
                    .findViewById(R.id.line_suggest_tv);
            holder.lineSuggestDistanceTv = (TextView) convertView
                    .findViewById(R.id.line_suggest_distance_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SimpleLineSegment info = lineList.get(position);
        // A null entry skips binding, so a reused row keeps the texts of its earlier segment.
        if (info != null) {
            holder.lineSuggestIndexTv.setText(info.mId);
            holder.lineSuggestTv.setText(info.mSolution);
            holder.lineSuggestDistanceTv.setText(info.mDistance);
        }
        return convertView;
    }

    private class ViewHolder {
        TextView lineSuggestTv;
        TextView lineSuggestIndexTv;
        TextView lineSuggestDistanceTv;
    }
}
