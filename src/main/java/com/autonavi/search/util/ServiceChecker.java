package com.autonavi.search.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;

public class ServiceChecker {

    public static boolean check(Context mCtx, String name) {

        boolean result = false;
        int max = 50; // 取的任务的最大数量

        ActivityManager activityManager = (ActivityManager) mCtx
                .getSystemService(Context.ACTIVITY_SERVICE);

        ArrayList<ActivityManager.RunningServiceInfo> serviceList = (ArrayList<ActivityManager.RunningServiceInfo>) activityManager
                .getRunningServices(max); // 获得正在运行的服务列表

        for (ActivityManager.RunningServiceInfo rsInfo : serviceList) {
            String serviceClassName = rsInfo.service.getClassName().toString();
            if (serviceClassName.equalsIgnoreCase(name)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
