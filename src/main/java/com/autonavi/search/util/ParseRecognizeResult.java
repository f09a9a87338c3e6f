package com.autonavi.search.util;

import android.os.Message;

import com.autonavi.search.log.LoggerWorker;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses a recognition result into the names of its records.
 */
public class ParseRecognizeResult {
    private static LoggerWorker LOGGER = LoggerWorker.getLogger(ParseRecognizeResult.class);

    public static void parseToRecognizeResult(String rdata, List<String> list) {
        LOGGER.info("parseToBusStationByName:" + rdata);
        if (rdata == null) {
            Message msg = new Message();
            msg.what = -1;
            msg.arg1 = -1;
        } else if (rdata.equalsIgnoreCase("noconnection")) {
            Message msg = new Message();
            msg.what = -2;
            msg.arg1 = -2;
        } else {
            try {
                JSONObject resource = new JSONObject(rdata);
                JSONArray array = new JSONArray(resource.getString("res"));
                int size = array.length();
                JSONObject temp = null;
                for (int i = 0; i < size; i++) {
                    temp = (JSONObject) array.get(i);
                    list.add(temp.getString("name"));
                }
            } catch (Exception e) {
            }
        }
    }
}
