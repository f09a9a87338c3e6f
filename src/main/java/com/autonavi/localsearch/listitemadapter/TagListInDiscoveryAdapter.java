/*
 * Adapts a list of TagDetail entries to ListView rows, each showing a tag name and a
 * count-and-score line, with an optional extra footer row at the end. The footer exists only when
 * both mMax and mPerPage are non-zero; getCount then adds one row, and getView builds the footer
 * for the last position. Before a fresh row or footer is inflated, getView strips drawable
 * callbacks, listeners and backgrounds from a recycled view it cannot reuse. unbindViewCallback
 * does the same for the attached children of a ListView.
 */
package com.autonavi.localsearch.listitemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.autonavi.localsearch.R;
import com.autonavi.localsearch.model.TagDetail;

import java.util.List;

public class TagListInDiscoveryAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	
	private List<TagDetail> mTagList;
	
	/**
	 * mMax is also compared with the footer's position to choose between the spinner and the
	 * end-of-results text.
	 */
	private int mMax = 0;     /* 默认为0，则默认不显示得到足迹上限 */
	private int mPerPage = 0; /* 默认为0，则默认不显示得到足迹上限 */
	
	public TagListInDiscoveryAdapter(Context context, List<TagDetail> tagList) {
		this.mContext = context;
		this.mTagList = tagList;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mMax = 0;
		mPerPage = 0;
	}
	
	public TagListInDiscoveryAdapter(Context context, List<TagDetail> tagList, int max, int perPage) {
		
		this.mContext = context;
		this.mTagList = tagList;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mMax = max;
		this.mPerPage = perPage;
	}
		
	/**
	 * Setting it to 0 removes the footer row. This method does not call notifyDataSetChanged, so a
	 * caller that needs the row count updated at once must call it.
	 */
	public int setMaxNum(int count)
    {
    	return this.mMax = count;
    }
	
	@Override
	public int getCount() {
		// With either limit at zero no footer is shown and the count is just the list size; if
		// both are non-zero, one row is added, e.g. 10 tags give 11 rows.
		if (mPerPage == 0 || mMax == 0) {
			return mTagList.size();
		}
		else {
			return mTagList.size() + 1;
		}
	}

	@Override
	public Object getItem(int position) {		
		// Valid only for tag rows; at the footer position, which equals the list size, List.get
		// throws IndexOutOfBoundsException.
		return mTagList.get(position);
	}

	@Override
	public long getItemId(int position) {		
		return position;
	}
	
	private View getLoadingView(){
		// Inflated with no parent, so the XML root's layout params are not resolved against the
		// ListView.
		View view = mInflater.inflate(R.layout.footview,null);
		ImageView loadingImageView = (ImageView)view.findViewById(R.id.footview_loading_iv);
		Button moreButton = (Button) view.findViewById(R.id.footview_end_btn);
		return view;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// holder is assigned only on the tag-row branch.
		ViewHolder holder;
		/* 最后一个位置为footView, mMax为0则默认不显示footView */
        if(position == getCount()-1&&mMax!=0&&this.mPerPage!=0){ 
        	/* 防止内存泄露 */
			if (convertView!=null) {
				// A recycled view may be an old tag row or an old footer, so each lookup is
				// null-checked. Clearing drawable callbacks and the button listener drops
				// references from those objects back to the view before it is replaced.
				if(convertView.findViewById(R.id.footview_end_btn)!=null) {
					if (convertView.findViewById(R.id.footview_end_btn).getBackground()!=null) {
						convertView.findViewById(R.id.footview_end_btn).getBackground().setCallback(null);
						convertView.findViewById(R.id.footview_end_btn).setOnClickListener(null);
						convertView.findViewById(R.id.footview_end_btn).setBackgroundDrawable(null);
					}
				}
				if (convertView.findViewById(R.id.footview_loading_iv)!=null) {
					if (convertView.findViewById(R.id.footview_loading_iv).getBackground()!=null) {
						if (((ImageView)convertView.findViewById(R.id.footview_loading_iv)).getDrawable()!=null) {
							((ImageView)convertView.findViewById(R.id.footview_loading_iv)).getDrawable().setCallback(null);
							((ImageView)convertView.findViewById(R.id.footview_loading_iv)).setImageDrawable(null);
						}
						convertView.findViewById(R.id.footview_loading_iv).getBackground().setCallback(null);
						((ImageView)convertView.findViewById(R.id.footview_loading_iv)).setBackgroundDrawable(null);
					}
				}
				
	        	if (convertView.getBackground() != null) {
        			convertView.getBackground().setCallback(null);
        			convertView.setBackgroundDrawable(null);
        		}	
			}
			// Requests a collection after the old view's drawables are released; the JVM is free
			// to ignore the request.
			System.gc();
        	// The footer is always freshly inflated, never reused. It carries no ViewHolder tag,
        	// and that missing tag is how the tag-row branch knows to reject it as a recycled
        	// view.
        	convertView = getLoadingView();
        	
        	/* 显示底部旋转动画，或提示按钮 */
        	ImageView spinner = (ImageView) convertView.findViewById(R.id.footview_loading_iv);
			Button moreButton = (Button) convertView.findViewById(R.id.footview_end_btn);
        	// The footer's position equals the list size, so this holds when the list has exactly
        	// mMax tags; for example, mMax 20 with 20 tags puts the footer at position 20, showing
        	// the non-clickable text instead of the spinner.
        	if(position==mMax){
            	moreButton.setVisibility(View.VISIBLE);
            	spinner.setVisibility(View.GONE);
            	moreButton.setClickable(false);
            	moreButton.setText("可在输入框中搜索更多...");
            	
            } else {
            	// Any other footer position means more rows may still be loading, so the spinner
            	// is animated and the button is hidden.
            	Animation spinnerAniamation = AnimationUtils.loadAnimation(mContext, R.anim.gallery_loading);
            	spinner.startAnimation(spinnerAniamation);
            	moreButton.setVisibility(View.GONE);
            	spinner.setVisibility(View.VISIBLE);
            	// Position 0 means the list is empty and the footer is the only row; this is
            	// treated as the first load, so the spinner is hidden even though its animation
            	// was started.
            	if(position==0){ 
            		/*第一次加载，不需要显示进度条*/
            		spinner.setVisibility(View.GONE);
                }else{
                	spinner.setVisibility(View.VISIBLE);
                }	
            }
		} else {
			/* listView的复用技术 */
			if (convertView == null || convertView.getTag() == null) {
				/* 防止内存泄露 */
				if (convertView!=null) {
					// A non-null view reaches here only without a ViewHolder tag, that is, as an
					// old footer, so its drawables are released the same way before a tag row is
					// inflated.
					if(convertView.findViewById(R.id.footview_end_btn)!=null) {
						if (convertView.findViewById(R.id.footview_end_btn).getBackground()!=null) {
							convertView.findViewById(R.id.footview_end_btn).getBackground().setCallback(null);
							convertView.findViewById(R.id.footview_end_btn).setOnClickListener(null);
							convertView.findViewById(R.id.footview_end_btn).setBackgroundDrawable(null);
						}
					}
					if (convertView.findViewById(R.id.footview_loading_iv)!=null) {
						if (convertView.findViewById(R.id.footview_loading_iv).getBackground()!=null) {
							if (((ImageView)convertView.findViewById(R.id.footview_loading_iv)).getDrawable()!=null) {
								((ImageView)convertView.findViewById(R.id.footview_loading_iv)).getDrawable().setCallback(null);
								((ImageView)convertView.findViewById(R.id.footview_loading_iv)).setImageDrawable(null);
							}
							convertView.findViewById(R.id.footview_loading_iv).getBackground().setCallback(null);
							((ImageView)convertView.findViewById(R.id.footview_loading_iv)).setBackgroundDrawable(null);
						}
					}
		        	if (convertView.getBackground() != null) {
	        			convertView.getBackground().setCallback(null);
	        			convertView.setBackgroundDrawable(null);
	        		}	
				}
				
				// The holder caches both TextViews so that reused rows skip findViewById.
				convertView = mInflater.inflate(R.layout.tag_detail_adapter, null);
				holder = new ViewHolder();
				holder.tagNameTv = (TextView) convertView.findViewById(R.id.tag_detail_adapter_name_tv);
				holder.tagCount = (TextView) convertView.findViewById(R.id.tag_detail_adapter_count_tv);
				convertView.setTag(holder);
			} else {
				// Only this branch sets a tag, so the cast to ViewHolder holds.
				holder = (ViewHolder) convertView.getTag();
			}
			
			// position is below the list size here, because the last row is routed to the footer
			// whenever both limits are set.
			TagDetail item = mTagList.get(position);
			float[] location = new float[1];
	        location[0] = 0;
			// A null entry leaves a reused row showing the text it last displayed.
			if (item != null) {
				
				holder.tagNameTv.setText(item.mTagName);
				
				int count = item.mCount;
				int score = item.mScore;
				// For example, mCount 12 and mScore 85 give "12项|85分".
				String str = count + "项|" + score + "分";
				holder.tagCount.setText(str);
			}

		}
		return convertView;
	}
	
	/**
	 * Removes the item click listener and releases drawables on rows. The loop runs to the
	 * adapter's item count, but getChildAt indexes only attached children, so indexes beyond them
	 * return null and are skipped.
	 */
	public static void unbindViewCallback(ListView listView) {
		listView.setOnItemClickListener(null );
		for (int i = 0; i < listView.getCount(); i++) {
			if (listView.getChildAt(i)!=null) {
				// The button branch and the spinner branch are exclusive: a child that has the
				// button does not go through the spinner clean-up.
				if (listView.getChildAt(i).findViewById(R.id.footview_end_btn)!=null) {
					if (listView.getChildAt(i).findViewById(R.id.footview_end_btn).getBackground()!=null) {
						listView.getChildAt(i).findViewById(R.id.footview_end_btn).getBackground().setCallback(null);
						listView.getChildAt(i).findViewById(R.id.footview_end_btn).setBackgroundDrawable(null);
					}
				}else if (listView.getChildAt(i).findViewById(R.id.footview_loading_iv)!=null) {
					if (((ImageView)listView.getChildAt(i).findViewById(R.id.footview_loading_iv)).getDrawable()!=null) {
						((ImageView)listView.getChildAt(i).findViewById(R.id.footview_loading_iv)).getDrawable().setCallback(null);
						((ImageView)listView.getChildAt(i).findViewById(R.id.footview_loading_iv)).setImageDrawable(null);
					}
					listView.getChildAt(i).findViewById(R.id.footview_loading_iv).getBackground().setCallback(null);
					((ImageView)listView.getChildAt(i).findViewById(R.id.footview_loading_iv)).setBackgroundDrawable(null);
				}
				
	        	if (listView.getChildAt(i).getBackground() != null) {
	        		listView.getChildAt(i).getBackground().setCallback(null);
	        		listView.getChildAt(i).setBackgroundDrawable(null);
        		}
			}
			
		}
	}

	/**
	 * Caches a tag row's two TextViews and is stored as the row's tag, which lets getView tell tag
	 * rows from footers.
	 */
	private class ViewHolder {
		TextView tagNameTv;
		TextView tagCount;
	}

}
