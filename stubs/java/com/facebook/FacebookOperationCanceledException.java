// Stand-in for the Facebook SDK 3 FacebookOperationCanceledException (sign-in service, not
// reachable here): a login the user cancelled. The stand-in never cancels, so nothing throws it.
package com.facebook;

/**
 * Extends RuntimeException directly, unlike the SDK's, which extends FacebookException.
 */
public class FacebookOperationCanceledException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
