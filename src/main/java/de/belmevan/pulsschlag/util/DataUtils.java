/*
 * Returns a new mutable empty notification list on each call, so callers can add to it without
 * sharing state.
 */
package de.belmevan.pulsschlag.util;

import de.belmevan.pulsschlag.core.domain.Notification;

import java.util.ArrayList;
import java.util.List;

public class DataUtils {

    /** A fresh empty list, for a failed load. */
    public static List<Notification> emptyNotifications() {
        return new ArrayList<Notification>();
    }
}
