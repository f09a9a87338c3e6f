/*
 * Base for the app's ordinary screens, fixing the setup order in onCreate: hide the title, inflate
 * the layout from getContentAreaLayoutId, call initComponent, set the geometry string, call
 * initData, then publish the screen size and itself into the LBSApp singleton. Each startActivity
 * call finishes this screen first, and finish runs saveBundle unless doBack has cleared
 * mNeedSaveBundle, so forward navigation saves state and back navigation does not. The root view
 * kept by setContentView is walked in onDestroy. Back presses go through doBack, which reopens the
 * screen popped from the app's page stack.
 */
package com.autonavi.localsearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.autonavi.localsearch.common.Alerts;
import com.autonavi.localsearch.common.NetworkUtil;
import com.autonavi.localsearch.listitemadapter.ItemDetailAdapter;
import com.autonavi.localsearch.listitemadapter.TagListInDiscoveryAdapter;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.map.MapViewActivity;

/**
 * BaseActivity提供接口由子Activity实现
 * */ 
public abstract class BaseActivity extends Activity
{
	public static final String TAG="BASEACTIVITY";
	
	protected abstract void initComponent();
	
	protected abstract void initData();
	
	/**
	 * 当前选中的几何对象字符串，请求服务时使用
	 */
	public String mGeoObj;
	/**
	 * String concatenation converts the app-wide current geometry object to text, so a null
	 * becomes the text "null".
	 */
	public void setGeoObj()
	{
		
		mGeoObj = "" + LBSApp.mMapData.mCurGeoObject;		
	}
	
	public void setGeoObj(String obj)
	{		
		mGeoObj = "" + obj;		
	}
	
	public void setGeoObj(double lat, double lng)
	{
		mGeoObj = LBSApp.getApp().getGeoObjByCoord(lat, lng);
	}
	
	/**
	 * Cleared by doBack so that the finish reached during back navigation skips saveBundle.
	 */
	private boolean mNeedSaveBundle = true;
	
	private ViewGroup m_contentView = null;
	/**
	 *Activity在切换调用的接口
	 */
	@Override
	public void startActivity(Intent intent) 
	{
		// Finishing before the launch makes the new screen replace this one instead of stacking on
		// it, and finish also triggers saveBundle when it is enabled.
		this.finish(); 
		super.startActivity(intent);
	}
	
	public boolean setNeedSaveBundle(boolean flag)
	{
		mNeedSaveBundle = flag;
		return flag;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		System.gc();
	}

	@Override
	protected void onResume()
	{
		System.gc();
		super.onResume();
	}
	
	public abstract void saveBundle();
	@Override
	public void finish() {
		if (mNeedSaveBundle)
		{
			saveBundle();
		}
		super.finish();
	    System.gc();
	}

	@Override
	protected void onStop() { 
		System.gc();
		super.onStop();
	}
	 /**
    * 加载布局并设置为内容视图
    * @param layoutResID 布局文件
    */
	@Override
   public void setContentView(int layoutResID) 
   {  
        // Inflating with a null root ignores the root's layout_ attributes, and the root must be a
        // ViewGroup or the cast throws; routing through setContentView(View) records it in
        // m_contentView.
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup mainView = (ViewGroup) inflater.inflate(layoutResID, null);  
        setContentView(mainView);      
   } 
    
	@Override
	public void setContentView(View view) 
	{                    
		super.setContentView(view);
		m_contentView = (ViewGroup) view;
	}  
	    
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) 
	{                    
		super.setContentView(view, params);
		m_contentView = (ViewGroup) view;
	}  
	
	@Override
	protected void onDestroy() 
	{
		Log.i("clearLayout", "destroy");
		super.onDestroy();
		
		// If no setContentView overload ran, the field is still null and the walk is skipped.
		if (m_contentView != null)
		{
			unbindDrawables(m_contentView);
		}
		m_contentView = null;
		
	   System.gc();
	}
	/**
	 * 递归解除View及其子View的Drawable回调
	 * @param view
	 */
	private void unbindDrawables(View view) 
	{
		// Children are unbound before their parent is handled. Adapter views are kept out of
		// removeAllViews because AdapterView throws UnsupportedOperationException for it, while
		// every other group is emptied after its children are unbound.
		if (view.getBackground() != null) 
		{
			Log.d("clearLayout-unbind-callback", "class:"+view.getClass().toString()+":content:"+ view.getContext().toString());
			view.getBackground().setCallback(null);
			view.setBackgroundDrawable(null);
		}
		if (view instanceof ImageView)
		{
			if (((ImageView)view).getDrawable() != null) 
			{
				((ImageView)view).getDrawable().setCallback(null);
				((ImageView)view).setImageDrawable(null);
			}
		}
		if (view instanceof ViewGroup) 
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) 
			{
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			//如果是AdapterView
			if(view instanceof AdapterView)
			{
				//如果是listview
				if(view instanceof ListView)
				{
					//如果adapter是ItemDetailAdapter
					if(((ListView)view).getAdapter()instanceof ItemDetailAdapter)
					{
						// Only ListViews whose adapter is one of these two types get the
						// adapter-specific unbinding; other adapter views keep their rows.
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
	/**
	 * 递归清空View及其子View的Drawable
	 * @param view
	 */
	 private void nullViewDrawablesRecursive(View view)
	 { 
		 if (view != null) 
		 { 
		 	try
		 	{ 
			 // A leaf view fails this cast and the empty catch skips straight to clearing it, so
			 // children are cleared before their parent.
			 ViewGroup viewGroup = (ViewGroup) view; 
				 int childCount = viewGroup.getChildCount(); 
					 for (int index = 0; index < childCount; index++) 
					 { 
						 View child = viewGroup.getChildAt(index); 
						 nullViewDrawablesRecursive(child); 
					 } 
			} 
		 	catch (Exception e)
		 	{ 
		 	} 
		 	nullViewDrawable(view); 
		 } 
	 }
	 /**
	 * 清空单个View的背景和图片
	 * @param view
	 */
	 private void nullViewDrawable(View view) 
	 { 
		
		 Log.i("clearLayout", "class:"+view.getClass().toString()+":content:"+ view.getContext().toString());
		 
		 try{
			 view.setBackgroundDrawable(null); 
		 	} 
		 	catch (Exception e){ 
		 	} 
		 	// The ImageView cast throws for other views and the empty catch makes that a no-op, so
		 	// every view loses its background but only images lose their source.
		 	try 
		 	{ 
		 		ImageView iv = (ImageView) view; 
		 		iv.setImageDrawable(null); 
		 		iv.setBackgroundDrawable(null); 
		 	} 
		 	catch (Exception e)
		 	{ 
		 	} 
	 }
	 /**
	 * 骨架Activity的内容区填充。
	 * @param savedInstanceState 保存上次闭合退出时的Activity所传送的Bundle 
	 */
	 @Override
	 protected void onCreate(Bundle savedInstanceState) 
	 {
		// requestWindowFeature must run before any content view is set, which is why it comes
		// before the layout inflation.
		super.onCreate(savedInstanceState);
		/**去掉标题栏*/
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		/**通过getContentAreaLayoutId函数来设置Activity的内容区视图*/
	   if (getContentAreaLayoutId() != 0) 
	   {
		   // A zero id skips inflation and leaves content setup to the subclass.
		   setContentView(getContentAreaLayoutId());
	   }
	   /**initComponent()接口，需要实现用给自Activity的内容区视图*/
	   initComponent();
	   /**设置当前Activity所选中的几何对象*/
	   setGeoObj();
	   /**initData() 需要实现框架Activity的数据填充*/
	   initData();
	   /**获取框架Activity的显示分辨率的宽高*/
	   Display display = getWindowManager().getDefaultDisplay();
	   // Screen size and the current activity are shared through LBSApp and refreshed each time a
	   // screen is created.
	   LBSApp.getApp().mScreenWidth = display.getWidth();
	   LBSApp.getApp().mScreenHeight = display.getHeight();
	   /**设置框架Activity的当前界面*/
	   LBSApp.getApp().mCurrentActivity = this;
	}
	
	protected void showDataEmpty()
	{
		Toast.makeText(this, getString(R.string.no_data), Toast.LENGTH_SHORT).show();
	}
	
	protected void showNetworkError()
	{
		Toast.makeText(this, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 验证网络是否可用，不可用时弹出网络设置对话框
	 */
	protected boolean checkNetwork()
	{
		// Callers get false when the dialog was raised, so they can skip their request.
		boolean result = true;
		if (!NetworkUtil.isNetworkAvailable(this))
		{
			showDialog(10009);
			result = false;
		}
		return result;
	}

	 /**
	 * 根据id创建对话框（网络设置、退出确认、无关键字提示）。
	 * @param id 以此判断是对话框的内容。
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) 
		{
			// Ids 10009 and 1501 map to the same dialog.
			case 10009:
			case 1501:
				dialog = Alerts.showDialog(
						getString(R.string.dialog_title_prompt),
						getString(R.string.network_setting), this);
				break;			
			// On OK, the app-wide exit runs, then this process is killed and System.exit is
			// called; Cancel only dismisses.
			case 1503:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(" " + getString(R.string.dialog_exit_prompt) + "   ");
				builder.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) 
					{
						LBSApp.getApp().exit();
						
						int pid = android.os.Process.myPid();
		                android.os.Process.killProcess(pid);

					    System.exit(0);
					}
				});
				builder.setNegativeButton(getString(R.string.btn_cancel), null);
				dialog = builder.create();
				break;
			case 10010:
				dialog = Alerts.noticeDialog(
						getString(R.string.nokeyword),
						this);
				break;
			default :
				// Unknown ids fall back to Activity, which returns null.
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	   /**
	 * 填充子Activity的接口
	 */
	protected abstract int getContentAreaLayoutId();
	
	
	/**
	 * 处理返回：按页面栈回退，栈空时回到首页
	 */
	protected void doBack(){
		LBSApp.getApp().simpleMangerStack();
		// Back navigation must not persist this screen, so saveBundle is turned off before any
		// finish below.
		mNeedSaveBundle = false;
		if (LBSApp.getApp().getStackSize() > 0) 
		{
			Pair<Class<?>, Bundle> entry = LBSApp.getApp().pop();
			if (entry != null) 
			{
				// Returning to the map uses the default back behavior instead of relaunching it;
				// because mNeedSaveBundle is false, the finish this triggers skips saveBundle.
				if (entry.first.equals(MapViewActivity.class))
				{
					super.onBackPressed();
				}
				else 
				{
					Intent i = new Intent(this, entry.first);
					if (entry.second != null) 
					{
						i.putExtras(entry.second);
					}
					// CLEAR_TOP reuses an existing instance in the task and finishes what sits
					// above it; the overridden startActivity also finishes this screen.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			}
		} 
		else 
		{
			Intent i = new Intent(this, HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	}
	
	@Override
	public void onBackPressed() {
		doBack();
	}
}
