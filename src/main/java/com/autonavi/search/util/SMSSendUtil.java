package com.autonavi.search.util;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.telephony.SmsManager;

import com.autonavi.localsearch.map.Constant;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 
 * @ClassName: SMSSendUtil
 * @Description: 短信发送
 */
public class SMSSendUtil {

    private static SMSSendUtil mInstance;

    private static int mSendCount = 0;

    public static SMSSendUtil getInstance() {
        if (mInstance == null)
            mInstance = new SMSSendUtil();
        return mInstance;
    }

    Handler openactivity = null;

    public void setHandler(Handler h) {
        this.openactivity = h;
    }

    public void sendSMS(Context context, String phoneName, String phoneNumber,
            String message) {
        SmsManager sms = SmsManager.getDefault();
        Intent sentIntent = new Intent("SMS_SENT");
        PendingIntent pi;
        pi = PendingIntent.getBroadcast(context, 0, sentIntent, 0);
        Intent deliverIntent = new Intent("SMS_DELIVERED");
        pi = PendingIntent.getBroadcast(context, 0, deliverIntent, 0);
        // divide all the message into small piece
        ArrayList<String> msgs = sms.divideMessage(message);

        ArrayList<PendingIntent> sp = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> dp = new ArrayList<PendingIntent>();
        for (int i = 0; i < msgs.size(); i++) {
            dp.add(PendingIntent.getBroadcast(context, 0, deliverIntent,
                    0));
            sp.add(PendingIntent.getBroadcast(context, 0, sentIntent, 0));
        }

        sms.sendMultipartTextMessage(phoneNumber, null, msgs, sp, dp);
        writetoOutgoingBox(context, phoneNumber, message);
    }

    public static void writetoDraft(Context context, String address,
            String content) {
        try {
            ContentValues values = new ContentValues();
            values.put("body", content);
            values.put("address", address);
            values.put("date", System.currentTimeMillis());
            context.getContentResolver().insert(Uri.parse("content://sms/draft"),
                    values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void writetoOutgoingBox(Context context, String address,
            String content) {
        ContentValues values = new ContentValues();
        values.put("body", content);
        values.put("address", address);
        Calendar cl = Calendar.getInstance();
        values.put("date", cl.getTime().getTime());
        context.getContentResolver().insert(Uri.parse("content://sms/sent"),
                values);

        mSendCount++;
    }

    public int popSendSms(){
        int ret = mSendCount;
        mSendCount = 0;
        return ret;
    }

    public static void dropDraft(Context context, String id) {
        try {
            context.getContentResolver().delete(Constant.Global.SMS_URI,
                    "thread_id=? and type=3", new String[]{ id });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void callAddress(Context c, String address) {
        Uri uri = Uri.parse("tel:" + address);
        Intent it = new Intent(Intent.ACTION_DIAL, uri);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(it);
    }

    public static String getDraftString(Context context, String id) {
        String strDraft = "";
        Cursor smsCursor = context.getContentResolver().query(
                Constant.Global.SMS_DRAFT_URI,
                null,
                "thread_id=?",
                new String[]{ id },
                null);
        if (smsCursor != null && smsCursor.getCount() > 0) {
            smsCursor.moveToFirst();
            strDraft = smsCursor.getString(smsCursor
                    .getColumnIndex("body"));
        }
        if (smsCursor != null) {
            smsCursor.close();
        }
        return strDraft;
    }

}
