/*
 * Shows a short toast in the given activity for a protocol error code sent as the message's what
 * value. Only 1000 and 1001 have cases, so other codes show nothing.
 */
package com.autonavi.newprotocal;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.autonavi.localsearch.R;

public class PreParseHandler extends Handler{
    private Activity mContext;

    public PreParseHandler(Activity activity)
    {
        super();
        mContext = activity;
    }
    @Override
    public void handleMessage(Message msg){

        switch(msg.what){
        case 1000:
        	Toast.makeText(mContext, mContext.getString(R.string.no_data), Toast.LENGTH_SHORT).show();
        	break;
        case 1001:
        	Toast.makeText(mContext, "cuowu", Toast.LENGTH_SHORT).show();
        	break;
        }
    }
}
