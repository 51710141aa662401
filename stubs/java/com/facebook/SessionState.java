// Stand-in for the Facebook SDK 3 SessionState (sign-in service, not reachable here): the
// states the stand-in Session passes through.
package com.facebook;

public enum SessionState {
    /**
     * The SDK enum also has OPENING and CLOSED_LOGIN_FAILED, which this stub lacks.
     */
    CREATED,
    CREATED_TOKEN_LOADED,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED
}
