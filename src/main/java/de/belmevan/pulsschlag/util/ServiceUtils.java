/*
 * Checks through GooglePlayServicesUtil whether Google Play services are usable. The shared
 * instance holds the context that the check uses, and every shared call sets it anew, so shared
 * must run before checkForService. The activity passed to the check only hosts the error dialog,
 * and that dialog's result comes back to the activity under REQUEST_CODE_SERVICES.
 */
package de.belmevan.pulsschlag.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Checks that Google Play services (push and location) are there. If they can be fixed, the
 * system dialog for it opens with request code 1005; its result comes back to the activity.
 */
public class ServiceUtils {

    private static final String TAG = ServiceUtils.class.getSimpleName();
    public static final int REQUEST_CODE_SERVICES = 1005;

    private static ServiceUtils instance;
    private Context ctx;

    private ServiceUtils() {
    }

    /** The one instance, working with the application context of the given one. */
    public static synchronized ServiceUtils shared(Context ctx) {
        if (instance == null) {
            instance = new ServiceUtils();
        }
        // Each call replaces the stored context; taking the application context keeps the static
        // instance from holding on to an activity that was passed in.
        instance.ctx = ctx.getApplicationContext();
        return instance;
    }

    /**
     * True when the services are available; otherwise shows the fixing dialog when there is one.
     */
    public boolean checkForService(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        Log.w(TAG, "Google Play services not available: " + resultCode);
        // Only errors the user can resolve get a dialog. For any other code, and when no dialog is
        // returned, the method just logs the code and returns false.
        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, activity, REQUEST_CODE_SERVICES);
            if (dialog != null) {
                dialog.show();
            }
        }
        return false;
    }
}
