/*
 * Replaces Gallery's velocity-based fling with a single arrow-key press. Any fling therefore moves
 * exactly one item in its direction, and the gesture is always reported as consumed.
 */
package com.autonavi.localsearch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A Gallery that moves by one item per fling, so each image lines up with one dot of
 * CustomGalleryScrollBar.
 */
public class CustomGallery extends Gallery {

    public CustomGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A rightward fling, with positive velocity, shows the previous item, just as DPAD_LEFT
        // does.
        int key = velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
        onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        return true;
    }
}
