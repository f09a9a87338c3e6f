/*
 * Three Robolectric shadows work together here. Activity makes getTabHost return the TabHost found
 * in the activity's content. Host records each added spec, moves its indicator into the tab
 * widget, and on setCurrentTab puts that spec's content into the android.R.id.tabcontent frame
 * while hiding the frame's other children. Spec holds a content factory so that Host's call to
 * getContentView builds the view once, on first show. The first addTab selects tab 0, so later
 * tabs are built only when selected.
 */
package com.autonavi.localsearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.TabActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabActivity;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab hosts as Android runs them, which Robolectric does not: its TabActivity hands out a new empty
 * TabHost instead of the one in the content, its TabHost keeps the tab indicators out of the
 * TabWidget and never shows a tab's content (a view, a factory's, or one given by its id), and its
 * TabSpec makes a factory's content as soon as it is set rather than when the tab is first shown.
 * Intent tabs stay recorded for TestHost.tabChild, which starts their activity.
 */
public final class Tabs {

    /**
     * Only a holder for the nested shadows; it is never instantiated.
     */
    private Tabs() {
    }

    /**
     * Takes effect only where the runner or a test's Config lists it, like the other shadows here.
     */
    @Implements(TabActivity.class)
    public static class Activity extends ShadowTabActivity {
        @RealObject
        TabActivity mReal;

        @Implementation
        protected TabHost getTabHost() {
            // This is the layout's own host, so the tabs the app adds and the tabs a test reads
            // are on the same object.
            TabHost host = (TabHost) mReal.findViewById(android.R.id.tabhost);
            // Falls back to Robolectric's host when the content has no android.R.id.tabhost view,
            // for example before setContentView.
            return host != null ? host : super.getTabHost();
        }
    }

    @Implements(TabHost.class)
    public static class Host extends ShadowTabHost {
        @RealObject
        TabHost mReal;
        /**
         * Specs in the order added; a tab index is a position in this list, and nothing is ever
         * removed from it.
         */
        private final List<TabHost.TabSpec> mSpecs = new ArrayList<TabHost.TabSpec>();
        /**
         * Starts at -1 so that the first setCurrentTab(0) is not skipped as a repeat.
         */
        private int mCurrent = -1;

        @Implementation
        protected void addTab(TabHost.TabSpec spec) {
            // Robolectric's bookkeeping comes first, so getCurrentTabSpec and the tab listener
            // still work.
            super.addTab(spec);
            mSpecs.add(spec);
            View indicator = shadowOf(spec).getIndicatorAsView();
            // Detaches the indicator if the host holds it; addView below would throw for a view
            // that still has a parent.
            mReal.removeView(indicator);
            // Width 0 with weight 1 splits the widget evenly, so three tabs each take a third.
            indicator.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            // Indicators are appended in order, so widget child i belongs to mSpecs entry i.
            getTabWidget().addView(indicator);
            // Only the first tab selects itself; later adds leave the current tab as it is.
            if (mSpecs.size() == 1) {
                setCurrentTab(0);
            }
        }

        @Implementation
        protected void setCurrentTab(int index) {
            // An out-of-range index or a repeat of the shown tab does nothing, and no listener
            // fires. For example, with 2 tabs, setCurrentTab(5) or setCurrentTab(-1) is ignored.
            if (index < 0 || index >= mSpecs.size() || index == mCurrent) {
                return;
            }
            // Set before the views change, so a listener that calls back with the same index
            // returns at once.
            mCurrent = index;
            ShadowTabHost.ShadowTabSpec spec = shadowOf(mSpecs.get(index));
            // For a factory spec this calls Spec.getContentView, which builds the view only the
            // first time.
            View content = spec.getContentView();
            ViewGroup box = (ViewGroup) mReal.findViewById(android.R.id.tabcontent);
            // Content given by id is looked up inside the frame, where the layout keeps every tab
            // page.
            if (content == null && spec.getContentViewId() != 0) {
                content = box.findViewById(spec.getContentViewId());
            }
            // A view already in the frame, found by id or shown before, is not added a second
            // time.
            if (content != null && content.getParent() == null) {
                box.addView(content);
            }
            // Exactly the chosen content stays visible; if none was found, every child is hidden.
            for (int i = 0; i < box.getChildCount(); i++) {
                box.getChildAt(i).setVisibility(box.getChildAt(i) == content ? View.VISIBLE : View.GONE);
            }
            getTabWidget().setCurrentTab(index);
            // Robolectric's current-tab record and the change listener come last, after the
            // content is in place.
            super.setCurrentTab(index);
        }
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec extends ShadowTabHost.ShadowTabSpec {
        @RealObject
        TabHost.TabSpec mReal;
        /**
         * Set only by setContent(factory).
         */
        private TabHost.TabContentFactory mFactory;
        /**
         * Cache of the factory's view, so every call returns the same instance.
         */
        private View mView;

        @Implementation
        protected TabHost.TabSpec setContent(TabHost.TabContentFactory factory) {
            // Only stores the factory; nothing is built until Host shows the tab.
            mFactory = factory;
            // Returns the real spec for chaining, as TabSpec.setContent does.
            return mReal;
        }

        @Override
        public View getContentView() {
            if (mView == null && mFactory != null) {
                // The factory is given the spec's tag.
                mView = mFactory.createTabContent(getTag());
            }
            return mView;
        }
    }
}
