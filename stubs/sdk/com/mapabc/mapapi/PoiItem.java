package com.mapabc.mapapi;

/**
 * Stand-in for the mapabc map SDK's PoiItem: an OverlayItem for a place, with a phone number and
 * a type description.
 */
public class PoiItem extends OverlayItem {
    private String mTel;
    private String mTypeDes;

    public PoiItem(String id, GeoPoint point, String title, String snippet) {
        super(point, title, snippet);
    }

    public void setTel(String tel) {
        mTel = tel;
    }

    public void setTypeDes(String typeDes) {
        mTypeDes = typeDes;
    }

    public String getTypeDes() {
        return mTypeDes;
    }
}
