/*
 * Two-valued filter with no JSON mapping of its own, unlike the notification types.
 */
package de.belmevan.pulsschlag.core.types;

/**
 * Which notifications a list holds: the read or the unread ones.
 */
public enum NotificationReadType {
    READ,
    UNREAD
}
