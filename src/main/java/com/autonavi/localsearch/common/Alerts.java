/*
 * Builds, without showing them, the two alert dialogs the app uses. One offers to open the system
 * wireless settings and one has only a confirm button. Both take their button labels from the
 * given context's string resources, and the caller shows the returned Dialog.
 */
package com.autonavi.localsearch.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.autonavi.localsearch.R;

public class Alerts {

    /**
     * 网络不可用时的提示框，"设置"打开系统的网络设置。
     * 设置页在新任务中打开：BaseActivity.startActivity 会先结束当前页面。
     */
    public static Dialog showDialog(String title, String message, final Context context) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.btn_setting),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // The Intent is started from the application context, which is not
                                // an Activity, so FLAG_ACTIVITY_NEW_TASK is needed there as well.
                                context.getApplicationContext().startActivity(i);
                            }
                        })
                .setNegativeButton(context.getString(R.string.btn_cancel), null)
                .create();
    }

    /**
     * 只有确定按钮的提示框
     */
    public static Dialog noticeDialog(String message, Context context) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.btn_confirm), null)
                .create();
    }
}
