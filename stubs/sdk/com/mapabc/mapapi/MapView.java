package com.mapabc.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the mapabc map SDK's MapView: a plain renderer with no map tiles. It paints a light
 * background, draws its overlays in list order on every frame, hands every touch to each overlay
 * (topmost first), turns a single tap into onTap on the overlays (topmost first, until one
 * returns true), pans on drag, and lays out its child views at their GeoPoints. Screen positions
 * come from Web-Mercator arithmetic around the centre and zoom level (see Projection); before
 * the view is laid out a 480x800 size is assumed.
 */
public class MapView extends ViewGroup {
    private static final int DEFAULT_WIDTH = 480;
    private static final int DEFAULT_HEIGHT = 800;

    private final ArrayList<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private final Projection mProjection = new Projection(this);
    private final GestureDetector mGestures;
    volatile GeoPoint mCenter = new GeoPoint(39989283, 116301332);
    volatile int mZoom = 12;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFF2EFE9);
        setWillNotDraw(false);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                GeoPoint p = mProjection.fromPixels((int) e.getX(), (int) e.getY());
                for (int i = mOverlays.size() - 1; i >= 0; i--) {
                    if (mOverlays.get(i).onTap(p, MapView.this))
                        break;
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                moveTo(mProjection.fromPixels(Math.round(width() / 2f + dx),
                        Math.round(height() / 2f + dy)));
                return true;
            }
        });
    }

    /** The stand-in draws no zoom controls of its own. */
    public void setBuiltInZoomControls(boolean on) {
    }

    public MapController getController() {
        return mController;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public int getLatitudeSpan() {
        int top = mProjection.fromPixels(0, 0).getLatitudeE6();
        int bottom = mProjection.fromPixels(0, height()).getLatitudeE6();
        return Math.max(1, top - bottom);
    }

    public int getLongitudeSpan() {
        return Math.max(1, (int) Math.round(width() * 360e6 / Projection.worldSize(mZoom)));
    }

    public int getZoomLevel() {
        return mZoom;
    }

    public Projection getProjection() {
        return mProjection;
    }

    int width() {
        return getWidth() > 0 ? getWidth() : DEFAULT_WIDTH;
    }

    int height() {
        return getHeight() > 0 ? getHeight() : DEFAULT_HEIGHT;
    }

    void moveTo(GeoPoint center) {
        mCenter = center;
        requestLayout();
        invalidate();
    }

    void zoomTo(int zoom) {
        mZoom = zoom;
        requestLayout();
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        long when = getDrawingTime();
        for (int i = 0; i < mOverlays.size(); i++) {
            mOverlays.get(i).draw(canvas, this, false, when);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        for (int i = mOverlays.size() - 1; i >= 0; i--) {
            mOverlays.get(i).onTouchEvent(e, this);
        }
        mGestures.onTouchEvent(e);
        return true;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        measureChildren(widthSpec, heightSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point pt = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int x = 0;
            int y = 0;
            if (child.getLayoutParams() instanceof LayoutParams) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                mProjection.toPixels(lp.mPoint, pt);
                x = pt.x + lp.mX;
                y = pt.y + lp.mY;
                int hg = lp.mAlign & Gravity.HORIZONTAL_GRAVITY_MASK;
                int vg = lp.mAlign & Gravity.VERTICAL_GRAVITY_MASK;
                x -= hg == Gravity.CENTER_HORIZONTAL ? w / 2 : hg == Gravity.RIGHT ? w : 0;
                y -= vg == Gravity.CENTER_VERTICAL ? h / 2 : vg == Gravity.BOTTOM ? h : 0;
            }
            child.layout(x, y, x + w, y + h);
        }
    }

    /**
     * Places a child view at a GeoPoint, moved by (x, y) pixels, with the given Gravity
     * alignment of the view against that place (81 = BOTTOM|CENTER_HORIZONTAL: the view stands
     * above the point).
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        final GeoPoint mPoint;
        final int mX;
        final int mY;
        final int mAlign;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            this(width, height, point, 0, 0, alignment);
        }

        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            mPoint = point;
            mX = x;
            mY = y;
            mAlign = alignment;
        }
    }
}
