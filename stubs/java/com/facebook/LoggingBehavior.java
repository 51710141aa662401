// Stand-in for the Facebook SDK 3 LoggingBehavior (sign-in service, not reachable here): the
// one behaviour the app turns on.
package com.facebook;

/**
 * The SDK's enum has more values, such as REQUESTS and CACHE.
 */
public enum LoggingBehavior {
    INCLUDE_ACCESS_TOKENS
}
