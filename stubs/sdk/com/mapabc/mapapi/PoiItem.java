package com.mapabc.mapapi;

/**
 * Stand-in for the mapabc map SDK's PoiItem: an OverlayItem for a place, with a type description.
 */
public class PoiItem extends OverlayItem {
    private String mTypeDes;

    public PoiItem(String id, GeoPoint point, String title, String snippet) {
        super(point, title, snippet);
    }

    /** Nothing reads a place's phone number back, so it is not kept. */
    public void setTel(String tel) {
    }

    public void setTypeDes(String typeDes) {
        mTypeDes = typeDes;
    }

    public String getTypeDes() {
        return mTypeDes;
    }
}
