// Stand-in for the Facebook SDK 3 SessionDefaultAudience (sign-in service, not reachable here):
// the audience a request names; the stand-in only carries it.
package com.facebook;

public enum SessionDefaultAudience {
    /**
     * Only EVERYONE; the SDK enum also has NONE, ONLY_ME and FRIENDS.
     */
    EVERYONE
}
