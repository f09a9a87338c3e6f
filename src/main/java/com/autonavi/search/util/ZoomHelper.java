package com.autonavi.search.util;

/**
 * zoom计算工具类
 * 
 */
public class ZoomHelper {

    public static int getZoomLevel(String topleft_lat,
            String rightbottom_lat, String topleft_lng, String rightbottom_lng) {
        return getZoomLevel(
                (int) (Double.parseDouble(topleft_lat) * 1e6),
                (int) (Double.parseDouble(rightbottom_lat) * 1e6),
                (int) (Double.parseDouble(topleft_lng) * 1e6),
                (int) (Double.parseDouble(rightbottom_lng) * 1e6));
    }

    public static int getZoomLevel(double topleft_lat, double rightbottom_lat,
            double topleft_lng, double rightbottom_lng) {
        return getZoomLevel((int) (topleft_lat * 1e6),
                (int) (rightbottom_lat * 1e6), (int) (topleft_lng * 1e6),
                (int) (rightbottom_lng * 1e6));
    }

    public static int[] getCenter(double topleft_lat,
            double rightbottom_lat, double topleft_lng, double rightbottom_lng) {
        return getCenter((int) (topleft_lat * 1e6),
                (int) (rightbottom_lat * 1e6), (int) (topleft_lng * 1e6),
                (int) (rightbottom_lng * 1e6));
    }

    public static int[] getCenter(String topleft_lat,
            String rightbottom_lat, String topleft_lng, String rightbottom_lng) {
        return getCenter(
                (int) (Double.parseDouble(topleft_lat) * 1e6),
                (int) (Double.parseDouble(rightbottom_lat) * 1e6),
                (int) (Double.parseDouble(topleft_lng) * 1e6),
                (int) (Double.parseDouble(rightbottom_lng) * 1e6));
    }

    public static int getZoomLevel(int topleft_lat, int rightbottom_lat,
            int topleft_lng, int rightbottom_lng) {
        int baselat = 645;
        int baselng = 783;
        int level_lat = 1, level_lng = 1;
        int y = (int) (Math.ceil((double) topleft_lat - rightbottom_lat) / baselat);
        if ((y & (y - 1)) != 0)
            level_lat += 1;
        for (int i = 0; i < 20; i++) {
            y >>= 1;
            if (y > 0) {
                level_lat += 1;
            } else {
                break;
            }
        }

        int x = (int) (Math.ceil((double) topleft_lng - rightbottom_lng) / baselng);
        if ((x & (x - 1)) != 0)
            level_lng += 1;
        for (int i = 0; i < 20; i++) {
            x >>= 1;
            if (x > 0) {
                level_lng += 1;
            } else {
                break;
            }
        }

        // the larger span level decides the zoom
        if (level_lat < level_lng) {
            level_lng = 20 - level_lng;
        } else {
            level_lng = 20 - level_lat;
        }
        return level_lng;
    }

    public static int[] getSpan(int topleft_lat, int rightbottom_lat,
            int topleft_lng, int rightbottom_lng) {
        int[] span = new int[] { (int) (topleft_lat - rightbottom_lat),
                (int) (topleft_lng - rightbottom_lng) };
        return span;
    }

    public static int[] getCenter(int topleft_lat, int rightbottom_lat,
            int topleft_lng, int rightbottom_lng) {
        int y = (topleft_lat - rightbottom_lat) / 2;
        int x = (topleft_lng - rightbottom_lng) / 2;
        int[] center = new int[] { topleft_lat - y, topleft_lng - x };
        return center;
    }
}
