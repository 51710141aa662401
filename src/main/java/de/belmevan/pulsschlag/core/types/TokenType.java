/*
 * Two-valued enum with no fields; it only tells the two tokens apart.
 */
package de.belmevan.pulsschlag.core.types;

/**
 * The token a request carries: the session token or the upload token.
 */
public enum TokenType {
    SESSION,
    UPLOAD
}
