/*
 * Shows route steps from a list of maps, one row each. Each row reads an icon resource id under
 * "image" and renders "desc" through Html.fromHtml. The list is kept as the same reference passed
 * in, not copied, so changes made to it show once the adapter is notified.
 */
package com.autonavi.localsearch.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.autonavi.localsearch.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The steps of a route, one row each: "image" is the drawable id of the step's icon and "desc" its
 * description in HTML.
 */
public class LineDetailsAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<HashMap<String, Object>> mData;

    public LineDetailsAdapter(Context cxt, ArrayList<HashMap<String, Object>> data) {
        mInflater = LayoutInflater.from(cxt);
        // The caller's list is kept as is, and getCount and getView read it on every call.
        mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.line_detail_adapter, parent, false);
        }
        // Every row must hold an Integer under "image", because a missing key unboxes null and
        // throws NullPointerException; "desc" must be a String.
        HashMap<String, Object> row = mData.get(position);
        ((ImageView) convertView.findViewById(R.id.line_suggest_logo_img))
                .setImageResource((Integer) row.get("image"));
        ((TextView) convertView.findViewById(R.id.line_suggest_tv))
                .setText(Html.fromHtml((String) row.get("desc")));
        return convertView;
    }
}
