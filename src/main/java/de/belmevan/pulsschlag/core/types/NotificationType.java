/*
 * Notification kinds that Jackson maps to and from JSON through toJson and fromJson.
 */
package de.belmevan.pulsschlag.core.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * What a notification reports. In JSON each type is its name in lower case, e.g. "like_document".
 */
public enum NotificationType {
    LIKE_DOCUMENT,
    LIKE_IMAGE,
    COMMENT_DOCUMENT,
    COMMENT_IMAGE,
    NEW_FOLLOWER,
    LOTTERY_CLICK,
    LOTTERY_MEDIA,
    LOTTERY_QUESTION,
    LOTTERY_TAG;

    @JsonValue
    public String toJson() {
        return name().toLowerCase(Locale.ROOT);
    }

    @JsonCreator
    public static NotificationType fromJson(String value) {
        // Upper-casing with Locale.ROOT turns "new_follower" into NEW_FOLLOWER whatever the device
        // language. Null returns null, and a name with no constant makes valueOf throw
        // IllegalArgumentException.
        return value == null ? null : valueOf(value.toUpperCase(Locale.ROOT));
    }
}
