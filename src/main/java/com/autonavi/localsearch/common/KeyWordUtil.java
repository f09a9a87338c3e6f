package com.autonavi.localsearch.common;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 
 * @category 功能代码
 */
public class KeyWordUtil {
    /**
     * cxt must be an Activity, or the cast fails. Without a focused view the window's own token
     * is used.
     */
    public void hidenSoftPad(Context cxt) {
        //输入法管理器
        InputMethodManager imm = (InputMethodManager) cxt.getSystemService(Context.INPUT_METHOD_SERVICE);
            //隐藏输入法
        View focus = ((Activity)cxt).getCurrentFocus();
        IBinder binder = (focus != null ? focus : ((Activity)cxt).getWindow().getDecorView()).getWindowToken();
        imm.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
