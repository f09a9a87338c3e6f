/*
 * Brings up the local server, starts the app and records the screen it settles on.
 */
package com.autonavi.localsearch;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android does (the manifest's application, then its launcher activity) with
 * the local server up, follows it to the screen it settles on, prints that screen's texts and
 * writes a screenshot to target/launch.png. Run: mvn -q test -Dtest=Launch
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        TestHost.device();
        // next() follows the launched activity to the one it starts, and settle() lets that screen
        // load.
        Activity screen = TestHost.next(TestHost.launch());
        TestHost.settle();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.println(TestHost.texts(screen.getWindow().getDecorView()));
        TestHost.shot(screen, "launch");
    }
}
