/*
 * Holds one point of interest from a search reply as a mutable, serializable record of string
 * fields plus double X/Y coordinates. An entity is built in one of three ways: by the no-argument
 * constructor followed by setters or direct writes to the public fields, by the copy constructor,
 * or by parse, which fills a fresh entity from the "poi" object of a JSON reply. Most string
 * fields start as empty strings, but ids, mCate, mEndTime and mStartTime start as null, so readers
 * must handle both. Only the String coordinate setters check their input, by parsing it, and they
 * can throw.
 */
package com.autonavi.search.net;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class POIEntity implements Serializable, Cloneable {
    /**
     * Fixed at 1 so that stored serialized instances still match this class after its fields
     * change; a different value makes Java reject old data with InvalidClassException.
     */
    private static final long serialVersionUID = 1;
    public String address = "";
    public String adcode = "";
    public String content = "";
    public String descriptionline = "";
    public String distance = "";
    /**
     * Unlike most string fields, ids defaults to null rather than "", and parse never sets it.
     */
    public String ids = null;
    public String imageid = "";
    public String level = "";
    public String lineid = "";
    public String lines = "";
    /**
     * mCate, mEndTime and mStartTime also default to null; parse fills mCate from the JSON "type"
     * key and never touches the two time fields.
     */
    public String mCate = null;
    public String mEndTime = null;
    public String mStartTime = null;
    public String name = "";
    public String pcd = "";
    public String poiid = "";
    public int poiindex = 0;
    public String range = "";
    public String rankclass = "";
    public String srctype = "";
    public String stations = "";
    public String tel = "";
    /**
     * Both coordinates default to 0.0, so an entity whose source lacked x or y looks the same as
     * one placed at 0,0.
     */
    public double X;
    public double Y;
    public String trafficid = "";
    public String type = "";

    public POIEntity() {
    }

    /**
     * Copies each non-null string into a new String and the primitives by value. A null field in
     * the source leaves this object's default in place, so a null address becomes "" while a null
     * mCate stays null.
     */
    public POIEntity(POIEntity mEntity) {
        if (mEntity.name != null) {
            this.name = new String(mEntity.name);
        }
        if (mEntity.adcode != null) {
            this.adcode = new String(mEntity.adcode);
        }
        if (mEntity.address != null) {
            this.address = new String(mEntity.address);
        }
        if (mEntity.content != null) {
            this.content = new String(mEntity.content);
        }
        if (mEntity.descriptionline != null) {
            this.descriptionline = new String(mEntity.descriptionline);
        }
        if (mEntity.distance != null) {
            this.distance = new String(mEntity.distance);
        }
        if (mEntity.ids != null) {
            this.ids = new String(mEntity.ids);
        }
        if (mEntity.imageid != null) {
            this.imageid = new String(mEntity.imageid);
        }
        if (mEntity.level != null) {
            this.level = new String(mEntity.level);
        }
        if (mEntity.lineid != null) {
            this.lineid = new String(mEntity.lineid);
        }
        if (mEntity.lines != null) {
            this.lines = new String(mEntity.lines);
        }
        if (mEntity.mCate != null) {
            this.mCate = new String(mEntity.mCate);
        }
        if (mEntity.mEndTime != null) {
            this.mEndTime = new String(mEntity.mEndTime);
        }
        if (mEntity.mStartTime != null) {
            this.mStartTime = new String(mEntity.mStartTime);
        }
        if (mEntity.name != null) {
            this.name = new String(mEntity.name);
        }
        if (mEntity.pcd != null) {
            this.pcd = new String(mEntity.pcd);
        }
        if (mEntity.poiid != null) {
            this.poiid = new String(mEntity.poiid);
        }
        this.poiindex = mEntity.poiindex;
        if (mEntity.range != null) {
            this.range = new String(mEntity.range);
        }
        if (mEntity.rankclass != null) {
            this.rankclass = new String(mEntity.rankclass);
        }
        if (mEntity.srctype != null) {
            this.srctype = new String(mEntity.srctype);
        }
        if (mEntity.stations != null) {
            this.stations = new String(mEntity.stations);
        }
        if (mEntity.tel != null) {
            this.tel = new String(mEntity.tel);
        }
        if (mEntity.trafficid != null) {
            this.trafficid = new String(mEntity.trafficid);
        }
        if (mEntity.type != null) {
            this.type = new String(mEntity.type);
        }
        this.X = mEntity.X;
        this.Y = mEntity.Y;
    }

    /**
     * Returns null when rdata is null or empty, when the top-level object has no "poi" key, or
     * when the text is not valid JSON. Once the entity exists, any later failure is swallowed and
     * the partly filled entity is returned with only the keys read up to that point.
     */
    public static POIEntity parse(String rdata) {
        POIEntity mPoiEntity = null;
        if (!TextUtils.isEmpty(rdata)) {
            try {
                JSONObject reData = new JSONObject(rdata);
                if (reData.has("poi")) {
                    JSONObject tmpdata = reData.getJSONObject("poi");
                    mPoiEntity = new POIEntity();
                    if (tmpdata.has("tel")) {
                        mPoiEntity.setTel(tmpdata.getString("tel"));
                    }
                    if (tmpdata.has("address")) {
                        mPoiEntity.setAddress(tmpdata.getString("address"));
                    }
                    // The "oritype" key feeds the type field, while the "type" key further down
                    // feeds mCate; swapping them changes what getType and getCate return.
                    if (tmpdata.has("oritype")) {
                        mPoiEntity.setType(tmpdata.getString("oritype"));
                    }
                    if (tmpdata.has("name")) {
                        mPoiEntity.setName(tmpdata.getString("name"));
                    }
                    // x and y are read as strings and parsed by setX/setY, so a value that is not
                    // a number throws here and skips id, adcode, level and type.
                    if (tmpdata.has("x")) {
                        mPoiEntity.setX(tmpdata.getString("x"));
                    }
                    if (tmpdata.has("y")) {
                        mPoiEntity.setY(tmpdata.getString("y"));
                    }
                    if (tmpdata.has("id")) {
                        mPoiEntity.setPOIId(tmpdata.getString("id"));
                    }
                    if (tmpdata.has("adcode")) {
                        mPoiEntity.setAdcode(tmpdata.getString("adcode"));
                    }
                    if (tmpdata.has("level")) {
                        mPoiEntity.setLevel(tmpdata.getString("level"));
                    }
                    if (tmpdata.has("type")) {
                        mPoiEntity.setCate(tmpdata.getString("type"));
                    }
                }
            } catch (Exception e) {
            }
        }
        return mPoiEntity;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getName() {
        return this.name;
    }

    public void setAddress(String value) {
        this.address = value;
    }

    public String getAddress() {
        return this.address;
    }

    public void setCate(String cate) {
        this.mCate = cate;
    }

    public String getCate() {
        return this.mCate;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getType() {
        return this.type;
    }

    public void setTel(String value) {
        this.tel = value;
    }

    public String getTel() {
        return this.tel;
    }

    /**
     * Double.parseDouble throws NumberFormatException for non-numeric text and
     * NullPointerException for null, and this method does not catch either.
     */
    public void setX(String value) {
        this.X = Double.parseDouble(value);
    }

    public void setX(double x) {
        this.X = x;
    }

    /**
     * Scales to millionths and casts, truncating toward zero: X = 116.5 gives 116500000 and X =
     * -1.5e-6 gives -1. Values beyond about ±2147.48 clamp to Integer.MAX_VALUE or MIN_VALUE under
     * Java's narrowing rules.
     */
    public int getX1E6() {
        return (int) (this.X * 1000000.0d);
    }

    public int getY1E6() {
        return (int) (this.Y * 1000000.0d);
    }

    public double getX() {
        return this.X;
    }

    public void setY(String value) {
        this.Y = Double.parseDouble(value);
    }

    public void setY(double y) {
        this.Y = y;
    }

    public double getY() {
        return this.Y;
    }

    public void setRankclass(String value) {
        this.rankclass = value;
    }

    public String getRankclass() {
        return this.rankclass;
    }

    public void setPcd(String value) {
        this.pcd = value;
    }

    public String getPcd() {
        return this.pcd;
    }

    public void setImageid(String value) {
        this.imageid = value;
    }

    public String getImageid() {
        return this.imageid;
    }

    /**
     * content has no setter and is written only through the public field or the copy constructor.
     */
    public String getContent() {
        return this.content;
    }

    public String getDistance() {
        return this.distance;
    }

    public void setDistance(String value) {
        this.distance = value;
    }

    /**
     * getLine and setLine use the lines field, not lineid, which has its own getLineID/setLineID
     * pair.
     */
    public String getLine() {
        return this.lines;
    }

    public void setLine(String value) {
        this.lines = value;
    }

    public String getStations() {
        return this.stations;
    }

    public void setStations(String value) {
        this.stations = value;
    }

    /**
     * The description accessors use the descriptionline field.
     */
    public void setDescription(String value) {
        this.descriptionline = value;
    }

    public String getDescription() {
        return this.descriptionline;
    }

    public String getPOIId() {
        return this.poiid;
    }

    public void setPOIId(String value) {
        this.poiid = value;
    }

    /**
     * The getter is spelled getAdCode and the setter setAdcode; both use adcode, which
     * ParseAdEntity fills from the "CityCode" key.
     */
    public String getAdCode() {
        return this.adcode;
    }

    public void setAdcode(String value) {
        this.adcode = value;
    }

    public String getLevel() {
        return this.level;
    }

    public void setLevel(String value) {
        this.level = value;
    }

    public void setLineID(String value) {
        this.lineid = value;
    }

    public String getLineID() {
        return this.lineid;
    }

    public void setSrcType(String value) {
        this.srctype = value;
    }

    public String getSrcType() {
        return this.srctype;
    }

    public int getPOIIndex() {
        return this.poiindex;
    }

    /**
     * ParseAdEntity sets this in array order starting at 0, so it records the entity's position in
     * the parsed list.
     */
    public void setPOIIndex(int index) {
        this.poiindex = index;
    }

    public String getTrafficId() {
        return this.trafficid;
    }

    public void setTrafficId(String trafficId) {
        this.trafficid = trafficId;
    }

    public String getRange() {
        return this.range;
    }

    public void setRange(String range) {
        this.range = range;
    }
}
