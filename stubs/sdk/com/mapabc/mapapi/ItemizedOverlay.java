package com.mapabc.mapapi;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * Stand-in for the mapabc map SDK's ItemizedOverlay: draws the marker of each item at its point
 * (the item's own marker, else the default one, with the drawable's bounds taken relative to
 * the point) and turns a tap on a marker into onTap(index), topmost marker first. The items are
 * read from createItem/size only when the subclass calls populate().
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable mDefaultMarker;
    private ArrayList<Item> mItems = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        ArrayList<Item> items = new ArrayList<Item>();
        int n = size();
        for (int i = 0; i < n; i++) {
            items.add(createItem(i));
        }
        mItems = items;
    }

    public final Item getItem(int i) {
        return mItems.get(i);
    }

    protected boolean onTap(int index) {
        return false;
    }

    protected static Drawable boundCenter(Drawable d) {
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
        return d;
    }

    private Drawable markerOf(Item item) {
        return item.mMarker != null ? item.mMarker : mDefaultMarker;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        ArrayList<Item> items = mItems;
        Point pt = new Point();
        for (int i = 0; i < items.size(); i++) {
            Drawable marker = markerOf(items.get(i));
            if (marker == null)
                continue;
            mapView.getProjection().toPixels(items.get(i).getPoint(), pt);
            canvas.save();
            canvas.translate(pt.x, pt.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        ArrayList<Item> items = mItems;
        Point tap = mapView.getProjection().toPixels(p, null);
        Point pt = new Point();
        for (int i = items.size() - 1; i >= 0; i--) {
            Drawable marker = markerOf(items.get(i));
            if (marker == null)
                continue;
            mapView.getProjection().toPixels(items.get(i).getPoint(), pt);
            Rect r = marker.getBounds();
            if (r.contains(tap.x - pt.x, tap.y - pt.y))
                return onTap(i);
        }
        return false;
    }
}
