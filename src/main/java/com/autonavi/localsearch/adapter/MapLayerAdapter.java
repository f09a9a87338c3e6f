/*
 * Shows map layer choices: each string in the array becomes a row from map_layer_adapter, with its
 * text and an icon from PoiCategories.Map_Layer_Iv_ID at the same position. Rows are reused
 * through a ViewHolder kept in the view tag.
 */
package com.autonavi.localsearch.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.autonavi.localsearch.R;
import com.autonavi.localsearch.model.PoiCategories;

/**
 * 
 * @category 地图图层适配器
 */
public class MapLayerAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private String[] mItems;

    public MapLayerAdapter(Context cxt, String[] list) {
        mItems = list;
        if(mItems == null) {
            // With no array given there are five null entries: getCount reports 5 and every row
            // stays unfilled because each keyword is empty.
            mItems = new String[5];
        }
        mInflater = (LayoutInflater) cxt
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Object getItem(int position) {
        return mItems[position];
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
                    R.layout.map_layer_adapter, null);
            holder = new ViewHolder();
            holder.mLayer_tv = (TextView) convertView
                    .findViewById(R.id.map_layer_tv);
            holder.mLayer_iv = (ImageView) convertView
                    .findViewById(R.id.map_layer_iv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String keyword = mItems[position];
        // An empty or null label skips both text and icon, so a reused row keeps its old content.
        if (!TextUtils.isEmpty(keyword)) {
            holder.mLayer_tv.setText(keyword);
            // Icons are matched by position, so the array must not be longer than Map_Layer_Iv_ID;
            // a sixth item reads index 5.
            holder.mLayer_iv.setImageResource(PoiCategories.Map_Layer_Iv_ID[position]);
        }
        return convertView;
    }

    private class ViewHolder {
        TextView mLayer_tv;
        ImageView mLayer_iv;
    }
}
