/*
 * Callback without a result type: onRetry carries no arguments, so the caller resends its own
 * request.
 */
package de.belmevan.pulsschlag.core.network;

/**
 * Told by HttpClient.handleFailure whether a failed request is to be sent again (after the token
 * was renewed) or has failed for good.
 */
public interface RetryHandler {

    void onRetry();

    void onFailure(Throwable throwable);
}
