/*
 * Binds ItemDetail search results into ListView rows. When both a maximum and a page size are set,
 * it adds one extra footer row that shows either a loading animation or an end-of-results button.
 * getCount decides whether that footer exists, and getView picks the footer or item layout by
 * position. It builds a fresh footer every time and reuses item rows through a ViewHolder kept as
 * the view tag. Before a recycled view is discarded, its drawables are detached from their
 * callbacks and removed; tags in each row open TagDetailActivity with the item's coordinates, and
 * unbindViewCallback runs a similar detach pass over a ListView's current children.
 */
package com.autonavi.localsearch.listitemadapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.autonavi.localsearch.R;
import com.autonavi.localsearch.TagDetailActivity;
import com.autonavi.localsearch.imagecache.ImageCacheManager;
import com.autonavi.localsearch.model.ItemDetail;
import com.autonavi.localsearch.model.TagDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView的适配器类
 */
public class ItemDetailAdapter extends BaseAdapter implements AbsListView.RecyclerListener{
	/**
	 * Used to start activities from the click listeners and to load the footer animation; also the
	 * source of the LayoutInflater.
	 */
	Context mcontext;                  // Activity 中的Context
	/**
	 * getCount reads this list's size on every layout, so the constructors swap a null argument
	 * for an empty list to keep getCount and getItem from failing.
	 */
	public List<ItemDetail> mItemList; // 包含了条目的信息 
	private LayoutInflater mInflater;
	/**
	 * -1 means no maximum; when this and mPerPage are both other than -1, a footer row exists, and
	 * the footer whose position equals this value is drawn in its finished state.
	 */
	private int mMax=-1;
	/**
	 * Only compared with -1 and 0 in getCount and getView; it is never used in arithmetic here.
	 */
	private int mPerPage=-1;
	/**
	 * Activity class that the footer's end button starts; when it is null the button stays hidden
	 * and its click does nothing.
	 */
	private Class<?> mBtnCls;
	/**
	 * Label for the end button; it must also be non-null for the button to show or act.
	 */
	private String mBtnStr;
	/**
	 * Stays null with the two-argument constructor, which does no harm because that constructor
	 * leaves mPerPage at -1 and nothing in this class changes it, so no footer that would start it
	 * is ever built.
	 */
	public Animation mAnima;        	

	/**
	 * No paging: mMax and mPerPage stay -1, so there is no footer row and no end button.
	 */
	public ItemDetailAdapter(Context cxt,List<ItemDetail> list){
		mcontext = cxt;
		mItemList = list;
		if(mItemList == null)
			mItemList = new ArrayList<ItemDetail>();
		mInflater = (LayoutInflater) cxt
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMax = -1;
		mPerPage = -1;
		mBtnCls = null;
		mBtnStr = null;
	}

	/**
	 * Paging without an end button: the footer shows loading until the end position, and then the
	 * button stays hidden because mBtnCls and mBtnStr are null.
	 */
	public ItemDetailAdapter(Context cxt, List<ItemDetail> list, int max,
			int perpage) {
		mcontext = cxt;
		mItemList = list;
		if(mItemList==null)
			mItemList = new ArrayList<ItemDetail> ();
		mInflater = (LayoutInflater) cxt
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMax = max;
		mPerPage = perpage;
		mAnima = AnimationUtils.loadAnimation(mcontext, R.anim.gallery_loading);
		mBtnCls=null;
		mBtnStr=null;
	}

	/**
	 * 
	 * @param cxt
	 * @param list
	 * @param max
	 *            最大条目数目
	 * @param perpage
	 *            每页条目数目
	 * @param cls      
	 *            加载更多按钮对应的Class
	 * @param btnstr      
	 *            加载更多按钮显示的字符串
	 */

	public ItemDetailAdapter(Context cxt, List<ItemDetail> list, int max,
			int perpage, Class<?> cls, String btnstr) {
		mcontext = cxt;
		mItemList = list;
		if(mItemList==null)
			mItemList = new ArrayList<ItemDetail>();
		mInflater = (LayoutInflater) cxt
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMax = max;
		mPerPage = perpage;
		mAnima = AnimationUtils.loadAnimation(mcontext, R.anim.gallery_loading);
		mBtnCls = cls;
		mBtnStr = btnstr;
	}	
	//获取动画
	public Animation getFootAnim() {
		// Returns null when the adapter was built with the two-argument constructor, since only
		// the paging constructors load it.
		return mAnima;
	}
	//设置最多结果的数目
	public int setMaxNum(int max){
		// Takes effect the next time getView builds the footer, which shows the end state when its
		// position equals this value; returns the value just stored.
		mMax = max;
		return mMax;
	}

	//获取自定义FootView
	private View getLoadingView(){
		// Builds a new footer from R.layout.footview on each call and sets no view tag, so a
		// recycled footer never passes the ViewHolder reuse check in getView.
		View mLoadingView ;
		ImageView loadingImage;
		mLoadingView = (View)mInflater.inflate(R.layout.footview, null);
		// ImageView的动画
		loadingImage = (ImageView)mLoadingView.findViewById(R.id.footview_loading_iv);
		Button endbtn = (Button)mLoadingView.findViewById(R.id.footview_end_btn);
		//设置点击事件
		endbtn.setOnClickListener(
				new View.OnClickListener(){
					public void onClick(View v){
						// The click does nothing unless both a target class and a label were
						// given, which matches the rule in getView that hides the button
						// otherwise.
						if(mBtnCls!=null && mBtnStr!=null){
                            Intent intent = new Intent(mcontext, mBtnCls);
                            mcontext.startActivity(intent);
                                    }
					}
				});
		return mLoadingView;		
	}
	
	@Override
	public int getCount() {
		// Example: max 50, perPage 10 and 20 loaded items give 21 rows, the last being the footer
		// at position 20; with max or perPage at -1, or both at 0, only the 20 items are counted.
		if((mPerPage==0 && mMax==0) || mMax==-1 || mPerPage==-1)
			return mItemList.size();
		else
			return mItemList.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// The footer position has no entry in mItemList, so asking for it here is out of range.
		return mItemList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever items are inserted or removed
		// ahead of a row.
		return position;
	}

	@Override
	public View getView(final int position, View rowView, ViewGroup parent) {
        // footview
		if(position == getCount()-1 && mMax != -1 && mPerPage != -1){
            // The recycled view may be an item row or an old footer, so each id is looked up and
            // null-checked before its drawables lose their callbacks; the view itself is then
            // dropped rather than reused.
            if(rowView!=null){
              // release any resources held by the view
              if(rowView.findViewById(R.id.footview_end_btn) != null
                 && rowView.findViewById(R.id.footview_end_btn).getBackground() != null){
                  rowView.findViewById(R.id.footview_end_btn).getBackground().setCallback(null); 
                  rowView.findViewById(R.id.footview_end_btn).setOnClickListener(null);
                  rowView.findViewById(R.id.footview_end_btn).setBackgroundDrawable(null);
              }
              
              if(rowView.findViewById(R.id.footview_loading_iv) != null
                      && rowView.findViewById(R.id.footview_loading_iv).getBackground() != null){
                  if(((ImageView)rowView.findViewById(R.id.footview_loading_iv)).getDrawable() != null){
                      ((ImageView)rowView.findViewById(R.id.footview_loading_iv)).getDrawable().setCallback(null);
                      ((ImageView)rowView.findViewById(R.id.footview_loading_iv)).setImageDrawable(null);
                  }
                  rowView.findViewById(R.id.footview_loading_iv).getBackground().setCallback(null);
                  rowView.findViewById(R.id.footview_loading_iv).setBackgroundDrawable(null);
              }
              
              if(rowView.findViewById(R.id.item_detail_adapter_tag1) != null
                 && rowView.findViewById(R.id.item_detail_adapter_tag1).getBackground() != null){
                 rowView.findViewById(R.id.item_detail_adapter_tag1).getBackground().setCallback(null);
                 rowView.findViewById(R.id.item_detail_adapter_tag1).setBackgroundDrawable(null);
              }    

              if(rowView.findViewById(R.id.item_detail_adapter_tag2) != null
                      && rowView.findViewById(R.id.item_detail_adapter_tag2).getBackground() != null){
                      rowView.findViewById(R.id.item_detail_adapter_tag2).getBackground().setCallback(null);
                      rowView.findViewById(R.id.item_detail_adapter_tag2).setBackgroundDrawable(null);
              } 
              
              if(rowView.getBackground() != null){
                  rowView.getBackground().setCallback(null);
                  rowView.setBackgroundDrawable(null);
              }
            }
            // Requests a garbage collection on every footer bind, after the old view's drawables
            // have been released.
            System.gc();
		    // A fresh footer is always inflated, so its visibilities and click listener start from
		    // the layout defaults.
		    rowView = getLoadingView();
            final ImageView loadingImage = (ImageView)rowView.findViewById(R.id.footview_loading_iv);
            final Button endbtn = (Button)rowView.findViewById(R.id.footview_end_btn);
    		// End state: with max 20 and all 20 items loaded, the footer sits at position 20 and
    		// shows the end button instead of the loading image.
    		if (position == mMax) {
    			//搜索结束
    			endbtn.setVisibility(View.VISIBLE);
    			loadingImage.setVisibility(View.GONE);
    			//仅在设置了按钮的Class和文字时显示按钮
    			endbtn.setText(mBtnStr);
    			if(mBtnCls==null || mBtnStr==null)
    				endbtn.setVisibility(View.GONE);
    		} else {
    			//加载中
    			loadingImage.startAnimation(mAnima);
    			endbtn.setVisibility(View.GONE);
    			loadingImage.setVisibility(View.VISIBLE);
    			if(position==0)
    				loadingImage.setVisibility(View.GONE);
    			else
    				loadingImage.setVisibility(View.VISIBLE);
    		}            
    		
		}
		//除footview以外的视图的设置
		else{
            ViewHolder holder=null; 
            // Only views carrying a ViewHolder tag are reused; footers have no tag, so a recycled
            // footer falls through to the release-and-inflate path below.
            if(rowView!=null && rowView.getTag()!=null) {
                Log.e("ViewHolder Test","-------------------------------------reuse holder---------------------------------");
                holder = (ViewHolder) rowView.getTag();  
            }  
    		else{                     
    		    // Here rowView is either null or a tagless view such as an old footer; its
    		    // drawables are detached before a new item row replaces it.
    		    if(rowView!=null){
                    // release any resources held by the view
                    if(rowView.findViewById(R.id.footview_end_btn) != null
                       && rowView.findViewById(R.id.footview_end_btn).getBackground() != null){
                        rowView.findViewById(R.id.footview_end_btn).getBackground().setCallback(null); 
                        rowView.findViewById(R.id.footview_end_btn).setOnClickListener(null);
                        rowView.findViewById(R.id.footview_end_btn).setBackgroundDrawable(null);
                    }
                    
                    if(rowView.findViewById(R.id.footview_loading_iv) != null
                            && rowView.findViewById(R.id.footview_loading_iv).getBackground() != null){
                        if(((ImageView)rowView.findViewById(R.id.footview_loading_iv)).getDrawable() != null){
                            ((ImageView)rowView.findViewById(R.id.footview_loading_iv)).getDrawable().setCallback(null);
                            ((ImageView)rowView.findViewById(R.id.footview_loading_iv)).setImageDrawable(null);
                        }
                        rowView.findViewById(R.id.footview_loading_iv).getBackground().setCallback(null);
                        rowView.findViewById(R.id.footview_loading_iv).setBackgroundDrawable(null);
                    }
                    
                    if(rowView.findViewById(R.id.item_detail_adapter_tag1) != null
                       && rowView.findViewById(R.id.item_detail_adapter_tag1).getBackground() != null){
                       rowView.findViewById(R.id.item_detail_adapter_tag1).getBackground().setCallback(null);
                       rowView.findViewById(R.id.item_detail_adapter_tag1).setBackgroundDrawable(null);
                    }

                    if(rowView.findViewById(R.id.item_detail_adapter_tag2) != null
                            && rowView.findViewById(R.id.item_detail_adapter_tag2).getBackground() != null){
                            rowView.findViewById(R.id.item_detail_adapter_tag2).getBackground().setCallback(null);
                            rowView.findViewById(R.id.item_detail_adapter_tag2).setBackgroundDrawable(null);
                    }
                    
                    if(rowView.getBackground() != null){
                        rowView.getBackground().setCallback(null);
                        rowView.setBackgroundDrawable(null);
                    }
                 }  

                Log.e("ViewHolder Test","-------------------------------------create holder---------------------------------");
                rowView = (View)mInflater.inflate(R.layout.item_detail_adapter, null);
    			// Each view is looked up once and kept in the holder, which is stored as the tag
    			// so later binds of a reused row skip these lookups.
    			holder = new ViewHolder();
                holder.itemTag2 = (TextView) rowView.findViewById(R.id.item_detail_adapter_tag2);
    			holder.itemTag1 = (TextView)rowView.findViewById(R.id.item_detail_adapter_tag1);
    			holder.itemNameTv = (TextView)rowView.findViewById(R.id.item_detail_adapter_name_tv);
                holder.itemPOINameTv = (TextView)rowView.findViewById(R.id.item_detail_adapter_address_tv);
    			holder.itemDistTV = (TextView)rowView.findViewById(R.id.item_detail_adapter_distance_tv);
                holder.updateTime = (TextView)rowView.findViewById(R.id.item_update_time_tv);
                holder.mGreateNumtv = (TextView)rowView.findViewById(R.id.item_detail_adapter_goodnum_tv);
                holder.mFavNumtv = (TextView)rowView.findViewById(R.id.item_detail_adapter_favnum_tv);
                holder.mCommentNumtv = (TextView)rowView.findViewById(R.id.item_detail_adapter_commentnum_tv);
                holder.mScoretv = (TextView)rowView.findViewById(R.id.item_detail_adapter_price_tv);
    			rowView.setTag(holder);
    		}	
    		
    		ItemDetail info = mItemList.get(position);
    		// holder is never null at this point, since both branches above set it; a null list
    		// entry skips all binding and leaves the listeners as they were.
    		if(info != null && holder != null) {
                String imageUrl = null;
                // Only the first thumbnail is shown; with no thumbnails, imageUrl stays null.
                if (info.mImageThumbUrl.size() > 0) {
                	imageUrl = info.mImageThumbUrl.get(0);
                    Log.e("reuse holder", "-----------------:" + imageUrl);
                    holder.mImageURL = imageUrl;
                }
                holder.itemNameTv.setText(info.mTitle);
                
                // Both tags are made visible first because a recycled row may have hidden one for
                // an earlier item; a null tag hides it again.
                holder.itemTag1.setVisibility(View.VISIBLE);
                holder.itemTag2.setVisibility(View.VISIBLE);
                if(info.mTag1 != null) {
                    holder.itemTag1.setText(info.mTag1);            
                } else {
                    holder.itemTag1.setVisibility(View.GONE);
                }  
                if(info.mTag2 != null) {
                    holder.itemTag2.setText(info.mTag2);            
                } else {
                    holder.itemTag2.setVisibility(View.GONE);
                }  
                holder.mGreateNumtv.setText(Integer.toString(info.mGood));
                holder.mFavNumtv.setText(Integer.toString(info.mFav));
                holder.mScoretv.setText(Integer.toString(info.mScore));
                // The follower count adds all four ratings: for example, good 3, fav 2, bad 1 and
                // common 4 give "10人关注".
                int commentnum = info.mGood+info.mFav+info.mBad+info.mCommon;
                holder.mCommentNumtv.setText(Integer.toString(commentnum)+"人关注");
                holder.itemDistTV.setText(info.mDistance);
                holder.itemPOINameTv.setText(info.mPoiName);
                holder.updateTime.setText(info.mUpdateTime);
                
                ImageView iv = (ImageView) rowView
                .findViewById(R.id.item_detail_adapter_logo_img);
                // The placeholder replaces the previous row's picture before the cache manager is
                // asked to show imageUrl in this view.
                iv.setImageResource(android.R.drawable.picture_frame);
                ImageCacheManager.getInstance().display(iv, imageUrl);
    		
    		// The listener is replaced on every bind so that it captures the current position; on
    		// click it reads X and Y from mItemList at that position and takes the tag name from
    		// the clicked TextView's text.
    		holder.itemTag1.setOnClickListener(new View.OnClickListener() {
                                                   public void onClick(final View v) {
                                                       Intent i = new Intent(mcontext, TagDetailActivity.class);                                          
                                                       TagDetail tag = new TagDetail();
                                                       tag.X = mItemList.get(position).X;
                                                       tag.Y = mItemList.get(position).Y;                                                       
                                                       tag.mTagName = (String) ((TextView)v).getText().toString();

                                                       i.putExtra("tag", tag);
                                                       mcontext.startActivity(i);
                                                   }
                                               });	
    		holder.itemTag2.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    Intent i = new Intent(mcontext, TagDetailActivity.class);                                          
                    TagDetail tag = new TagDetail();
                    tag.X = mItemList.get(position).X;
                    tag.Y = mItemList.get(position).Y;                                                       
                    tag.mTagName = (String) ((TextView)v).getText().toString();

                    i.putExtra("tag", tag);
                    mcontext.startActivity(i);
                }
            });
    		}
		}
		return rowView;
	}

    //列表项移入回收堆时调用
    @Override
    public void onMovedToScrapHeap(View view) {
        if(view != null){
            // Footer views carry no tag, so holder is null for them; for item rows this only logs
            // the URL and releases nothing.
            ViewHolder holder=(ViewHolder) view.getTag();
            if(holder != null && holder.mImageURL != null){
                Log.e("onMovedToScrapHeap", "-----------------worked:" + holder.mImageURL);
            }
        }
    }

    /**
     * Unbind view callback
     */
    public static void unbindViewCallback(ListView lv){
            // Clears the list's item click listener, then visits children by index up to
            // lv.getCount(); getChildAt returns null for indexes past the attached children, and
            // those are skipped.
            lv.setOnItemClickListener(null);            
            for(int i = 0; i < lv.getCount(); i++){
                if(lv.getChildAt(i) != null){
                    // The else-if chain handles only the first of the four ids found in a child,
                    // so a row containing tag1 has only tag1 released.
                    if(lv.getChildAt(i).findViewById(R.id.item_detail_adapter_tag1) != null){
                        if(lv.getChildAt(i).findViewById(R.id.item_detail_adapter_tag1).getBackground() != null){
                            lv.getChildAt(i).findViewById(R.id.item_detail_adapter_tag1).getBackground().setCallback(null);
                            lv.getChildAt(i).findViewById(R.id.item_detail_adapter_tag1).setBackgroundDrawable(null);
                        }
                    }else if(lv.getChildAt(i).findViewById(R.id.item_detail_adapter_tag2) != null){
                        if(lv.getChildAt(i).findViewById(R.id.item_detail_adapter_tag2).getBackground() != null){
                            lv.getChildAt(i).findViewById(R.id.item_detail_adapter_tag2).getBackground().setCallback(null);
                            lv.getChildAt(i).findViewById(R.id.item_detail_adapter_tag2).setBackgroundDrawable(null);
                        }
                    }else if(lv.getChildAt(i).findViewById(R.id.footview_end_btn) != null){
                      if(lv.getChildAt(i).findViewById(R.id.footview_end_btn).getBackground() != null){  
                        lv.getChildAt(i).findViewById(R.id.footview_end_btn).getBackground().setCallback(null);
                        lv.getChildAt(i).findViewById(R.id.footview_end_btn).setBackgroundDrawable(null);
                       }  
                    }else if(lv.getChildAt(i).findViewById(R.id.footview_loading_iv) != null){
                       if(((ImageView)lv.getChildAt(i).findViewById(R.id.footview_loading_iv)).getDrawable() != null){
                           ((ImageView)lv.getChildAt(i).findViewById(R.id.footview_loading_iv)).getDrawable().setCallback(null);
                           ((ImageView)lv.getChildAt(i).findViewById(R.id.footview_loading_iv)).setImageDrawable(null);
                       }
                       lv.getChildAt(i).findViewById(R.id.footview_loading_iv).getBackground().setCallback(null);
                       lv.getChildAt(i).findViewById(R.id.footview_loading_iv).setBackgroundDrawable(null);
                    }
                    // Each child's own background is detached whichever branch above ran.
                    if(lv.getChildAt(i).getBackground() != null){
                        lv.getChildAt(i).getBackground().setCallback(null);
                        lv.getChildAt(i).setBackgroundDrawable(null);
                    }
                }
            }
    }    
    
	/**
	 * Per-row cache of the item layout's views, stored as the row's tag; mImageURL holds the last
	 * thumbnail URL bound to the row and is read by onMovedToScrapHeap.
	 */
	public static class ViewHolder
	{
	    //标签1和标签2
        TextView  itemTag2;
	    TextView  itemTag1;	    
	    //名称title
	    TextView itemNameTv;
	    //POI名称
	    TextView itemPOINameTv;
	    //距离
	    TextView itemDistTV;
        //收藏数
	    TextView mFavNumtv;
        //点赞数
	    TextView mGreateNumtv;
        //关注人数
	    TextView mCommentNumtv;
        //评分
	    TextView mScoretv;
	    //更新时间
	    TextView updateTime;
        //图片的URL
	    String mImageURL;
	    
	    /**
	     * Returns the stored thumbnail URL, or null if none has been bound to this holder yet.
	     */
	    String getString() {
	        return mImageURL;
	    }
	}
}
