/*
 * Backs an expandable list from the static PoiCategories arrays. The group index reads both
 * PoiType and Icon_Ids, and the child index reads that group's SubPoiType row. Positions double as
 * ids. Recycled views have every field rewritten, so stale text never shows. The inflater is
 * protected so a subclass such as CustomSearchTypeAdapter can inflate its own child views.
 */
package com.autonavi.localsearch.listitemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.autonavi.localsearch.R;
import com.autonavi.localsearch.model.PoiCategories;

/**
 * The search categories: one group per PoiCategories.PoiType with its icon, and one child row per
 * SubPoiType of that group. Child 0 ("全部") stands for the whole group; the list's
 * OnChildClickListener decides what a row does.
 */
public class SearchTypeAdapter extends BaseExpandableListAdapter {
    protected LayoutInflater mInflater;

    public SearchTypeAdapter(Context cxt) {
        mInflater = LayoutInflater.from(cxt);
    }

    @Override
    public int getGroupCount() {
        return PoiCategories.PoiType.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return PoiCategories.SubPoiType[groupPosition].length;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return PoiCategories.PoiType[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return PoiCategories.SubPoiType[groupPosition][childPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups; they are unique only together with the group id.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // The ids are the positions themselves, so they stay stable only while the PoiCategories
        // arrays keep their order.
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.search_type_list_item, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.category_icon))
                .setImageResource(PoiCategories.Icon_Ids[groupPosition]);
        ((TextView) convertView.findViewById(R.id.category_name))
                .setText(PoiCategories.PoiType[groupPosition]);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.childview_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.childtype_name))
                .setText(PoiCategories.SubPoiType[groupPosition][childPosition]);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets the list deliver child clicks to its OnChildClickListener.
        return true;
    }
}
