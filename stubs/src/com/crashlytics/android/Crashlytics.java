/*
 * Stand-in for the Crashlytics crash reporter (com.crashlytics.android): the calls the app makes
 * are written to android.util.Log; nothing is sent anywhere.
 */
package com.crashlytics.android;

import android.util.Log;

/**
 * Static reporting calls, each one a log line under the tag "Crashlytics" (log keeps its own
 * priority and tag).
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /**
     * Names the user that later reports belong to.
     */
    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user identifier: " + identifier);
    }

    /**
     * Logs the message with the given priority (a Log constant such as Log.DEBUG) and tag.
     */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag != null ? tag : TAG, String.valueOf(msg));
    }

    /**
     * Logs a caught exception with its stack trace.
     */
    public static void logException(Throwable throwable) {
        // Only logs; the real logException records the throwable as a non-fatal issue for the
        // crash report.
        Log.e(TAG, "logged exception", throwable);
    }
}
