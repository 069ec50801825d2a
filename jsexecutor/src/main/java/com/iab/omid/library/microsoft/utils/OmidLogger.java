/*
 * Routes every message to android.util.Log under the single tag OMIDLIB, where the tests read it;
 * both log overloads write at debug level, the other methods at info, warn and error.
 */
package com.iab.omid.library.microsoft.utils;

import android.util.Log;

/**
 * The SDK's log, under one tag.
 */
public final class OmidLogger {

    private static final String TAG = "OMIDLIB";

    private OmidLogger() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String message, Throwable throwable) {
        Log.d(TAG, message, throwable);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
