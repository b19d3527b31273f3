/*
 * Static pass-throughs to android.util.Log, mapping debug, info, warn, error and fatal to Log.d,
 * i, w, e and wtf with the caller's tag.
 */
package com.apptimize;

import android.util.Log;

public class Logger {
    static boolean toggled;

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }

    public static void fatal(String tag, String message, Throwable e) {
        Log.wtf(tag, message, e);
    }
}
