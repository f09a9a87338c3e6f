/*
 * A JUnit runner that adjusts Robolectric in two places: which classes each sandbox's class loader
 * leaves to the runner's own loader, and what runs just before each test starts in its sandbox.
 */
package com.autonavi.localsearch;

import localserver.LocalServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Runs each test in a fresh process, as Android starts the app anew: Robolectric reuses one class
 * loader, and so the app's static state, for every test, so each test gets a sandbox of its own.
 * The local server stays outside the sandboxes, one for the whole run, and is up and fresh before
 * each test's app is created, as on a device whose network is up before the app starts.
 */
public class AppRunner extends RobolectricTestRunner {
    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Packages and classes that are not acquired come from the runner's loader, so they are
        // shared by every sandbox rather than reloaded for each test.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("localserver")
                .doNotAcquireClass("process." + method.getDeclaringClass().getName() + "." + method.getName())
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // System properties are JVM-wide, so the proxy port set below reaches the app in every
        // sandbox, and it replaces whatever the previous test set.
        LocalServer server = LocalServer.start();
        server.reset();
        // the app's requests go to it again, should a test before have sent them elsewhere
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
