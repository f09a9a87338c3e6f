package com.mapabc.mapapi;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the mapabc map SDK's Route and its route calculation, worked out here from the
 * two points with no network. Driving modes (10-13) give one route along an L-shaped path
 * (10/11 east-west first, 12/13 north-south first). Bus modes (0-4) give one plan per line of
 * the small table below that has a stop within 1500 m of both ends: walk, ride, walk; 1 leaves
 * out subway lines, 3 puts the least walking first, 2 the fewest stops, the others the shortest
 * time. With no such line, or any other mode, the route is one walk. An invalid point gives no
 * route. Lengths are in metres; the overview is "solution\ndistance".
 */
public class Route {
    private static final int MAX_WALK = 1500;

    /** Lines known to the stand-in: the name, then per stop its name, latitude and longitude E6. */
    private static final Object[][] LINES = {
        { "332路", "颐和园", 39999000, 116275000, "北京大学西门", 39993000, 116300000,
            "海淀桥", 39988000, 116303000, "中关村", 39984000, 116315000,
            "海淀黄庄", 39976500, 116316500, "人民大学", 39968000, 116319000,
            "魏公村", 39958000, 116322000 },
        { "运通105", "巴沟", 39975000, 116293000, "万泉河桥", 39983000, 116300500,
            "海淀桥北", 39990000, 116304000, "北京大学东门", 39992000, 116316000,
            "成府路口南", 39992500, 116327000, "五道口", 39992000, 116338000,
            "学院路", 39993000, 116353000 },
        { "地铁4号线", "魏公村", 39957500, 116323500, "人民大学", 39967000, 116321500,
            "海淀黄庄", 39976000, 116317500, "中关村", 39984000, 116316000,
            "北京大学东门", 39991500, 116316000, "圆明园", 39999000, 116310000 },
    };

    final GeoPoint mFrom;
    final GeoPoint mTo;
    private final ArrayList<Segment> mSteps = new ArrayList<Segment>();
    private String mOverview;
    private double mSortKey;

    private Route(GeoPoint from, GeoPoint to) {
        mFrom = from;
        mTo = to;
    }

    public static boolean isBus(int mode) {
        return mode >= 0 && mode <= 4;
    }

    public static boolean isDrive(int mode) {
        return mode >= 10 && mode <= 13;
    }

    public static boolean isWalk(int mode) {
        return !isBus(mode) && !isDrive(mode);
    }

    public String getOverview() {
        return mOverview;
    }

    public int getStepCount() {
        return mSteps.size();
    }

    public Segment getStep(int i) {
        return mSteps.get(i);
    }

    private void add(Segment s) {
        if (!mSteps.isEmpty())
            mSteps.get(mSteps.size() - 1).mNext = s;
        mSteps.add(s);
    }

    private int length() {
        int len = 0;
        for (Segment s : mSteps) {
            len += s.getLength();
        }
        return len;
    }

    private static String format(int meters) {
        return meters > 1000 ? meters / 100 / 10d + "公里" : meters + "米";
    }

    private static boolean valid(GeoPoint p) {
        return p != null && p.getLatitudeE6() > -1000000 && p.getLongitudeE6() > -1000000
                && p.getLatitudeE6() <= 90000000 && p.getLongitudeE6() <= 180000000;
    }

    public static List<Route> calculateRoute(Context context, String key, FromAndTo fromAndTo,
            int mode) {
        ArrayList<Route> routes = new ArrayList<Route>();
        GeoPoint from = fromAndTo.mFrom;
        GeoPoint to = fromAndTo.mTo;
        if (!valid(from) || !valid(to) || from.equals(to))
            return routes;
        if (isDrive(mode)) {
            routes.add(drive(from, to, mode == 10 || mode == 11));
        } else if (isBus(mode)) {
            addBusPlans(routes, from, to, mode);
        }
        if (routes.isEmpty()) {
            Route r = new Route(from, to);
            r.add(new Segment(new GeoPoint[] { from, to }));
            r.mOverview = "步行\n" + format(r.length());
            routes.add(r);
        }
        return routes;
    }

    private static Route drive(GeoPoint from, GeoPoint to, boolean eastWestFirst) {
        GeoPoint corner = eastWestFirst ? new GeoPoint(from.getLatitudeE6(), to.getLongitudeE6())
                : new GeoPoint(to.getLatitudeE6(), from.getLongitudeE6());
        GeoPoint[] pts = { from, corner, to };
        Route r = new Route(from, to);
        String roads = "";
        for (int i = 0; i < 2; i++) {
            GeoPoint a = pts[i];
            GeoPoint b = pts[i + 1];
            if (a.equals(b))
                continue;
            boolean eastWest = a.getLatitudeE6() == b.getLatitudeE6();
            String action;
            if (r.mSteps.isEmpty()) {
                action = "向" + (eastWest ? (b.getLongitudeE6() > a.getLongitudeE6() ? "东" : "西")
                        : (b.getLatitudeE6() > a.getLatitudeE6() ? "北" : "南")) + "出发";
            } else {
                // Cross product of the two legs, x east and y north: positive turns left.
                long cross = (long) (a.getLongitudeE6() - from.getLongitudeE6())
                        * (b.getLatitudeE6() - a.getLatitudeE6())
                        - (long) (a.getLatitudeE6() - from.getLatitudeE6())
                        * (b.getLongitudeE6() - a.getLongitudeE6());
                action = cross > 0 ? "左转" : "右转";
            }
            String road = eastWest ? "东西向道路" : "南北向道路";
            roads += (roads.length() > 0 ? "→" : "") + road;
            r.add(new DriveWalkSegment(new GeoPoint[] { a, b }, action, road));
        }
        r.mOverview = roads + "\n" + format(r.length());
        return r;
    }

    private static void addBusPlans(ArrayList<Route> routes, GeoPoint from, GeoPoint to, int mode) {
        double direct = Segment.distance(from, to);
        for (Object[] line : LINES) {
            String name = (String) line[0];
            if (mode == 1 && name.contains("地铁"))
                continue;
            int n = (line.length - 1) / 3;
            GeoPoint[] stops = new GeoPoint[n];
            int on = 0;
            int off = 0;
            for (int i = 0; i < n; i++) {
                stops[i] = new GeoPoint((Integer) line[3 * i + 2], (Integer) line[3 * i + 3]);
                if (Segment.distance(from, stops[i]) < Segment.distance(from, stops[on]))
                    on = i;
                if (Segment.distance(to, stops[i]) < Segment.distance(to, stops[off]))
                    off = i;
            }
            Segment walkOn = new Segment(new GeoPoint[] { from, stops[on] });
            Segment walkOff = new Segment(new GeoPoint[] { stops[off], to });
            int walk = walkOn.getLength() + walkOff.getLength();
            if (on == off || walkOn.getLength() > MAX_WALK || walkOff.getLength() > MAX_WALK
                    || walk >= direct)
                continue;
            int dir = on < off ? 1 : -1;
            GeoPoint[] ride = new GeoPoint[Math.abs(off - on) + 1];
            for (int i = 0; i < ride.length; i++) {
                ride[i] = stops[on + i * dir];
            }
            BusSegment bus = new BusSegment(ride, name, (String) line[dir > 0 ? 1 : 3 * n - 2],
                    (String) line[dir > 0 ? 3 * n - 2 : 1], (String) line[3 * on + 1],
                    (String) line[3 * off + 1]);
            Route r = new Route(from, to);
            if (walkOn.getLength() > 0)
                r.add(walkOn);
            r.add(bus);
            if (walkOff.getLength() > 0)
                r.add(walkOff);
            // Seconds: walking at 1.2 m/s, buses at 5 m/s and subways at 10 m/s, 30 s a stop.
            double time = walk / 1.2 + bus.getLength() / (name.contains("地铁") ? 10.0 : 5.0)
                    + 30 * bus.getStopNumber();
            r.mSortKey = mode == 3 ? walk : mode == 2 ? bus.getStopNumber() * 1e6 + time : time;
            r.mOverview = name + "：" + bus.getOnStationName() + "→" + bus.getOffStationName()
                    + "\n" + format(r.length()) + "，步行" + format(walk);
            routes.add(r);
        }
        Collections.sort(routes, new Comparator<Route>() {
            public int compare(Route a, Route b) {
                return Double.compare(a.mSortKey, b.mSortKey);
            }
        });
    }

    /** The two ends of a route to calculate. */
    public static class FromAndTo {
        final GeoPoint mFrom;
        final GeoPoint mTo;

        public FromAndTo(GeoPoint from, GeoPoint to) {
            mFrom = from;
            mTo = to;
        }
    }
}
