/*
 * Binds ItemDetail entries into rows of the item_detail_adapter layout with no footer, so the row
 * count is exactly the list size. getView builds a row and its ViewHolder only when no view is
 * recycled. It then fills in the title, the two tags, the POI distance and address, and the update
 * time. Clicking a tag opens TagDetailActivity with the item's coordinates and the tag's text.
 */
package com.autonavi.localsearch.listitemadapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.autonavi.localsearch.R;
import com.autonavi.localsearch.TagDetailActivity;
import com.autonavi.localsearch.model.ItemDetail;
import com.autonavi.localsearch.model.TagDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView的适配器类
 */
public class ItemListInUserCenterAdapter extends BaseAdapter {
    Context mcontext; // Activity 中的Context

    /**
     * The constructor swaps a null argument for an empty list, so getCount returns 0 instead of
     * failing.
     */
    public List<ItemDetail> mItemList; // 包含了条目的信息

    private LayoutInflater mInflater;

    public ItemListInUserCenterAdapter(Context cxt, List<ItemDetail> list) {

        mcontext = cxt;
        mItemList = list;
        if (mItemList == null)
            mItemList = new ArrayList<ItemDetail>();
        mInflater = (LayoutInflater) cxt
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public int getCount() {
        return mItemList.size();
    }

    public Object getItem(int position) {
        return mItemList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View rowView, ViewGroup parent) {
        ViewHolder holder = null;
        // A non-null rowView is assumed to come from this adapter and carry its ViewHolder tag;
        // any other view would fail the cast or yield a null holder.
        if (rowView == null) {
            rowView = (View) mInflater.inflate(R.layout.item_detail_adapter,
                    null);
            holder = new ViewHolder();
            holder.itemTag2 = (TextView) rowView
                    .findViewById(R.id.item_detail_adapter_tag2);
            holder.itemTag1 = (TextView) rowView.findViewById(R.id.item_detail_adapter_tag1);
            // The logo view is cached, but this adapter binds no image to it.
            holder.itemLogoImg = (ImageView) rowView
                    .findViewById(R.id.item_detail_adapter_logo_img);
            holder.itemNameTv = (TextView) rowView
                    .findViewById(R.id.item_detail_adapter_name_tv);
            holder.itemAddressTv = (TextView) rowView
                    .findViewById(R.id.item_detail_adapter_address_tv);
            holder.itemDistTV = (TextView) rowView
                    .findViewById(R.id.item_detail_adapter_distance_tv);
            holder.updateTime = (TextView) rowView
                    .findViewById(R.id.item_update_time_tv);
            rowView.setTag(holder);

        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        ItemDetail info = mItemList.get(position);
        // A null entry leaves the row's text untouched; the tag listeners below are attached
        // either way.
        if (info != null) {
            // ****************TEXT***************************
            holder.itemNameTv.setText(info.mTitle);
            if (info.mTag1 != null) {
                holder.itemTag1.setText(info.mTag1);
                holder.itemTag1.setVisibility(View.VISIBLE);
            } else {
                // A tag hidden here is shown again when a recycled row is bound to an item that
                // has one.
                holder.itemTag1.setVisibility(View.GONE);
            }
            if (info.mTag2 != null) {
                holder.itemTag2.setText(info.mTag2);
                holder.itemTag2.setVisibility(View.VISIBLE);
            } else {
                holder.itemTag2.setVisibility(View.GONE);
            }

            // Distance and address come from the nested mPOI, so it must be non-null for every
            // non-null entry.
            holder.itemDistTV.setText(info.mPOI.distance);
            holder.itemAddressTv.setText(info.mPOI.address);         
            holder.updateTime.setText(info.mUpdateTime);         
        }
        // A final copy lets the anonymous listeners reach the holder; at click time the tag name
        // is read from the holder's TextView, so it reflects the row's latest bind.
        final ViewHolder holder1 = holder;
        holder.itemTag1.setOnClickListener(new View.OnClickListener() {
                                               public void onClick(final View v) {
                                                   String tagName = (String) holder1.itemTag1.getText();
                                                   Intent i = new Intent(mcontext, TagDetailActivity.class);                                          
                                                   TagDetail tag = new TagDetail();
                                                   // Coordinates are read from mItemList when clicked,
                                                   // using the position captured at this bind;
                                                   // listeners are replaced on each bind, so a reused
                                                   // row points at its current item.
                                                   tag.X = mItemList.get(position).X;
                                                   tag.Y = mItemList.get(position).Y;                                                       
                                                   tag.mTagName = tagName;

                                                   i.putExtra("tag", tag);
                                                   mcontext.startActivity(i);
                                               }
                                           }); 
        holder.itemTag2.setOnClickListener(new View.OnClickListener() {
                                               public void onClick(final View v) {
                                                   String tagName = (String) holder1.itemTag2.getText();
                                                   Intent i = new Intent(mcontext, TagDetailActivity.class);                                          
                                                   TagDetail tag = new TagDetail();
                                                   tag.X = mItemList.get(position).X;
                                                   tag.Y = mItemList.get(position).Y;                                                       
                                                   tag.mTagName = tagName;

                                                   i.putExtra("tag", tag);
                                                   mcontext.startActivity(i);
                                               }
                                           }); 
        return rowView;
    }

    /**
     * Holds the item layout's views for one row and is stored as that row's tag.
     */
    private class ViewHolder {
        TextView itemTag2;
        TextView itemTag1;
        ImageView itemLogoImg;
        TextView itemNameTv;
        TextView itemAddressTv;
        TextView itemDistTV;
        TextView updateTime;
    }
}
