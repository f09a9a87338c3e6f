/*
 * Splash screen that shows a status text while a location lookup runs, then opens a helper screen
 * on first start or the home screen otherwise. Three one-shot Timer tasks post messages to
 * mHandler: a timeout after 20 s, a dot append every 500 ms and a text reset every 2000 ms, and
 * the last two reschedule themselves from the handler. A location-done message (256) or the
 * timeout message cancels the timers and opens the next screen. mAlreadyOpenHome makes sure at
 * most one screen is opened. The tasks call mHandler, so initData must assign it before the first
 * task fires at 500 ms.
 */
package com.autonavi.localsearch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.model.SimpleDic;
import com.autonavi.search.location.ApsLocationThread;
import com.autonavi.search.location.SMailLocationManager;

import dalvik.system.VMRuntime;

import java.util.Timer;
import java.util.TimerTask;

public class StartActivity extends BaseActivity {
    private Handler mHandler;
    /**
     * 12 * 1024 * 1024 = 12582912 bytes, passed to VMRuntime in initComponent.
     */
    private static final int CWJ_HEAP_SIZE = 12 * 1024 * 1024;
    
    /**
     * Each Timer runs its tasks on its own thread. A cancelled Timer throws if scheduled again, so
     * cancelled timers are set to null and every later schedule call checks for null first.
     */
    private Timer mTimerAddDot=new Timer();
    private Timer mTimerTimeout= new Timer();
    private Timer mTimerFreshText=new Timer();
    
    private MyTimerTaskAddDot mTaskAddDot;
    private MyTimerTaskFreshText mTaskFreshText;
    private MyTimerTaskTimeout mTaskTimeout;
    
    /**
     * Set once a next screen is opened or the activity is destroyed, so a late message cannot
     * start a second activity.
     */
    boolean mAlreadyOpenHome=false;
    
    /**
     * mStrHold is the base status text; mStrNow is that text plus the dots added so far.
     */
    String mStrHold;
    String mStrNow;
    
    private TextView mTextview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Stops all timer threads and drops every pending message (the null argument removes all),
        // so nothing updates the view after destruction.
        if(mTimerAddDot !=null)
        {
            mTimerAddDot.cancel();
            mTimerAddDot =null;
        }
        if(mTimerFreshText !=null)
        {
            mTimerFreshText.cancel();
            mTimerFreshText =null;
        }
        if(mTimerTimeout !=null)
        {
            mTimerTimeout.cancel();
            mTimerTimeout =null;
        }
        if(mHandler !=null)
        {
            mHandler.removeCallbacksAndMessages(null);
        }
        mAlreadyOpenHome=true;
        super.onDestroy();
    }

    @Override
    protected int getContentAreaLayoutId() {
        return R.layout.startactivity;
    }

    @Override
    protected void initComponent() {
        // Schedules the first round of tasks before the text view is looked up; the earliest task
        // runs 500 ms later.
        StartTimer();
        mStrHold ="定位中";
        mStrNow = mStrHold;
        mTextview = (TextView) findViewById( R.id.startactivity_text );
        mTextview.setText(mStrNow);
        
        VMRuntime.getRuntime().setMinimumHeapSize(CWJ_HEAP_SIZE);
    }

    @Override
    protected void initData() {
    	// Created without a Looper argument, so it handles messages on the thread that runs
    	// initData. Timer tasks reach the view only by posting here.
    	mHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
            	//定位完成事件
            	if(msg.what==256)
            	{
            		//删除定位失败超时消息
            		removeMessages(65554);
            		//如果规定时间内未能取消定位中的文字提示，则此处取消
            		mStrHold ="定位完毕";
            		// Removing the queued timeout first keeps the timeout branch from also running
            		// after a successful location.
            		mStrNow = mStrHold;
                    mTextview.setText(mStrNow);
                    
                    LBSApp.getApp().buildMyLocationGeoObj();
                    LBSApp.getApp().fetchMyCityCode();
                    LBSApp.mMapData.changeToMyGeoObj();
                    
            		//取消所有定时器与定时器任务
            		if(mTimerAddDot !=null)
            		{
            			if(mTaskAddDot !=null)
            			{
            				mTaskAddDot.cancel();
            				mTaskAddDot =null;
            			}
            			mTimerAddDot.cancel();
            			mTimerAddDot =null;
            		}
            		if(mTimerFreshText !=null)
            		{
            			if(mTaskFreshText !=null)
            			{
            				mTaskFreshText.cancel();
            				mTaskFreshText =null;
            			}
            			mTimerFreshText.cancel();
            			mTimerFreshText =null;
            		}
            		if(mTimerTimeout!=null)
            		{
            			if(mTaskTimeout !=null)
            			{
            				mTaskTimeout.cancel();
            			}
            			// The timeout task is cancelled but not nulled; its timer is dropped, so
            			// the task is not reused.
            			mTimerTimeout.cancel();
            			mTimerTimeout =null;
            		}
            		
            		// On first start the helper screen opens; otherwise the home screen opens, in
            		// either case only if neither has opened yet.
            		if(!mAlreadyOpenHome && LBSApp.getApp().isFirstStart())
            		{
            			openHelperActivity();
            		}
            		else
            		{
            			if(!mAlreadyOpenHome)
            			{
            				openHomeActivity();
            			}
            		}
            		mAlreadyOpenHome=true;
            	    
            	}
            	//定位超时事件
            	if(msg.what ==65554 )
            	{
            		// This branch leaves mTimerTimeout alone because its single task has already
            		// run; onDestroy cancels it later.
            		mStrHold ="定位超时！";
            		mStrNow = mStrHold;
                    mTextview.setText(mStrNow);
                    
                    //删除完成事件
                    removeMessages(256);
                    
                    //取消所有定时器与定时器任务
            		if(mTimerAddDot !=null)
            		{
            			if(mTaskAddDot !=null)
            			{
            				mTaskAddDot.cancel();
            				mTaskAddDot =null;
            			}
            			mTimerAddDot.cancel();
            			mTimerAddDot =null;
            		}
            		if(mTimerFreshText !=null)
            		{
            			if(mTaskFreshText !=null)
            			{
            				mTaskFreshText.cancel();
            				mTaskFreshText =null;
            			}
            			mTimerFreshText.cancel();
            			mTimerFreshText =null;
            		}
            		if(!mAlreadyOpenHome && LBSApp.getApp().isFirstStart())
            		{
            			openHelperActivity();
            		}
            		else
            		{
            			if(!mAlreadyOpenHome)
            			{
            				openHomeActivity();
            			}
            		}
            		mAlreadyOpenHome=true;
            	}
            	
            	//定位过程中，定时添加点
            	if(msg.what ==65555)
            	{
            		// With a 500 ms dot and a 2000 ms reset, the text grows roughly "定位中" → "定位中."
            		// → "定位中.." → "定位中..." and then goes back to "定位中". The timers run on separate
            		// threads, so the exact count can vary.
            		mStrNow+=".";
            		mTextview.setText(mStrNow);
            		
            		MyTimerTaskAddDot t1 = new MyTimerTaskAddDot();
            		if(mTaskAddDot !=null)
        			{
        				mTaskAddDot.cancel();
        				mTaskAddDot =null;
        			}
            		mTaskAddDot = t1;
            		if(mTimerAddDot !=null)
            		{
            			// Each dot task is a one-shot, so the next one is scheduled here. This
            			// chain stops once the timer has been nulled.
            			mTimerAddDot.schedule(t1, 500);
            		}
            		
            	}
            	
            	//文字刷新
            	if(msg.what ==65556)
            	{
            		mStrNow = mStrHold;
            		mTextview.setText(mStrNow);
            		
            		MyTimerTaskFreshText t2 = new MyTimerTaskFreshText();
            		if(mTaskFreshText !=null)
            		{
            			mTaskFreshText.cancel();
            			mTaskFreshText =null;
            		}
            		mTaskFreshText = t2;
            		if(mTimerFreshText !=null)
            		{
            			mTimerFreshText.schedule(t2, 2000);
            		}
            	}
            	return;
            }
         };
         //获取坐标点
         initLocationInfo( );
         // initLocationInfo hands mHandler to the location thread, so it must run after the
         // handler is assigned above.
         initLocationMananger();
         
         //创建标签字典
         LBSApp.mTagDic = SimpleDic.getInstance();
         LBSApp.mTagDic.ensureLoaded( getResources() );
    }
	
    public  void StartTimer()
    {
    	// All three timers are non-null on the first call, so all three tasks are scheduled: 20000
    	// ms, 500 ms and 2000 ms.
    	if(mTimerAddDot !=null||mTimerTimeout!=null||mTimerFreshText!=null)
    	{
    		mTaskTimeout= new MyTimerTaskTimeout();
    		mTaskAddDot = new MyTimerTaskAddDot();
    		mTaskFreshText = new MyTimerTaskFreshText();
    		
    		mTimerTimeout.schedule(mTaskTimeout, 20*1000);
    		mTimerAddDot.schedule(mTaskAddDot, 500);
    		mTimerFreshText.schedule(mTaskFreshText,2000);
    	}
    }
    
    /**
     * The timer tasks only post a message with a fixed code. All view and state changes happen in
     * mHandler.
     */
    class MyTimerTaskTimeout extends TimerTask
    {
    	@Override
		public void run()
    	{	
    		Message message=new Message();
    		message.what=65554;
    		mHandler.sendMessage(message);
        }
    }
    
    class MyTimerTaskAddDot extends TimerTask
    {
    	@Override
		public void run()
    	{
    		Message message=new Message();
			message.what=65555;
			mHandler.sendMessage(message);
    	}
    }
    
    class MyTimerTaskFreshText extends TimerTask
    {
    	@Override
		public void run()
    	{
    		Message message=new Message();
			message.what=65556;
			mHandler.sendMessage(message);
    	}
    }
    
    /**
     * The splash activity is not finished here, so it stays on the back stack below the home
     * screen.
     */
    public void openHomeActivity( )
    {
    	//修改显示文字
    	mTextview.setText("启动程序中...");
    	
        Intent intent = new Intent( this, HomeActivity.class );
        startActivity( intent );
    }
    
    /**
     * The last saved location is restored before the lookup thread starts, which gives a position
     * to use until the new fix arrives.
     */
    private void initLocationInfo( )
	{
		//启用上次的定位信息
		LBSApp.getApp().recoverLocation();
		
		//查找位置信息
		ApsLocationThread loc =new ApsLocationThread(mHandler );
		loc.start();
	}
	
	private void initLocationMananger( )
	{
		// Only the call is made; the returned instance is not kept.
		SMailLocationManager.getInstance();
	}
	
    /**
     * This activity is not finished here either, as with openHomeActivity.
     */
    public void openHelperActivity()
    {
    	
    	Intent intent = new Intent( this,HelperActivity.class );
    	startActivity( intent );
    }
    
    @Override
    public void saveBundle()
    {
    	
    }
    
    
}
