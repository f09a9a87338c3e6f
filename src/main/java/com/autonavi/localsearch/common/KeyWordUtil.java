package com.autonavi.localsearch.common;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

/**
 * 
 * @category 功能代码
 */
public class KeyWordUtil {
    /**
     * cxt must be an Activity with a focused view, or the cast or getWindowToken call fails.
     */
    public void hidenSoftPad(Context cxt) {
        //输入法管理器
        InputMethodManager imm = (InputMethodManager) cxt.getSystemService(Context.INPUT_METHOD_SERVICE);
            //隐藏输入法
        IBinder binder = ((Activity)cxt).getCurrentFocus().getWindowToken();
        imm.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
