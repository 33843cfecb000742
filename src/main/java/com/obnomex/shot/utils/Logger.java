package com.obnomex.shot.utils;

import android.util.Log;

/**
 * Static front to android.util.Log. The overloads without a tag use DEFAULT_TAG. Every call is
 * logged; callers do their own debug gating where needed.
 */
public final class Logger {

    private static final String DEFAULT_TAG = "RiddlePic";

    private Logger() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(DEFAULT_TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        Log.e(DEFAULT_TAG, msg, t);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void i(String msg) {
        Log.i(DEFAULT_TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void v(String msg) {
        Log.v(DEFAULT_TAG, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void w(String msg) {
        Log.w(DEFAULT_TAG, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
