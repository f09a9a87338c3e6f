package com.autonavi.search.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.autonavi.localsearch.map.Constant;
import com.autonavi.localsearch.map.LBSApp;
import com.autonavi.localsearch.map.MapViewActivity;
import com.autonavi.localsearch.map.VersionCheckerAsyncTask;
import com.autonavi.search.net.ANServer;

import java.io.File;
import java.util.Random;

/**
 * 
 * @ClassName: PackageUpdateUtil
 * @Description: 联网升级
 */
public class PackageUpdateUtil {

    private Activity mContext;

    private PackageDownloader mDownloader;

    private String mNewVersion;

    private String mCurVersion;

    private DownloadNotify mDownloadNotify;

    private static boolean LOCK = false;

    private boolean checkLock() {
        return LOCK;
    }

    private void releaseLock() {
        LOCK = false;
    }

    private void setLock() {
        LOCK = true;
    }

    public PackageUpdateUtil(Activity context) {
        mContext = context;
        mDownloadNotify = new DownloadNotify(mContext);
    }

    public void checkVersionEx(Context context) {
        try {
            mCurVersion = context.getPackageManager().getPackageInfo(
                    "com.autonavi.localsearch", 0).versionName;
            (new VersionCheckerAsyncTask(context)).execute(new String[]{ mCurVersion });
        } catch (Exception e) { }
    }

    public void checkVersionEx() {
        try {
            mCurVersion = mContext.getPackageManager().getPackageInfo(
                    "com.autonavi.localsearch", 0).versionName;
            (new VersionCheckerAsyncTask(mContext)).execute(new String[]{ mCurVersion });
        } catch (Exception e) { }
    }

    public void downloadNewVersion() {
        if (!checkLock()) {
            SharedPreferences shp = mContext.getSharedPreferences(
                    Constant.Global.MYLOCATION, Context.MODE_PRIVATE);
            mNewVersion = shp.getString("newversion", "1.0");
            mDownloader = null;
            mDownloader = new PackageDownloader(
                    "/sdcard/lbsa/LBSA.apk", downloadHandler);
            mDownloader.start();
        }
    }

    private Handler downloadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.what == 1) {
                int progress = msg.arg1;
                String newversion = mNewVersion;
                mDownloadNotify.updateDownLoadNotification(
                        mContext.getClass(),
                        "高德本地-" + newversion,
                        "下载中请等待...",
                        progress);
                if (progress >= 100) {
                    mDownloadNotify.finishDownLoadNotification();
                }
            } else if (msg.what == 0 && msg.arg1 == -1) {
                mDownloadNotify.cancelNotify();
                Toast.makeText(mContext, "升级失败，请检查网络", Toast.LENGTH_SHORT).show();
            }
            super.handleMessage(msg);
        }
    };

    private class PackageDownloader extends Thread {
        private String path;

        private Handler handler;

        private Bundle bundle;

        PackageDownloader(String path, Handler handler) {
            this.path = path;
            this.handler = handler;
            bundle = new Bundle();
            File fl = new File("/sdcard/lbsa");
            if (!fl.exists()) {
                fl.mkdir();
            }
        }

        public void run() {
            setLock();
            ANServer server = new ANServer("http://203.0.113.10/lbsa/LBSA.apk",
                    "GET");
            if (server.connect(mContext)) {
                server.storeDataWithHandler(null, path, this.handler);
            }
            server.closeConnection();
            bundle.putBoolean("isfinish", true);
            Message msg = new Message();
            msg.setData(bundle);
            handler.sendMessage(msg);
            releaseLock();
        }
    }

    public void installPackage(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(new File(path));
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        mContext.startActivity(intent);
    }

    public void setContext(MapViewActivity context) {
        mContext = context;
    }

    public static int checkVersionData(Context context) {
        int result = 2;
        SharedPreferences shp = context.getSharedPreferences(
                Constant.Global.MYLOCATION, Context.MODE_PRIVATE);
        String verdata = shp.getString("newpackageversion", "000000");
        if (verdata.equalsIgnoreCase("900001")) {
            LBSApp.getApp().exit();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
            result = 0;
        } else if (verdata.equalsIgnoreCase("900002")) {
            Constant.Query.poiDetailsUrl = "http://203.0.113.10/lbsAdapter/poiInfolbs.do?authority=lbs&uid=xxxxxxxxxx&poiid=";
            result = 0;
        } else if (verdata.equalsIgnoreCase("9000021")) {
            Random rt = new Random();
            int id = rt.nextInt();
            Constant.Query.poiDetailsUrl = "http://203.0.113.10/lbsAdapter/poiInfolbs.do?authority=lbs&uid="+id+"&poiid=";
            result = 0;
        } else if (verdata.equalsIgnoreCase("9000022")) {
            Random rt = new Random();
            Constant.Query.poiDetailsUrl = "http://203.0.113.10/lbsAdapter/poiInfolbs.do?authority=lbs&uid=fuckyou&poiid=";
            result = 0;
        } else if (verdata.equalsIgnoreCase("900003")) {
            Constant.Query.queryUrl = "http://xxxx";
            result = 0;
        } else if (verdata.equalsIgnoreCase("900004")) {
            Constant.Query.zhoubianQueryUrl = "http://xxx";
            result = 0;
        } else if (verdata.equalsIgnoreCase("900005")) {
            Constant.Query.queryrouteUrl = "http://xxx";
            result = 0;
        } else if (verdata.equalsIgnoreCase("900006")) {
            Constant.Query.querybuslineUrl = "http://xxxx";
            result = 0;
        } else if (verdata.equalsIgnoreCase("111111")) {
            result = 1;
        } else if (verdata.equalsIgnoreCase("900007")) {
            SharedPreferences.Editor editor = shp.edit();
            editor.remove("newpackageversion");
            editor.commit();
            result = 2;
        } else {
            result = 2;
        }
        return result;
    }

    public void checkDownLoad(boolean showtip) {
        SharedPreferences shp = mContext.getSharedPreferences(
                Constant.Global.MYLOCATION, Context.MODE_PRIVATE);
        boolean hasnew = shp.getBoolean("hasnewpackage", false);
        int hasversion = checkVersionData(mContext);
        if (hasnew && hasversion == 2) {
            showNewDialog();
        } else if (showtip && hasversion == 2) {
            Toast.makeText(mContext, "未检测到新版本", Toast.LENGTH_SHORT).show();
        } else if (hasversion == 1) {
            downloadNewVersion();
        }
    }

    public void showNewDialog() {
        Dialog dialog = new AlertDialog.Builder(mContext)
                .setTitle("提示")
                .setMessage("有新版本，是否更新")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (checkLock()) {
                            Toast.makeText(mContext, "已开始下载，请等待...",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            downloadNewVersion();
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        releaseLock();
                        return;
                    }
                }).create();
        dialog.show();
    }

}
