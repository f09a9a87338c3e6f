package com.mapabc.mapapi;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the mapabc map SDK's RouteOverlay: draws a Route on a MapView as a line (walks
 * green and dashed, rides and drives blue with a dot at each stop) with a start and an end
 * marker, and shows a popup with the text of one place of the route at a time: 0 the start,
 * 1..n the steps, n+1 the end.
 */
public class RouteOverlay extends Overlay {
    private final Route mRoute;
    private MapView mMap;
    private TextView mPopup;

    public RouteOverlay(MapActivity activity, Route route) {
        mRoute = route;
    }

    /** The stand-in has no draggable points, so no message is ever sent. */
    public void registerRouteMessage(RouteMessageHandler handler) {
    }

    public void addToMap(MapView map) {
        mMap = map;
        map.getOverlays().add(this);
        map.invalidate();
    }

    public void showPopupWindow(int index) {
        int n = mRoute.getStepCount();
        GeoPoint p = index <= 0 ? mRoute.mFrom : index > n ? mRoute.mTo : mRoute.getStep(index - 1).mShape[0];
        String text = index <= 0 ? "起点" : index > n ? "终点" : mRoute.getStep(index - 1).describe();
        if (mPopup == null) {
            mPopup = new TextView(mMap.getContext());
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xFFFFFFFF);
            bg.setStroke(2, 0xFF888888);
            bg.setCornerRadius(8);
            mPopup.setBackgroundDrawable(bg);
            mPopup.setTextColor(0xFF000000);
            mPopup.setPadding(12, 8, 12, 8);
        } else {
            mMap.removeView(mPopup);
        }
        mPopup.setText(text);
        mMap.addView(mPopup, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, p, 0, -16,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        mMap.getController().animateTo(p);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Projection pr = mapView.getProjection();
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(6);
        line.setStrokeJoin(Paint.Join.ROUND);
        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        dot.setColor(0xFFFFFFFF);
        for (int i = 0; i < mRoute.getStepCount(); i++) {
            Segment s = mRoute.getStep(i);
            boolean walk = !(s instanceof BusSegment) && !(s instanceof DriveWalkSegment);
            line.setColor(walk ? 0xCC2E9E4F : 0xCC2F6FDE);
            line.setPathEffect(walk ? new DashPathEffect(new float[] { 12, 8 }, 0) : null);
            Path path = new Path();
            for (int j = 0; j < s.mShape.length; j++) {
                Point pt = pr.toPixels(s.mShape[j], null);
                if (j == 0)
                    path.moveTo(pt.x, pt.y);
                else
                    path.lineTo(pt.x, pt.y);
            }
            canvas.drawPath(path, line);
            if (s instanceof BusSegment) {
                for (GeoPoint stop : s.mShape) {
                    Point pt = pr.toPixels(stop, null);
                    canvas.drawCircle(pt.x, pt.y, 3, dot);
                }
            }
        }
        drawMarker(canvas, pr.toPixels(mRoute.mFrom, null), 0xFF2E9E4F, "起");
        drawMarker(canvas, pr.toPixels(mRoute.mTo, null), 0xFFE0452B, "终");
    }

    private static void drawMarker(Canvas canvas, Point pt, int color, String label) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(pt.x, pt.y, 14, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(16);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(label, pt.x, pt.y + 6, paint);
    }
}
