// Stand-in for Google Play services' ConnectionResult (a Google service, not reachable here): the
// result code of an availability check. The stand-in services are always there, so only SUCCESS
// is used.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
