/*
 * Shows, updates and clears a download-progress status-bar notification and, once a download
 * completes, opens the system installer for the downloaded package. All three methods use the same
 * notification ID, 121, so each update replaces the previous notification in place, while cancel
 * and finish remove it. The expected order is repeated updateDownLoadNotification calls during the
 * download, then finishDownLoadNotification, or cancelNotify to abandon it.
 */
package com.autonavi.search.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import com.autonavi.localsearch.R;
import com.autonavi.localsearch.map.Constant;
import com.autonavi.search.location.LBSConfigure;

import java.io.File;

/**
 * Notification Helper class
 */
public class DownloadNotify {
	private Activity mContext;
	public DownloadNotify(Activity context){
		mContext = context;
	}
	public void cancelNotify(){  
		NotificationManager nfMgr = 
			(NotificationManager)mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
		nfMgr.cancel(121);
	}
	
	public void finishDownLoadNotification(){
   	 	NotificationManager nfMgr = 
   	 		(NotificationManager)mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
   	    nfMgr.cancel(121);
        // Records in the LBSConfigure settings that an update was fetched, before the installer is
        // launched.
        SharedPreferences configure   = LBSConfigure.getSettings();
        SharedPreferences.Editor prefsEditor = configure.edit();
        prefsEditor.putBoolean("update", true);
        prefsEditor.commit();
        
   	    // Opens the package installer on a fixed file path, so the download must already have
   	    // written the package there.
   	    Intent intent = new Intent(Intent.ACTION_VIEW);
   	    intent.setDataAndType(
   		Uri.fromFile(new 
   		File("/sdcard/lbsa/LBSA.apk")),
   		"application/vnd.android.package-archive");            
   		mContext.startActivity(intent);
   		// Clears hasnewpackage in the MYLOCATION preferences once installation has been offered.
   		SharedPreferences msp = mContext.getSharedPreferences(
				Constant.Global.MYLOCATION, Context.MODE_PRIVATE);
   		SharedPreferences.Editor editor = msp.edit();
   		editor.putBoolean("hasnewpackage", false);
   		editor.commit();
    }
	
    public void updateDownLoadNotification(Class  targetClass, String title,
    		String des, int size) {
        NotificationManager nfMgr = 
        		(NotificationManager)mContext.getSystemService(mContext.NOTIFICATION_SERVICE);
        Notification notification = new Notification();
        notification.icon = android.R.drawable.stat_sys_download;
        // The ongoing flag keeps the notification from being removed by the user's clear-all.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
       
        RemoteViews expandedView = new RemoteViews(mContext.getPackageName(),
                R.layout.status_bar_ongoing_event_progress_bar);
        
        expandedView.setTextViewText(R.id.title, title);
        expandedView.setTextViewText(R.id.description, des);
        // size is a percentage: the bar's maximum is 100, and the text shows, for example, 45%.
        expandedView.setProgressBar(R.id.progress_bar, 100, size, false);
        expandedView.setTextViewText(R.id.progress_text, "" + size +"%");
        expandedView.setImageViewResource(R.id.appIcon, 
        		android.R.drawable.stat_sys_download);
        notification.contentView = expandedView;
        
        // Tapping the notification sends a broadcast to targetClass instead of opening an
        // activity.
        Intent  intent = new Intent(mContext, targetClass);
        notification.contentIntent =
        	PendingIntent.getBroadcast(mContext, 0, intent, 0);
        notification.contentIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        nfMgr.notify(121, notification);
        
    }
}
