/*
 * Process-wide crash logging. One lazily made singleton installs itself as the default
 * uncaught-exception handler and remembers the handler it replaced. For each crash it logs the
 * thread name and stack trace, then passes the crash to that earlier handler, so the platform's
 * normal handling still runs.
 */
package com.autonavi.search.log;

import android.content.Context;
import android.util.Log;

/**
 * 未捕获异常处理：把崩溃写入日志（LogcatProcessor 下次上传），再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final LoggerWorker mLogger = LoggerWorker.getLogger(CrashHandler.class);
    private static CrashHandler mInstance;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashHandler() {
    }

    public static synchronized CrashHandler getInstance() {
        if (mInstance == null) {
            mInstance = new CrashHandler();
        }
        return mInstance;
    }

    public CrashHandler init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // A second init must not make this handler its own predecessor.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
        return this;
    }

    public void uncaughtException(Thread thread, Throwable ex) {
        // Wrapped so that a failure while logging can never keep the crash from reaching the
        // earlier handler.
        try {
            mLogger.error("uncaught exception in thread " + thread.getName() + "\n"
                    + Log.getStackTraceString(ex));
        } catch (Throwable t) {
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
