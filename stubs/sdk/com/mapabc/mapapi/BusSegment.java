package com.mapabc.mapapi;

/**
 * Stand-in for the mapabc map SDK's BusSegment: a ride on one bus or subway line from the stop
 * where one gets on to the stop where one gets off; its shape points are those stops.
 */
public class BusSegment extends Segment {
    private final String mLineName;
    private final String mFirstStation;
    private final String mLastStation;
    private final String mOnStation;
    private final String mOffStation;

    BusSegment(GeoPoint[] stops, String lineName, String firstStation, String lastStation,
            String onStation, String offStation) {
        super(stops);
        mLineName = lineName;
        mFirstStation = firstStation;
        mLastStation = lastStation;
        mOnStation = onStation;
        mOffStation = offStation;
    }

    public String getLineName() {
        return mLineName;
    }

    public String getFirstStationName() {
        return mFirstStation;
    }

    public String getLastStationName() {
        return mLastStation;
    }

    public int getStopNumber() {
        return mShape.length - 1;
    }

    public String getOnStationName() {
        return mOnStation;
    }

    public String getOffStationName() {
        return mOffStation;
    }

    @Override
    String describe() {
        return "乘" + mLineName + "，" + mOnStation + "上车，" + mOffStation + "下车";
    }
}
