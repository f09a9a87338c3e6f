/*
 * Holds the helpers the tests share. Shadows give the app a device's networks, telephony and
 * spinner, and device() fills in telephony and storage and hands back the local server. The looper
 * pumps idle, waitFor and settle let background threads and main-thread callbacks meet. The
 * remaining helpers start activities, follow the ones the app starts, and read or drive their
 * views. A test usually calls device(), then launch() or start(), then started() or next(),
 * pumping the main looper between steps because the app's callbacks queue on it.
 */
package com.autonavi.localsearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The test host: plays what Robolectric lacks of a device and of Android (a connected wifi network,
 * telephony values, mounted storage, starting a TabActivity's current tab child, following the
 * activity that the app starts next), with the local server up. None of the app's work is done here.
 */
public final class TestHost {

    /** Telephony as a phone reports it: Robolectric has no neighbouring-cell list of its own. */
    @Implements(TelephonyManager.class)
    public static class Telephony extends ShadowTelephonyManager {
        /**
         * Always a new empty list: no neighbouring cells, and a caller may change it without
         * affecting later calls.
         */
        @Implementation
        protected List<NeighboringCellInfo> getNeighboringCellInfo() {
            return new ArrayList<NeighboringCellInfo>();
        }
    }

    /**
     * A spinner that tells its listener of a selection on its next layout, as Android's does:
     * Robolectric's also tells it at once, inside setSelection.
     */
    @Implements(AbsSpinner.class)
    public static class Spinners extends ShadowAdapterView<SpinnerAdapter> {
    }

    /**
     * The device's networks, there before the app is created: wifi up, and the mobile network down,
     * with the APN name that Robolectric's connected mobile network lacks.
     */
    @Implements(ConnectivityManager.class)
    public static class Network extends ShadowConnectivityManager {
        static {
            // Wifi is connected and available, with its extra info given in quotes.
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            shadowOf(wifi).setExtraInfo("\"lbsa-wifi\"");
            // Mobile is reported as disconnected but still carries extra info, which the app can
            // read while wifi is active.
            NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
            shadowOf(mobile).setExtraInfo("cmnet");
            Network device = new Network();
            device.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
            device.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
            // Wifi is what getActiveNetworkInfo returns.
            device.setActiveNetworkInfo(wifi);
        }
    }

    /**
     * Static helpers only; never instantiated.
     */
    private TestHost() {
    }

    /**
     * A device (its networks up since Network) with a GSM cell that the local server knows, and
     * storage; and the local server, up since AppRunner.
     */
    public static LocalServer device() throws Exception {
        // The values go on the shadow of the application's TelephonyManager, which the app's
        // getSystemService calls also reach.
        Context app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        ShadowTelephonyManager st = shadowOf(tm);
        // Fixed identifiers, so the requests the app sends to the local server carry the same
        // values in every run.
        st.setDeviceId("860000000000001");
        st.setNetworkOperator("46000");
        st.setSimOperator("46000");
        st.setSimOperatorName("中国移动");
        st.setSimSerialNumber("89860000000000000001");
        st.setSubscriberId("460000000000001");
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4301, 20442);
        st.setCellLocation(cell);

        // Mounted storage lets code that checks getExternalStorageState before writing files go
        // ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Returned so a test can read the requests the app made to it.
        return LocalServer.get();
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        // Runs only the tasks already due; delayed ones wait for idleFor or for later calls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work finishing), or fails. */
    public static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // A 15 s deadline by wall clock, because background threads run in real time.
        long end = System.currentTimeMillis() + 15000;
        // Pumps first and then checks, so a result posted to the main looper is seen in the same
        // round. The condition is also checked once after the deadline passes, before failing.
        while (true) {
            idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The short sleep lets worker threads progress between pumps; a condition that is
            // never met costs the full 15 s.
            Thread.sleep(20);
        }
    }

    /** Lets background work and the main looper run for a moment. */
    public static void settle() throws Exception {
        // A fixed 50 rounds of 20 ms, about one second, whether or not anything was pending.
        for (int i = 0; i < 50; i++) {
            idle();
            Thread.sleep(20);
        }
    }

    /** Starts and resumes an activity of the app for an intent, as Android would. */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so the activity returned is on
        // screen.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the app as its launcher icon does: the start screen, for the launcher intent. */
    public static StartActivity launch() {
        return start(StartActivity.class, launcher());
    }

    /** The intent the launcher icon starts the app with. */
    public static Intent launcher() {
        Context app = RuntimeEnvironment.getApplication();
        // The package manager's launch intent for this app, so launch() uses the manifest's entry
        // point.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Waits for the next activity started (for a result or not; Robolectric keeps one list for the
     * whole app) and takes its intent.
     */
    public static Intent started(final Activity from) throws Exception {
        // The lambda only peeks, so it can run any number of times without using up the intent.
        waitFor("a screen started by " + from.getClass().getSimpleName(),
                () -> shadowOf(from).peekNextStartedActivity() != null);
        // Takes the intent off the list: a second call waits for the start that follows this one.
        return shadowOf(from).getNextStartedActivity();
    }

    /** Follows the next activity started, once it is, and starts it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = started(from);
        // Needs an explicit component: for an implicit intent getComponent is null and this
        // throws.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // Started with the app's own intent, so its extras reach the new activity.
        return start(cls, intent);
    }

    /** Starts the current tab's child of a TabActivity as its current activity, as Android's TabHost would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T tabChild(TabActivity parent) throws Exception {
        // With Tabs.Activity in effect this is the layout's host, whose current spec Tabs.Host
        // set.
        TabHost host = parent.getTabHost();
        ShadowTabHost sh = shadowOf(host);
        // For a tab not set up with an intent this is null, and the next line throws.
        Intent intent = shadowOf(sh.getCurrentTabSpec()).getContentAsIntent();
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // Built but not yet created, so the parent links are in place before onCreate reads them.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        // The next line also makes the child the parent's current activity, so getCurrentActivity
        // on the TabActivity returns it.
        shadowOf(c.get()).setParent(parent);
        ((ShadowActivityGroup) Shadow.extract(parent)).setCurrentActivity(c.get());
        // Only now does the child go through its whole start-up.
        return c.setup().get();
    }

    public static String text(Activity a, int id) {
        // Throws if the id is missing from the content or is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of each row of a list, a row's lines joined by spaces. */
    public static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<String>();
        ListAdapter a = lv.getAdapter();
        // A list without an adapter gives an empty result.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            // Each row is built fresh with no convertView, and texts' newlines become spaces. For
            // example, a row showing "A" and "B" gives "A B".
            out.add(texts(a.getView(i, null, lv)).trim().replace('\n', ' '));
        }
        return out;
    }

    public static void tap(ListView lv, int pos) {
        // Clicks with a freshly made row view and an id equal to the position; the list's
        // item-click listener receives both.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
    }

    /** Flings a list to its last row and lets it come to rest. */
    public static void scrollToEnd(ListView list) {
        // Selecting the last index stands in for the fling.
        list.setSelection(list.getAdapter().getCount() - 1);
        idle();
        // The scroll listener is told the list is idle, so code that reacts at the end of the list
        // runs. This throws if no scroll listener is set.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** The first view of a type in a view tree, or null. */
    public static <T extends View> T find(View v, Class<T> type) {
        // Depth-first and pre-order: the view itself, then its children in order, so the first
        // match in tree order wins.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Draws what an activity shows on a 480x800 screen to target/<name>.png, to check by eye. */
    public static void shot(Activity a, String name) throws Exception {
        // The decor view, so the whole window is drawn, not just the content.
        View root = a.getWindow().getDecorView();
        // EXACTLY specs force 480x800 whatever the content asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        root.draw(new Canvas(b)); // the map's instant layer draws every second frame
        // A path relative to the working directory; mkdirs does nothing if it already exists.
        new File("target").mkdirs();
        FileOutputStream out = new FileOutputStream("target/" + name + ".png");
        // PNG is lossless, so the quality argument has no effect on the output.
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Every text shown in a view tree, one a line. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // Appends into one builder across the whole recursion.
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // An invisible or gone view hides its whole subtree, so none of its texts are collected.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so there are no blank lines.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        // Children are visited in order, so texts come in tree order.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
