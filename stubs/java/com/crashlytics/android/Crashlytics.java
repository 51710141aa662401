// Stand-in for Crashlytics (crash reporting service, not reachable here): reports are only
// logged.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /**
     * Only logs; the real Crashlytics.start turns on crash reporting.
     */
    public static void start(Context context) {
        Log.i(TAG, "start");
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
