/*
 * Keeps at most three child views, one slot each for the previous, current and next page, laid
 * side by side with the current page at scroll 0; pages move only by scrolling this layout.
 * onGalleryTouchEvent tracks each gesture. When a page change is committed, moveBy shifts the
 * slots and builds the new neighbour, and a Scroller then animates the remaining offset back to 0
 * through computeScroll. Listeners are told the current position after setAdapter and after every
 * page change.
 */
package com.autonavi.localsearch.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A one-page-at-a-time image gallery. The activity hands it every touch through
 * onGalleryTouchEvent: a horizontal drag moves the pages, and on release a fling or a drag past
 * half the width snaps to the previous or next page, otherwise back. Only the current page and its
 * two neighbours are built. A tap that is not a drag still reaches the click listener.
 */
public class FlingGallery extends FrameLayout {

    private Adapter mAdapter;
    /**
     * Stays within 0 and count - 1 whenever there are pages, and is 0 when there are none.
     */
    private int mCurrentPos = 0;
    /** Pages for mCurrentPos - 1, mCurrentPos and mCurrentPos + 1; null where there is none. */
    private View[] mViews = new View[3];
    private List<OnGalleryChangeListener> mListeners = new ArrayList<OnGalleryChangeListener>();

    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    private int mTouchSlop;
    private int mMinFlingVelocity;
    private float mDownX, mDownY;
    /**
     * The finger position and scroll offset at ACTION_DOWN; every move is measured from them.
     */
    private int mDownScrollX;
    /**
     * True between a down and its up or cancel, so moves or ups without a preceding down are
     * ignored.
     */
    private boolean mTracking;
    /** Set once the current gesture has become a drag; it then no longer counts as a tap. */
    private boolean mDragged;

    /**
     * This runnable is posted rather than run, so listeners hear of a new adapter after the
     * current work finishes. moveBy removes it before notifying directly, so one change is not
     * reported twice.
     */
    private Runnable mNotifyChange = new Runnable() {
        @Override
        public void run() {
            notifyChange();
        }
    };

    public FlingGallery(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mScroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
    }

    public void addGalleryChangeListener(OnGalleryChangeListener listener) {
        mListeners.add(listener);
    }

    /**
     * Sets or replaces the pages. The current position is kept, clamped to the new count, and the
     * listeners are told it once the views have settled.
     */
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        int count = getGalleryCount();
        // Clamping: with 5 pages and position 7 the position becomes 4; with 0 pages it becomes -1
        // and then 0.
        if (mCurrentPos >= count) {
            mCurrentPos = count - 1;
        }
        if (mCurrentPos < 0) {
            mCurrentPos = 0;
        }
        // The old pages' snap animation and offset are dropped so the new current page starts at
        // scroll 0.
        mScroller.abortAnimation();
        scrollTo(0, 0);
        removeAllViews();
        for (int i = 0; i < 3; i++) {
            mViews[i] = null;
            buildView(i);
        }
        // An empty adapter sends no notification.
        if (count > 0) {
            removeCallbacks(mNotifyChange);
            post(mNotifyChange);
        }
    }

    public int getGalleryCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    public int getCurrentPos() {
        return mCurrentPos;
    }

    private void buildView(int slot) {
        // Slot 0 maps to the page before the current one and slot 2 to the page after it. At
        // position 0, slot 0 maps to -1, so no view is built there.
        int pos = mCurrentPos + slot - 1;
        if (pos >= 0 && pos < getGalleryCount()) {
            // A fresh view is requested each time, with convertView null; nothing is recycled.
            mViews[slot] = mAdapter.getView(pos, null, this);
            addView(mViews[slot], new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
        }
    }

    private void notifyChange() {
        for (OnGalleryChangeListener l : mListeners) {
            l.onGalleryChange(mCurrentPos);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutPages();
    }

    private void layoutPages() {
        int w = getWidth(), h = getHeight();
        for (int i = 0; i < 3; i++) {
            if (mViews[i] != null) {
                // Slot i spans (i - 1) * w to i * w. With w = 480, slot 0 covers -480 to 0, slot 1
                // covers 0 to 480 and slot 2 covers 480 to 960, so scroll x shows the pages from x
                // onward.
                mViews[i].layout((i - 1) * w, 0, i * w, h);
            }
        }
    }

    @Override
    public void computeScroll() {
        // Each frame moves to the Scroller's position and asks for another frame until the
        // Scroller finishes.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), 0);
            postInvalidate();
        }
    }

    /**
     * Takes every touch of the screen. Returns true while the gesture is a drag.
     */
    public boolean onGalleryTouchEvent(MotionEvent event) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        // Masking keeps only the action code. Extra-finger pointer down and up events match no
        // case and are ignored.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // A snap still running is completed first, so each gesture starts on a settled page.
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
                // The scroll jumps to where the snap would have ended.
                scrollTo(mScroller.getFinalX(), 0);
            }
            mVelocityTracker.clear();
            mVelocityTracker.addMovement(event);
            mDownX = event.getX();
            mDownY = event.getY();
            mDownScrollX = getScrollX();
            mTracking = true;
            mDragged = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mTracking) {
                break;
            }
            mVelocityTracker.addMovement(event);
            float dx = event.getX() - mDownX;
            // A drag starts only after the finger passes the touch slop horizontally and has moved
            // more sideways than vertically; once set, it stays set until the next down.
            if (!mDragged && Math.abs(dx) > mTouchSlop
                    && Math.abs(dx) > Math.abs(event.getY() - mDownY)) {
                mDragged = true;
            }
            if (mDragged) {
                // The scroll follows the finger from its start offset: moving right, with dx > 0,
                // lowers x and reveals the previous page.
                int x = mDownScrollX - (int) dx;
                // Past the first or last page the pages follow the finger at a third of its pace.
                if ((x < 0 && mViews[0] == null) || (x > 0 && mViews[2] == null)) {
                    // For example, dragging 300 px right on the first page gives x = -300, which
                    // is shown at -100.
                    x /= 3;
                }
                scrollTo(x, 0);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (!mTracking) {
                break;
            }
            mTracking = false;
            mVelocityTracker.addMovement(event);
            // The velocity is measured in pixels per second.
            mVelocityTracker.computeCurrentVelocity(1000);
            float vx = mVelocityTracker.getXVelocity();
            int w = getWidth();
            int x = getScrollX();
            int step = 0;
            // A cancel or a tap without a drag never changes page; it only snaps back.
            if (mDragged && event.getAction() == MotionEvent.ACTION_UP) {
                // The next page is chosen on a leftward fling, or with no fling when more than
                // half the width is scrolled. For example, with w = 480, x = 260 and vx = 0, 260 >
                // 240 gives step 1.
                if (vx < -mMinFlingVelocity || (vx <= mMinFlingVelocity && x > w / 2)) {
                    step = 1;
                } else if (vx > mMinFlingVelocity || x < -w / 2) {
                    step = -1;
                }
            }
            // The page changes only if the target slot holds a page; at either end the view snaps
            // back to the current page.
            if (step != 0 && mViews[1 + step] != null) {
                moveBy(step);
                // After moveBy the new current page sits at scroll 0, so x is rebased. For
                // example, 260 - 480 = -220 keeps the picture in place before it animates to 0.
                x -= step * w;
            } else if (x == 0) {
                // The view is already settled, so there is nothing to animate.
                break;
            }
            scrollTo(x, 0);
            // Animates from x by -x to 0 over 300 ms, with computeScroll driving the frames.
            mScroller.startScroll(x, 0, -x, 0, 300);
            invalidate();
            break;
        }
        // mDragged stays set after the up until the next down, so the up of a drag also returns
        // true.
        return mDragged;
    }

    /** Makes the page at mCurrentPos + step (step 1 or -1) the current one. */
    private void moveBy(int step) {
        // The slot that leaves the window: moving forward drops the previous page, and moving back
        // drops the next one.
        int gone = step > 0 ? 0 : 2;
        if (mViews[gone] != null) {
            removeView(mViews[gone]);
        }
        if (step > 0) {
            mViews[0] = mViews[1];
            mViews[1] = mViews[2];
            mViews[2] = null;
        } else {
            mViews[2] = mViews[1];
            mViews[1] = mViews[0];
            mViews[0] = null;
        }
        mCurrentPos += step;
        // The new far neighbour is built from the updated position and stays null beyond either
        // end.
        buildView(step > 0 ? 2 : 0);
        // The pages are laid out at once, not on the next layout pass, so the rebased scroll
        // already shows the right pages.
        layoutPages();
        // A notification still pending from setAdapter is dropped, since notifyChange runs now.
        removeCallbacks(mNotifyChange);
        notifyChange();
    }

    /** Once the gesture is a drag, the press is cancelled so that lifting the finger is no tap. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mDragged && event.getAction() != MotionEvent.ACTION_DOWN) {
            // A copy of the event with ACTION_CANCEL is passed to View.onTouchEvent to clear the
            // pressed state, and the copy is recycled afterwards.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
