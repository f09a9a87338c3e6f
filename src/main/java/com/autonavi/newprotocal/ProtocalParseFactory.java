/*
 * Each call builds a new ProtocalParseWorker for either activity type; the activity is only used
 * to show error toasts.
 */
package com.autonavi.newprotocal;

import com.autonavi.localsearch.BaseActivity;
import com.autonavi.localsearch.BaseTabActivity;

public class ProtocalParseFactory {
    public static ProtocalParseWorker getParseWorker(BaseActivity ac)
    {
        return new ProtocalParseWorker(ac);
    }
    
    public static ProtocalParseWorker getParseWorker(BaseTabActivity ac)
    {
        return new ProtocalParseWorker(ac);
    }
}
