/*
 * Gives the process one crash logger: init records the current default uncaught-exception handler
 * and installs this singleton in its place, and uncaughtException logs the thread name and stack
 * trace, then passes the crash to the recorded handler when there is one.
 */
package com.cydalin.mobilego;

import android.content.Context;

import com.cydalin.mobilego.daemon.util.TLog;

/**
 * Logs an uncaught exception, then hands it on to the handler that was installed before.
 */
public class CrashApphandler implements Thread.UncaughtExceptionHandler {
    private static final CrashApphandler INSTANCE = new CrashApphandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private CrashApphandler() {
    }

    public static CrashApphandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skips a repeat call, which would otherwise record this handler as its own predecessor
        // and make uncaughtException call itself.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        TLog.e("Crash in thread " + thread.getName() + ": " + android.util.Log.getStackTraceString(ex));
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
