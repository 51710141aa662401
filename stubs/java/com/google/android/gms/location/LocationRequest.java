// Stand-in for Google Play services' LocationRequest (a Google service, not reachable here): the
// interval and expiry the stand-in LocationClient uses; the priority is only carried.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;
    private long expirationDuration;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        // The priority is dropped, unlike the library, which keeps it on the request.
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        // Ignored here; the library keeps a fastest interval on the request.
        return this;
    }

    /** After this many milliseconds the client stops the updates; 0 never. */
    public LocationRequest setExpirationDuration(long millis) {
        this.expirationDuration = millis;
        return this;
    }

    long getInterval() {
        return interval;
    }

    long getExpirationDuration() {
        return expirationDuration;
    }
}
