/*
 * Fills list rows from POIEntity results with the poi_item_adapter layout, showing name, address,
 * distance and a short marker label. Each of the three texts is set to GONE when empty and back to
 * VISIBLE when present, so a reused row never keeps an earlier row's visibility. The marker is a
 * 1-based number when srctype is busline and a letter counting from A otherwise, both derived from
 * getPOIIndex. A null list is replaced by an empty one, giving zero rows.
 */
package com.autonavi.localsearch.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.autonavi.localsearch.R;
import com.autonavi.search.net.POIEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @category POI列表，公交列表和公交站列表的适配器
 */
public class PoiItemlListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<POIEntity> poiList;

    public PoiItemlListAdapter(Context cxt, List<POIEntity> list) {
        poiList = list;
        if (poiList == null) {
            poiList = new ArrayList<POIEntity>();
        }
        mInflater = (LayoutInflater) cxt
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return poiList.size();
    }

    @Override
    public Object getItem(int position) {
        return poiList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.poi_item_adapter,
                    null);
            holder = new ViewHolder();
            holder.poiLogoImg = (TextView) convertView
                    .findViewById(R.id.poi_logo_img);
            holder.poiNameTv = (TextView) convertView
                    .findViewById(R.id.poi_name_tv);
            holder.poiAddressTv = (TextView) convertView
                    .findViewById(R.id.poi_address_tv);
            holder.poiDistTV = (TextView) convertView
                    .findViewById(R.id.poi_dist_tv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        POIEntity info = poiList.get(position);
        float[] poiDistance = new float[1];
        poiDistance[0] = 0;
        if (info != null) {
            // 显示POI名称
            if (!TextUtils.isEmpty(info.getName())) {
                holder.poiNameTv.setText(info.getName());
                holder.poiNameTv.setVisibility(View.VISIBLE);
            } else {
                holder.poiNameTv.setVisibility(View.GONE);
            }
            // 显示POI地址
            if (!TextUtils.isEmpty(info.getAddress())) {
                holder.poiAddressTv.setText(info.getAddress());
                holder.poiAddressTv.setVisibility(View.VISIBLE);
            } else {
                holder.poiAddressTv.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(info.getDistance())) {
                holder.poiDistTV.setText(info.getDistance());
                holder.poiDistTV.setVisibility(View.VISIBLE);
            } else {
                holder.poiDistTV.setVisibility(View.GONE);
            }
            // 显示POI Logo图标
            if (info.srctype.equalsIgnoreCase("busline")) {
                // The int sum is computed before the string join, so index 0 shows "1" and index 4
                // shows "5".
                holder.poiLogoImg.setText(info.getPOIIndex() + 1 + "");
            } else {
                // Index 0 gives 'A' and index 2 gives 'C'; index 26 and above run past 'Z' into
                // the following characters.
                char index = (char) (info.getPOIIndex() + 'A');
                holder.poiLogoImg.setText(index + "");
            }
        }
        return convertView;
    }

    private class ViewHolder {
        TextView poiNameTv;
        TextView poiAddressTv;
        TextView poiDistTV;
        TextView poiLogoImg;
    };
}
