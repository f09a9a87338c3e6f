/*
 * Sets up a single-line, endlessly repeating marquee in its constructor and keeps it running by
 * always reporting focus. Only the XML constructor exists, so the view is created from layouts.
 */
package com.autonavi.localsearch.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A single-line TextView whose marquee keeps running: it always reports itself focused, which is
 * what TextView waits for before it scrolls text that does not fit.
 */
public class AutoMarqueeTextView extends TextView {

    public AutoMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A limit of -1 repeats without end.
        setMarqueeRepeatLimit(-1);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
