/*
 * Static pass-throughs to android.util.Log at info and debug levels, with and without a throwable;
 * tag and message reach Log unchanged.
 */
package com.ralnevan.global.android.log;

import android.util.Log;

/**
 * The game's log, over android.util.Log.
 */
public class Logger {

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void info(String tag, String message, Throwable throwable) {
        Log.i(tag, message, throwable);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }
}
