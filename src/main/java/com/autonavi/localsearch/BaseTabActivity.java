/*
 * Base for the tab-hosting screens: before each launch it finishes the embedded tab activities
 * that are not showing and then the one that is, so the tabs' child activities are released before
 * moving on. The tab tags it checks depend on the concrete subclass (search, discovery or user
 * center), and any other subclass only loses its current child. It records itself in LBSApp when
 * created, keeps the root view from setContentView, and in onDestroy detaches drawable callbacks
 * throughout that tree.
 */
package com.autonavi.localsearch;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.autonavi.localsearch.listitemadapter.ItemDetailAdapter;
import com.autonavi.localsearch.listitemadapter.TagListInDiscoveryAdapter;
import com.autonavi.localsearch.map.LBSApp;

/**
 * Tab界面的基类Activity
 */
public class BaseTabActivity extends TabActivity
{
	/**
	 * 实现整个TabActivity的Activity的切换，
	 * 需要当子类Activity切换Tab的时候，处理上一个子类Activity，
	 * 将所有非当前的Activity finish()，以释放资源，需要更改，如果Activity较多，逻辑会显著加大。
	 */
	@Override
	public void startActivity(Intent intent)
	{
		// Search hosts the tags search, line and bus; with line showing, search and bus are
		// finished if they exist.
		if(this instanceof SearchTabActivity){
			
			//结束当前Tab以外的其他子Activity
			if(getCurrentActivity() == getLocalActivityManager().getActivity("line"))
			{
				// getActivity returns null for a tag that was never started, which is why each
				// finish is guarded.
				if(getLocalActivityManager().getActivity("search")!=null)
				{
					getLocalActivityManager().getActivity("search").finish();
				}
				if(getLocalActivityManager().getActivity("bus")!=null)
				{
					getLocalActivityManager().getActivity("bus").finish();
				}
			}
			else if(getCurrentActivity() == getLocalActivityManager().getActivity("bus"))
			{
				if(getLocalActivityManager().getActivity("search")!=null)
				{
					getLocalActivityManager().getActivity("search").finish();
				}
				if(getLocalActivityManager().getActivity("line")!=null)
				{
					getLocalActivityManager().getActivity("line").finish();
				}
			}
			else
			{
				// Any other current tab, search included, leaves line and bus to be finished here,
				// and the showing one is finished below.
				if(getLocalActivityManager().getActivity("line")!=null)
				{
					getLocalActivityManager().getActivity("line").finish();
				}
				if(getLocalActivityManager().getActivity("bus")!=null)
				{
					getLocalActivityManager().getActivity("bus").finish();
				}
			}
		}
		// Discovery has two tabs, hot and near, so whichever is not showing is finished.
		if(this instanceof DiscoveryTabActivity){
			
			if(getCurrentActivity() == getLocalActivityManager().getActivity("hot"))
			{
				if(getLocalActivityManager().getActivity("near")!=null)
				{
					getLocalActivityManager().getActivity("near").finish();
				}
			}
			else
			{
				if(getLocalActivityManager().getActivity("hot")!=null)
				{
					getLocalActivityManager().getActivity("hot").finish();
				}
			}
		}
		// User center has five tabs: fav, good, common, bad and private. Each branch finishes the
		// four that are not showing; for example, with good showing, fav, common, bad and private
		// are finished if started. A current activity matching none of them finishes nothing here.
		if(this instanceof UserCenterActivity){
			
			if(getCurrentActivity() == getLocalActivityManager().getActivity("fav"))
			{
				if(getLocalActivityManager().getActivity("good")!=null)
				{
					getLocalActivityManager().getActivity("good").finish();
				}
				if(getLocalActivityManager().getActivity("common")!=null)
				{
					getLocalActivityManager().getActivity("common").finish();
				}
				if(getLocalActivityManager().getActivity("bad")!=null)
				{
					getLocalActivityManager().getActivity("bad").finish();
				}
				if(getLocalActivityManager().getActivity("private")!=null)
				{
					getLocalActivityManager().getActivity("private").finish();
				}
			}else if(getCurrentActivity() == getLocalActivityManager().getActivity("good"))
			{
				if(getLocalActivityManager().getActivity("fav")!=null)
				{
					getLocalActivityManager().getActivity("fav").finish();
				}
				if(getLocalActivityManager().getActivity("common")!=null)
				{
					getLocalActivityManager().getActivity("common").finish();
				}
				if(getLocalActivityManager().getActivity("bad")!=null)
				{
					getLocalActivityManager().getActivity("bad").finish();
				}
				if(getLocalActivityManager().getActivity("private")!=null)
				{
					getLocalActivityManager().getActivity("private").finish();
				}
			}else if(getCurrentActivity() == getLocalActivityManager().getActivity("common"))
			{
				if(getLocalActivityManager().getActivity("good")!=null)
				{
					getLocalActivityManager().getActivity("good").finish();
				}
				if(getLocalActivityManager().getActivity("fav")!=null)
				{
					getLocalActivityManager().getActivity("fav").finish();
				}
				if(getLocalActivityManager().getActivity("bad")!=null)
				{
					getLocalActivityManager().getActivity("bad").finish();
				}
				if(getLocalActivityManager().getActivity("private")!=null)
				{
					getLocalActivityManager().getActivity("private").finish();
				}
			}else if(getCurrentActivity() == getLocalActivityManager().getActivity("bad"))
			{
				if(getLocalActivityManager().getActivity("good")!=null)
				{
					getLocalActivityManager().getActivity("good").finish();
				}
				if(getLocalActivityManager().getActivity("common")!=null)
				{
					getLocalActivityManager().getActivity("common").finish();
				}
				if(getLocalActivityManager().getActivity("fav")!=null)
				{
					getLocalActivityManager().getActivity("fav").finish();
				}
				if(getLocalActivityManager().getActivity("private")!=null)
				{
					getLocalActivityManager().getActivity("private").finish();
				}
			}else if(getCurrentActivity() == getLocalActivityManager().getActivity("private"))
			{
				if(getLocalActivityManager().getActivity("good")!=null)
				{
					getLocalActivityManager().getActivity("good").finish();
				}
				if(getLocalActivityManager().getActivity("common")!=null)
				{
					getLocalActivityManager().getActivity("common").finish();
				}
				if(getLocalActivityManager().getActivity("bad")!=null)
				{
					getLocalActivityManager().getActivity("bad").finish();
				}
				if(getLocalActivityManager().getActivity("fav")!=null)
				{
					getLocalActivityManager().getActivity("fav").finish();
				}
			}
		}
	  
	    
		// The showing child is finished last, after its siblings, and only then is the intent
		// launched.
		if(getLocalActivityManager().getCurrentActivity()!=null){
			  getCurrentActivity().finish();
		}
	    super.startActivity(intent) ;
	   
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Published so app-wide code can reach the foreground screen.
		LBSApp.getApp().mCurrentActivity = this;
	}
    /**
	 * 重载了onResume方法，主要是添加GC回收调用
	 */
	@Override
	protected void onResume()
	{
		// System.gc only asks the runtime for a collection.
		System.gc();
		super.onResume();
	}
	
	/**
	 * 重写了Stop（）方法，
	 * 主要目的：回收内存
	 */
	@Override
	protected void onStop() { 
		System.gc();
		super.onStop();
	}
	 @Override
   public void setContentView(int layoutResID) 
   {  
        // Inflating with a null root ignores the root's layout_ attributes, and the root must be a
        // ViewGroup for the cast.
        LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(this);  
        ViewGroup mainView = (ViewGroup) inflater.inflate(layoutResID, null);  
        setContentView(mainView);      
   }  
   
    private ViewGroup m_contentView = null;
      
    @Override
	public void setContentView(View view) {                    
        super.setContentView(view);
                  
        // Kept so onDestroy can walk the same tree.
        m_contentView = (ViewGroup) view;
    }  
    
    
    @Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {                    
        super.setContentView(view, params);
                  
        m_contentView = (ViewGroup) view;
    }  

    /**
	 * 重载了destroy（）方法，
	 * 目的是销毁当前Activity，并且回收内存
	 */
	@Override
	protected void onDestroy() {
		Log.i("clearLayout", "destroy");
		super.onDestroy();
		
		// Detaches drawables from the whole content tree after the framework has destroyed the
		// activity, then drops the reference.
		unbindDrawables(m_contentView);
		m_contentView = null;
		
	   System.gc();
	}
	

	 
	 /**
	  * Same depth-first walk as in the plain base screen: it clears background and image drawable
	  * callbacks, recurses into children, gives ListViews with the two known adapters their own
	  * unbinding, and empties every other non-adapter group, since AdapterView rejects
	  * removeAllViews.
	  */
	 private void unbindDrawables(View view) {
		if (view.getBackground() != null) {
			Log.d("clearLayout-unbind-callback", "class:"+view.getClass().toString()+":content:"+ view.getContext().toString());
			view.getBackground().setCallback(null);
			view.setBackgroundDrawable(null);
		}
		if (view instanceof ImageView)
		{
			if (((ImageView)view).getDrawable() != null) {
				((ImageView)view).getDrawable().setCallback(null);
				((ImageView)view).setImageDrawable(null);
			}
		}
		if (view instanceof ViewGroup) 
		{
			// Children are unbound before their parent group is emptied.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			if(view instanceof AdapterView)
			{
				if(view instanceof ListView)
				{
					if(((ListView)view).getAdapter()instanceof ItemDetailAdapter)
					{
						// Only these two adapter types have an unbinding step; other ListView
						// adapters are left as they are.
						Log.e("unbindListViewCallback", view.toString());
						ItemDetailAdapter.unbindViewCallback((ListView)view);
					}
					else if(((ListView)view).getAdapter() instanceof TagListInDiscoveryAdapter)
					{
						Log.e("unbindListViewCallback", view.toString());
						TagListInDiscoveryAdapter.unbindViewCallback((ListView)view);
					}
				}
			}
			else
				((ViewGroup) view).removeAllViews();
		}
	}

}
