package com.autonavi.search.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;

/**
 * 
 * @ClassName: TipUtil
 * @Description: 进度提示
 */
public class TipUtil {

    private static TipUtil mInstance;

    private ProgressDialog mProgressDialog;

    private boolean isWorking = false;
    
    private long mThreadId;
    
    public static TipUtil getInstance() {
        if (mInstance == null)
            mInstance = new TipUtil();
        return mInstance;
    }

    public void setThreadId(long id) {
        mThreadId = id;
    }
    
    public long getThreadId() {
        return mThreadId;
    }
    
    public void clearThreadId() {
        mThreadId = -1;
    }
    
    public boolean checkThreadId(long id) {
        return mThreadId == id && mThreadId != -1;
    }
    
    public void showTip(Context context, String tip) {
        closeTip();
        isWorking = true;
        mProgressDialog = ProgressDialog.show(context,
                "",
                tip,
                true,
                false);
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog,
                                 int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && isWorking) {
                    isWorking = false;
                    mProgressDialog.dismiss();
                }
                return false;
            }
        });
    }

    public boolean isWorking() {
        return isWorking;
    }
    
    public void closeTip() {
        if (isWorking && mProgressDialog != null
                && mProgressDialog.isShowing()) {
            mHandler.sendMessage(mHandler.obtainMessage(0, mProgressDialog));
        }
    }
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ProgressDialog dialog = (ProgressDialog) msg.obj;
            if (dialog != null   && dialog.isShowing()) {
                dialog.dismiss();
                if (dialog == mProgressDialog) {
                    isWorking = false;
                    clearThreadId();
                }
            }
        }
    };
    
    public void showNetworkFailedDialog(final Context context) {
        Dialog dialog = new AlertDialog.Builder(context)
                .setTitle("没有可用的网络")
                .setMessage("请开启GPRS或WIFI网络连接")
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                Intent i = new Intent(
                                        Settings.ACTION_WIRELESS_SETTINGS);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(i);
                            }
                        }).setNegativeButton("取消", null).create();
        dialog.show();
    }
}
