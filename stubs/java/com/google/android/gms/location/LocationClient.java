// Stand-in for Google Play services' LocationClient (fused location, a Google service, not
// reachable here): the device location comes from Android's LocationManager (under Robolectric
// its shadow sets it). connect() connects at once and calls onConnected.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {
    private final LocationManager locationManager;
    private final ConnectionCallbacks connectionCallbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, android.location.LocationListener> listeners =
            new HashMap<LocationListener, android.location.LocationListener>();
    private boolean connected;

    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener connectionFailedListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The failure listener is dropped: connecting never fails here, while the real client
        // reports failures to it.
        this.connectionCallbacks = connectionCallbacks;
    }

    public void connect() {
        connected = true;
        connectionCallbacks.onConnected(null);
    }

    public void disconnect() {
        for (android.location.LocationListener listener : listeners.values()) {
            locationManager.removeUpdates(listener);
        }
        listeners.clear();
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /** The newest last known location of all providers, or null when none has one. */
    public Location getLastLocation() {
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /** Forwards the fixes of every provider but the passive one, until removed or expired. */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        // Works even before connect(), where the real client throws IllegalStateException; an
        // earlier request of the same listener is replaced, not added to.
        removeLocationUpdates(listener);
        final android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        listeners.put(listener, forwarder);
        for (String provider : locationManager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                // Fastest interval and priority play no part here: every non-passive provider is
                // asked at the plain interval with no minimum distance.
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, forwarder,
                        Looper.getMainLooper());
            }
        }
        if (request.getExpirationDuration() > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only this request's updates; a later request of the listener has its own.
                    if (listeners.get(listener) == forwarder) {
                        removeLocationUpdates(listener);
                    }
                }
            }, request.getExpirationDuration());
        }
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener forwarder = listeners.remove(listener);
        if (forwarder != null) {
            locationManager.removeUpdates(forwarder);
        }
    }
}
