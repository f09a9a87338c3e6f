/*
 * Shows each top-level category as one row with an icon and a name. The row position indexes both
 * PoiCategories.PoiType and Icon_Ids, so those two arrays must keep the same length and order.
 * getCategory and getItem return the same name.
 */
package com.autonavi.localsearch.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.autonavi.localsearch.R;
import com.autonavi.localsearch.model.PoiCategories;

/**
 * The PoiCategories.PoiType categories with their icons, one row each, for choosing the category
 * of the instant POI layer.
 */
public class FilterSearchTypeAdapter extends BaseAdapter {
    private LayoutInflater mInflater;

    public FilterSearchTypeAdapter(Context cxt) {
        mInflater = LayoutInflater.from(cxt);
    }

    /** The category name of a row. */
    public String getCategory(int position) {
        return PoiCategories.PoiType[position];
    }

    @Override
    public int getCount() {
        return PoiCategories.PoiType.length;
    }

    @Override
    public Object getItem(int position) {
        return PoiCategories.PoiType[position];
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the positions themselves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Reused rows are fully overwritten, so both the icon and the text are set on every
            // call.
            convertView = mInflater.inflate(R.layout.filter_search_type_item, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.category_icon))
                .setImageResource(PoiCategories.Icon_Ids[position]);
        ((TextView) convertView.findViewById(R.id.category_name))
                .setText(PoiCategories.PoiType[position]);
        return convertView;
    }
}
