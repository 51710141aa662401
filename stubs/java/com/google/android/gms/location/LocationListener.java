// Stand-in for Google Play services' location LocationListener (a Google service, not reachable
// here): receives the fixes a LocationClient forwards from Android's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
