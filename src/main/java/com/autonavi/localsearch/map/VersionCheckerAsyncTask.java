/*
 * Runs one version check off the main thread. It posts the version from the first execute
 * argument, parses the nested "str" JSON in the reply, and stores the fields in the shared
 * preferences. Nothing is returned to the caller. A null reply, "noconnection" or unparsable JSON
 * leaves the stored values as they were.
 */
package com.autonavi.localsearch.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.autonavi.search.net.XMLFromServer;

import org.json.JSONObject;

/**
 * 检查新版本：把当前版本号发给升级服务，结果写入 MYLOCATION 配置，
 * 由 PackageUpdateUtil.checkDownLoad 读取。
 * 请求 "version=<当前版本>"，应答 {"str":{"hasnewpackage":true,"newversion":"1.1.6","newpackageversion":"000000"}}
 */
public class VersionCheckerAsyncTask extends AsyncTask<String, Void, Void> {

    private static final String CHECK_URL = "http://203.0.113.10/lbsa/checkversion";

    private Context mContext;

    public VersionCheckerAsyncTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(String... params) {
        // With no argument, an empty version is sent.
        String version = (params != null && params.length > 0) ? params[0] : "";
        // Not from the cache: every check asks the server again.
        String rdata = XMLFromServer.downloadXmlEx(CHECK_URL, "version=" + version, false);
        if (rdata == null || rdata.equalsIgnoreCase("noconnection")) {
            return null;
        }
        try {
            JSONObject resource = new JSONObject(rdata);
            // getString returns "str" as text whether the server sent an object or a string, and
            // the text is then parsed again as an object.
            JSONObject data = new JSONObject(resource.getString("str"));
            SharedPreferences shp = mContext.getSharedPreferences(
                    Constant.Global.MYLOCATION, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = shp.edit();
            // hasnewpackage is always written, defaulting to false, so a reply without it clears
            // an earlier true. The other two keys keep their old values when absent.
            editor.putBoolean("hasnewpackage", data.optBoolean("hasnewpackage", false));
            if (data.has("newversion")) {
                editor.putString("newversion", data.getString("newversion"));
            }
            if (data.has("newpackageversion")) {
                editor.putString("newpackageversion", data.getString("newpackageversion"));
            }
            // commit writes synchronously, which is acceptable here because this runs on the
            // background thread.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
