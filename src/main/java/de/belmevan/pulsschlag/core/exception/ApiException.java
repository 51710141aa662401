/*
 * Checked exception carrying a numeric error code beside its message; the message-only constructor
 * passes 0, so callers can test getCode() == 0 for failures without a code.
 */
package de.belmevan.pulsschlag.core.exception;

/**
 * A failure the API reported (or the client found) with the API's error code; 0 when none.
 */
public class ApiException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public ApiException(String message) {
        this(message, 0);
    }

    public ApiException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getCode() {
        return errorCode;
    }
}
