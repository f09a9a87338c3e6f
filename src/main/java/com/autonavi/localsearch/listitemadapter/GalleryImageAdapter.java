/*
 * Builds gallery item views for a list of ImageInfo, choosing how to fill each by its mType. Type
 * 0 loads the picture from its URL through the shared image cache while a loading image is set,
 * type 1 decodes a local file and sizes the view to the scaled width and height, and type 2 shows
 * a fixed add-image picture. Views are inflated only when none is recycled; any other mType
 * returns the view as it is. getItem returns the position rather than the ImageInfo.
 */
package com.autonavi.localsearch.listitemadapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.autonavi.localsearch.R;
import com.autonavi.localsearch.imagecache.ImageCacheManager;
import com.autonavi.localsearch.model.ImageInfo;
import com.autonavi.localsearch.widget.ImageCapture;

import java.util.List;

public class GalleryImageAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Holds the caller's list reference as given, so getCount and getView read whatever that list
     * contains when they run.
     */
    public List<ImageInfo> mImageInfos;
    
    private LayoutInflater mInflater ;
        int mGalleryItemBackground;
        public List<String> mUpdateBitmaps;
        public GalleryImageAdapter(Context c, List<ImageInfo> urls)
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
            return mImageInfos.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position boxed as an Integer, not the ImageInfo at that position.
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
            
            ImageInfo imginfo = mImageInfos.get(position);
            // Type 0: the picture comes from a network URL via ImageCacheManager.
            if(imginfo.mType == 0)//从网络读取
            {
                ImageView iv =(ImageView) convertView.findViewById(R.id.item_detail_gallery_item_pic_iv);
                ImageView load =(ImageView) convertView.findViewById(R.id.item_detail_gallery_item_loading_iv);
                
                load.setImageResource(R.drawable.image_for_rotation);
                
                iv.setTag(R.id.item_detail_gallery_item_pic_iv, true);
                
                ImageCacheManager.getInstance().display(iv,imginfo.mImageUrl);
            }else if(imginfo.mType == 1)//从本地读取
            {
                ImageView iv =(ImageView) convertView.findViewById(R.id.item_detail_gallery_item_pic_iv);
                // fitWidth runs before mScaleWidth and mScaleHeight are read, so the layout params
                // below use the values it leaves in them.
                imginfo.fitWidth();
                RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(imginfo.mScaleWidth, imginfo.mScaleHeight);
                iv.setLayoutParams(rl);
                ImageView load =(ImageView) convertView.findViewById(R.id.item_detail_gallery_item_loading_iv);
                load.setVisibility(View.GONE);
                // Raises the picture above its siblings in the item layout, as the loading view is
                // hidden.
                iv.bringToFront();
                iv.setImageBitmap(ImageCapture.decodeImageFromLocalFile(imginfo.mImageUrl));
            }
            else if(imginfo.mType == 2)
            {
                ImageView iv =(ImageView) convertView.findViewById(R.id.item_detail_gallery_item_pic_iv);
                ImageView load =(ImageView) convertView.findViewById(R.id.item_detail_gallery_item_loading_iv);
                load.setVisibility(View.GONE);
                iv.bringToFront();
                iv.setImageResource(R.drawable.please_add_image);
            }
            return convertView;
        }
}
