// Stand-in for the GCM client library's GCMRegistrar (Google Cloud Messaging, a push service not
// reachable here): register() makes a registration id (a UUID, kept in this stand-in's
// SharedPreferences and reused while it is kept) and delivers it to the app's service that
// extends GCMBaseIntentService, as a REGISTRATION intent; unregister() clears it and delivers
// the unregistration the same way.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String TAG = "GCMRegistrar";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** Every device here can take pushes through the stand-in. */
    public static void checkDevice(Context context) {
    }

    /** Throws when the manifest declares no service that extends GCMBaseIntentService. */
    public static void checkManifest(Context context) {
        // Only the service is looked for here; the library checks the C2D_MESSAGE permission and
        // the broadcast receivers instead.
        findIntentService(context);
    }

    /** The stored registration id, or "" when there is none. */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String regId = getRegistrationId(context);
        if (regId.isEmpty()) {
            // A random UUID is made on the spot and kept, so later calls deliver the same id; the
            // library asks the GCM service and receives its id asynchronously.
            regId = UUID.randomUUID().toString();
            preferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
        }
        Log.v(TAG, "Registered " + regId);
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
        deliver(context, intent);
    }

    public static void unregister(Context context) {
        String regId = getRegistrationId(context);
        // The id is dropped locally at once, with no service asked, and an empty id is delivered
        // when none was stored.
        preferences(context).edit().remove(PROPERTY_REG_ID).commit();
        Log.v(TAG, "Unregistered " + regId);
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, regId);
        deliver(context, intent);
    }

    private static void deliver(Context context, Intent intent) {
        intent.setClassName(context.getPackageName(), findIntentService(context));
        context.startService(intent);
    }

    private static String findIntentService(Context context) {
        try {
            ServiceInfo[] services = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
            if (services != null) {
                for (ServiceInfo service : services) {
                    if (GCMBaseIntentService.class.isAssignableFrom(Class.forName(service.name))) {
                        return service.name;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read the services of " + context.getPackageName(), e);
        }
        throw new IllegalStateException("No service extending GCMBaseIntentService in the manifest");
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
