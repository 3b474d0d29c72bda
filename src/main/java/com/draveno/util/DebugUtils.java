/*
 * Wraps android.util.Log behind one switch: each method forwards its tag, message and optional
 * Throwable to the matching Log level only when DEBUG is true. The TAG parameter is the caller's
 * own tag, not this class's field.
 */
package com.draveno.util;

import android.util.Log;

public class DebugUtils {

    private static final String TAG = "com.foobar.util.DebugUtils";

    /**
     * Set to false, so every call here, including the error logging in the TOA classes, returns
     * without output.
     */
    private static final boolean DEBUG = false;

    public static final void logInfo(String TAG, String message) {
        if (DEBUG)
            Log.i(TAG, message);
    }

    public static final void logInfo(String TAG, String message, Throwable tr) {
        if (DEBUG)
            Log.i(TAG, message, tr);
    }

    public static final void logError(String TAG, String message) {
        if (DEBUG)
            Log.e(TAG, message);
    }

    public static final void logError(String TAG, String message, Throwable tr) {
        if (DEBUG)
            Log.e(TAG, message, tr);
    }

    public static final void logDebug(String TAG, String message) {
        if (DEBUG)
            Log.d(TAG, message);
    }

    public static final void logDebug(String TAG, String message, Throwable tr) {
        if (DEBUG)
            Log.d(TAG, message, tr);
    }

    public static final void logWarning(String TAG, String message) {
        if (DEBUG)
            Log.w(TAG, message);
    }

    public static final void logWarning(String TAG, String message, Throwable tr) {
        if (DEBUG)
            Log.w(TAG, message, tr);
    }
}
