/*
 * Serves a gallery from an array of drawable resource ids, showing each in the picture view of the
 * same item layout used for detail galleries. Views are inflated only when none is recycled and
 * get a new image on each call. getItem returns the position rather than the id, and the
 * constructor reads a background resource from the gallery's styled attributes.
 */
package com.autonavi.localsearch.listitemadapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.autonavi.localsearch.R;

import java.util.List;

public class HelperGalleryImageAdapter extends BaseAdapter {
    private Context mContext;
    public int[] mImageInfos;
    
    private LayoutInflater mInflater ;
        int mGalleryItemBackground;
        public List<String> mUpdateBitmaps;
        public HelperGalleryImageAdapter(Context c, int[] urls)
        {
            mContext = c;
            mImageInfos=urls;
            //得到对应的属性, 在attrs文件中
            TypedArray attr  =   mContext.obtainStyledAttributes( R.styleable.item_detail_galley);
            //得到为空的帧的属性值
            mGalleryItemBackground = attr .getResourceId(0,  0); // 0意味着顺序的第1位个Item属性
            //释放属性数据
            attr .recycle();
            
            mInflater =(LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            // The count is the array length: an empty array gives an empty gallery, and a null
            // array throws here.
            return mImageInfos.length;
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position boxed as an Integer, not the resource id stored there.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * 获取转动的相应的position下的View
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if(convertView == null){
                convertView = mInflater.inflate(R.layout.item_detail_gallery_item, null);
            }
            
            // Each array element is a drawable resource id handed directly to setImageResource.
            int imginfo = mImageInfos[position];
            
            ImageView iv =(ImageView) convertView.findViewById(R.id.item_detail_gallery_item_pic_iv);
            iv.setImageResource(imginfo);
            return convertView;
        }
}
