/*
 * Turns an advertising reply into POIEntity objects and writes them into a list the caller
 * supplies. The "AdPois" value is read as text and parsed again as a JSON object, whose
 * "AdPoisList" array holds one entry per ad. Each entry is mapped key by key onto a new entity.
 * The list is cleared only when the array has at least one element, so an empty array keeps the
 * earlier entries.
 */
package com.autonavi.search.net;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseAdEntity {
    /**
     * Any failure, such as a missing key or a non-numeric coordinate, is printed and stops the
     * loop. Entities already added stay in the list, and the one being built is dropped because it
     * is added last.
     */
    public static void parseJsonToAdEntityEx(String rdata, List<POIEntity> poil) {
        try {
            Bundle mBundle = new Bundle();
            JSONObject reData = new JSONObject(rdata);
            JSONArray adlarr = new JSONObject(reData.getString("AdPois")).getJSONArray("AdPoisList");
            int countpoi = 0;
            if (!(adlarr == null || adlarr.length() <= 0)) {
                poil.clear();
            }
            for (int i = 0; i < adlarr.length(); i++) {
                POIEntity mPoiEntity = new POIEntity();
                JSONObject tmpdata = (JSONObject) adlarr.get(i);
                if (tmpdata.has("Phone")) {
                    mPoiEntity.setTel(tmpdata.getString("Phone"));
                }
                if (tmpdata.has("Address")) {
                    mPoiEntity.setAddress(tmpdata.getString("Address"));
                }
                if (tmpdata.has("Name")) {
                    mPoiEntity.setName(tmpdata.getString("Name"));
                }
                if (tmpdata.has("x")) {
                    mPoiEntity.setX(tmpdata.getString("x"));
                }
                if (tmpdata.has("y")) {
                    mPoiEntity.setY(tmpdata.getString("y"));
                }
                if (tmpdata.has("Poiid")) {
                    mPoiEntity.setPOIId(tmpdata.getString("Poiid"));
                }
                if (tmpdata.has("CityCode")) {
                    mPoiEntity.setAdcode(tmpdata.getString("CityCode"));
                }
                if (tmpdata.has("ScrType")) {
                    mPoiEntity.setSrcType(tmpdata.getString("ScrType"));
                }
                // A missing or empty "ScrType" falls back to "poi".
                if (TextUtils.isEmpty(mPoiEntity.getSrcType())) {
                    mPoiEntity.setSrcType("poi");
                }
                // countpoi follows array order, so the third ad gets index 2.
                mPoiEntity.setPOIIndex(countpoi);
                countpoi++;
                poil.add(mPoiEntity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
