/*
 * Fetches the detail record for one POI id with a GET request and reports back through the
 * handler. The message has what 1 with a Serializable "poi" entry in its data when a response
 * arrives, and what 0 otherwise.
 */
package com.autonavi.search.instantsearchimp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.autonavi.search.log.LoggerWorker;
import com.autonavi.search.net.ANServer;
import com.autonavi.search.net.POIEntity;

public class InstantPoiDetailFretchTask implements Runnable {

	private String mID;
	private InstantManager mManager;
	private Handler mHandler;
	LoggerWorker LOGGER = LoggerWorker.getLogger(InstantPoiDetailFretchTask.class);

	public InstantPoiDetailFretchTask(InstantManager mgr, Handler handler, String poiId) {
		mID = poiId;
		mManager = mgr;
		mHandler = handler;
	}
	public String getQuery()
	{
		return "poiid=" + mID;
	}
	public void run() {
		String quireServer = "http://203.0.113.10/lbsAdapter/queryDetaillbs.do";
		ANServer server = new ANServer(quireServer, "GET");
		boolean con = server.connect();
		Bundle bd = new Bundle();

		Message msg = mHandler.obtainMessage();

		// Defaulting to 0 means a failed connection or an empty reply still notifies the handler.
		msg.what = 0;
		if (con) {
			String query = getQuery();
			if (!TextUtils.isEmpty(query)) {
				String result = server.requestServerImp(query);
				if (!TextUtils.isEmpty(result)) {
					POIEntity poiEntity = POIEntity.parse(result);
					if (mHandler != null) {
						msg.what = 1;
						bd.putSerializable("poi", poiEntity);
						msg.setData(bd);
					}

				}
			}

		}
		// Exactly one message is sent per run, whatever the outcome.
		msg.sendToTarget();
	}

}
