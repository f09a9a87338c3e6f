/*
 * Fetches comma-separated suggestions for a keyword on a worker thread and collects them on the
 * Handler's thread. FilterResult sends the keyword and the activity's mGeoObj to the prompt URL
 * and posts a non-empty reply as a what=0 message. The handler splits the reply's "str" field on
 * commas and appends each piece to mFilterResult, which is never cleared, so results from
 * successive calls add up.
 */
package com.autonavi.search.util.voice;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.autonavi.localsearch.BaseActivity;
import com.autonavi.localsearch.map.Constant;
import com.autonavi.search.net.XMLFromServer;

import java.util.ArrayList;

import org.json.JSONObject;

public class VoiceRecognizerHandler {
	private BaseActivity mContext = null;

	VoiceRecognizerHandler(BaseActivity context) {
		mContext = context;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds this object, so
	 * parsing and list updates run there rather than on the worker.
	 */
	private Handler mDefaultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			try {
				switch (what) {
				case 0:
					String jstring = (String) msg.obj;
					if (!TextUtils.isEmpty(jstring)) {
						JSONObject jobj = new JSONObject(jstring);
						if (jobj.has("str")) {
							String ss = jobj.getString("str");
							if (ss.length() > 0) {
								// For example, "a,b" adds two entries; an empty "str" adds
								// nothing.
								String[] fromServer = ss.split(",");
								for (int i = 0; i < fromServer.length; i++) {
									mFilterResult.add(fromServer[i]);
								}
							}
						}
					}
					break;
				}
			} catch (Exception e) {
			}
		}

	};

	private ArrayList<String> mFilterResult = new ArrayList<String>();

	public void FilterResult(final String keywords) {
		Thread trd = new Thread() {
			@Override
			public void run() {
				String qry;

				qry = "input=" + keywords + "&" + "geoobj="
						+ mContext.mGeoObj;
				String ss = null;
				ss = XMLFromServer.downloadXml(Constant.Query.promptUrl, qry);

				Message msg = mDefaultHandler.obtainMessage();
				if (msg != null) {
					if (!TextUtils.isEmpty(ss)) {
						msg.what = 0;
						msg.obj = ss;
						msg.sendToTarget();
					}
				}
			}
		};
		trd.start();
	}

}
