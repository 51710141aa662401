/*
 * Wraps GCMRegistrar for one Context: registerDevice checks that the device and manifest support
 * GCM, then requests registration with the configured sender id, and unregisterDevice asks the
 * library to unregister. Both methods return this instance so calls can be chained.
 */
package de.belmevan.pulsschlag.core.gcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.google.common.base.Strings;

import de.belmevan.pulsschlag.core.config.Definitions;

/**
 * Service for Handling alle tasks for Push Notifications
 */

public class GCMService {

    private static final String TAG = "GCMService";
    private Context mContext;

    public GCMService(Context context) {
        this.mContext = context;
    }

    public GCMService registerDevice() {
        // Test Device (checking if device supports GCM cancels with an Exception DONT USE ON EMULATOR)
        Log.v(TAG, "Try to register the Device to GCM");
        // Both checks throw when GCM support is missing, so registration stops here on such
        // devices or manifests.
        GCMRegistrar.checkDevice(mContext);
        GCMRegistrar.checkManifest(mContext);
        final String regId = GCMRegistrar.getRegistrationId(mContext);

        // Both branches call register with the same sender id, so an existing registration id only
        // changes what is logged.
        if (Strings.isNullOrEmpty(regId)) {
            Log.v(TAG, "The Device hasnt already a Registration Id, so get one from GCM with SenderId");
            Log.v(TAG, "Register with Identifier: " + Definitions.config().getGcmIdentifier());
            GCMRegistrar.register(mContext, Definitions.config().getGcmIdentifier());
        } else {
            Log.v(TAG, "The Device has already a RegistrationId: " + regId + ", save it to Preferences");
            GCMRegistrar.register(mContext, Definitions.config().getGcmIdentifier());
        }

        return this;
    }

    public GCMService unregisterDevice() {

        GCMRegistrar.unregister(mContext);

        return this;
    }
}
