package com.mapabc.mapapi;

/**
 * Stand-in for the mapabc map SDK's DriveWalkSegment: one leg of a driving route along one road,
 * with the action that starts it ("向东出发", "左转", ...).
 */
public class DriveWalkSegment extends Segment {
    private final String mAction;
    private final String mRoad;

    DriveWalkSegment(GeoPoint[] shape, String action, String road) {
        super(shape);
        mAction = action;
        mRoad = road;
    }

    public String getActionDescription() {
        return mAction;
    }

    public String getRoadName() {
        return mRoad;
    }

    @Override
    String describe() {
        return mAction + "进入" + mRoad;
    }
}
