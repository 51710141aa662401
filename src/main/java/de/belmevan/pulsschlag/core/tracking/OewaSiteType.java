/*
 * The constants hold no values; each is only a key that Tracking.oewaSiteType translates.
 */
package de.belmevan.pulsschlag.core.tracking;

/**
 * ÖWA content categories a screen reports (Tracking.oewaSiteType maps each to its "cp" code).
 */
public enum OewaSiteType {
    Editorial,
    Infotainment,
    Service,
    Community,
    Entertainment,
    ECommerce,
    Other
}
