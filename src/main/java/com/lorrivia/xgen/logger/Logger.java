/*
 * Writes debug, info and error lines under one fixed tag; printStackTrace logs the exception's
 * text together with its stack trace.
 */
package com.lorrivia.xgen.logger;

import android.util.Log;

public class Logger {
    public static final String TAG = "Lorrivia";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void printStackTrace(Exception e) {
        Log.e(TAG, e.toString(), e);
    }
}
