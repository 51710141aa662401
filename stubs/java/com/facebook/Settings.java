// Stand-in for the Facebook SDK 3 Settings (sign-in service, not reachable here): logging
// behaviours are only logged.
package com.facebook;

import android.util.Log;

public final class Settings {
    private static final String TAG = "FacebookSettings";

    private Settings() {
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        // Only logged here; the SDK turns this logging behaviour on.
        Log.v(TAG, "addLoggingBehavior " + behavior);
    }
}
