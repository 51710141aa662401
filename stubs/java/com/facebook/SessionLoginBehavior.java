// Stand-in for the Facebook SDK 3 SessionLoginBehavior (sign-in service, not reachable here):
// the login behaviour a request names; the stand-in only carries it.
package com.facebook;

public enum SessionLoginBehavior {
    /**
     * Only SSO_WITH_FALLBACK; the SDK enum also has SSO_ONLY and SUPPRESS_SSO.
     */
    SSO_WITH_FALLBACK
}
