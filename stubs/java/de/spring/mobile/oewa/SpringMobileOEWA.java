// Stand-in for the Spring mobile ÖWA tracker (audience measurement service, not reachable here):
// commits are only logged.
package de.spring.mobile.oewa;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class SpringMobileOEWA {
    private static final String TAG = "SpringMobileOEWA";

    private final String siteIdentifier;
    private final String applicationName;

    public SpringMobileOEWA(String siteIdentifier, String applicationName, Context context) {
        this.siteIdentifier = siteIdentifier;
        this.applicationName = applicationName;
    }

    public void setTimeout(int seconds) {
    }

    public void setDebug(boolean debug) {
    }

    public void commit(Map<String, Object> params) {
        Log.i(TAG, siteIdentifier + "/" + applicationName + " commit " + params);
    }
}
