/*
 * Sends messages to android.util.Log at info, debug or error level under the app's one tag, behind
 * a static switch that starts on.
 */
package com.cyrimex.android.utils;

import android.util.Log;

import com.cyrimex.android.MyApp;

/**
 * Logging under one tag. disableLogging turns every later call into a no-op.
 */
public class L {

    private static boolean enabled = true;

    public static void disableLogging() {
        // Nothing in the class sets the flag back to true, so logging stays off for the rest of
        // the process.
        enabled = false;
    }

    public static void i(String msg) {
        if (enabled) Log.i(MyApp.LOG_TAG, msg);
    }

    public static void d(String msg) {
        if (enabled) Log.d(MyApp.LOG_TAG, msg);
    }

    public static void e(String msg) {
        if (enabled) Log.e(MyApp.LOG_TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        if (enabled) Log.e(MyApp.LOG_TAG, msg, t);
    }
}
