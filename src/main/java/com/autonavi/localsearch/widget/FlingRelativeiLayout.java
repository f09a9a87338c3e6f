/*
 * A RelativeLayout subclass that only passes the context and XML attributes on to its parent.
 */
package com.autonavi.localsearch.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FlingRelativeiLayout extends RelativeLayout {

	public FlingRelativeiLayout(Context context, AttributeSet cAttributeSet) {
		super(context, cAttributeSet);
	}

}
