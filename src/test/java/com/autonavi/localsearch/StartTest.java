package com.autonavi.localsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.TextView;

import com.autonavi.localsearch.map.LBSApp;

import localserver.LocalServer;
import localserver.StartEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimerTask;

/** J1: the start screen locates, fetches the city code and opens help first, home after. */
@RunWith(AppRunner.class)
public class StartTest {

    private static StartActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return TestHost.start(StartActivity.class, launcher);
    }

    private static String text(StartActivity a) {
        return ((TextView) a.findViewById(R.id.startactivity_text)).getText().toString();
    }

    @Test
    public void locatesByTheCellThenOpensHelpOnFirstStartAndHomeAfter() throws Exception {
        final LocalServer server = TestHost.device();
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4301, 20443);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);

        final StartActivity first = launch();
        TestHost.waitFor("help", () -> shadowOf(first).peekNextStartedActivity() != null);
        assertEquals("定位完毕", text(first).replace(".", ""));
        assertEquals(HelperActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertEquals(39983600, LBSApp.mMapData.mMyLocation.getLatitudeE6());
        assertEquals(116309500, LBSApp.mMapData.mMyLocation.getLongitudeE6());
        TestHost.waitFor("the city code", () -> server.last("/lbsAdapter/queryRangelbs.do") != null);
        assertEquals("010", LBSApp.mMapData.mMyCityCode);

        final StartActivity second = launch();
        TestHost.waitFor("home", () -> shadowOf(second).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saysTimeoutAndGoesOnWhenLocatingHangs() throws Exception {
        TestHost.device();
        StartEndpoints.apsDelay = 3000;
        StartActivity a = launch();
        // the 20 s timer's task, run now as if the time had passed
        ((TimerTask) ReflectionHelpers.getField(a, "mTaskTimeout")).run();
        TestHost.settle();
        assertEquals("定位超时！", text(a));
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }
}
