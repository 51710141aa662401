/*
 * Generic callback with one method for the parsed result and one for the error.
 */
package de.belmevan.pulsschlag.core.network;

/**
 * Gets the answer of an HttpClient request: its result, or why it failed.
 */
public interface ResponseHandler<T> {

    void onSuccess(T response);

    void onFailure(Throwable throwable);
}
