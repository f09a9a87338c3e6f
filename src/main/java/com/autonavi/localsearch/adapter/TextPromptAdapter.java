/*
 * Supplies search box suggestion rows: each string in the list becomes one row from
 * text_prompt_adapter, with its text in the view whose id is line_suggest_tv. It implements
 * Filterable, yet getFilter returns null, so the rows always match the list as given.
 */
package com.autonavi.localsearch.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.autonavi.localsearch.R;

import java.util.ArrayList;

/**
 * 
 * @category SearchBox搜索输入自动提示适配器
 */
public class TextPromptAdapter extends BaseAdapter implements Filterable {
    private LayoutInflater mInflater;
    private ArrayList<String> mItems;

    public TextPromptAdapter(Context cxt, ArrayList<String> list) {
        // Kept by reference; a null list becomes an empty one, so getCount returns 0.
        mItems = list;
        if(mItems == null) {
            mItems = new ArrayList<String>();
        }
        mInflater = (LayoutInflater) cxt
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(
                    R.layout.text_prompt_adapter, null);
            holder = new ViewHolder();
            holder.poiNameTv = (TextView) convertView
                    .findViewById(R.id.line_suggest_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String keyword = mItems.get(position);
        // An empty string skips setText, so a reused row keeps its earlier suggestion.
        if (!TextUtils.isEmpty(keyword)) {
            holder.poiNameTv.setText(keyword);
        }
        return convertView;
    }

    private class ViewHolder {
        TextView poiNameTv;
    }

    @Override
    public Filter getFilter() {
        // Callers asking for a filter receive null and get no filtering.
        return null;
    }
}
