/*
 * Lottery entry modes that Jackson turns into JSON strings and back through toJson and fromJson.
 */
package de.belmevan.pulsschlag.core.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Locale;

/**
 * How a lottery is entered. In JSON each type is its name in lower case, e.g. "click".
 */
public enum LotteryType {
    CLICK,
    MEDIA,
    QUESTION,
    TAG;

    @JsonValue
    public String toJson() {
        return name().toLowerCase(Locale.ROOT);
    }

    @JsonCreator
    public static LotteryType fromJson(String value) {
        // Null stays null. Locale.ROOT keeps the case mapping independent of the device language,
        // so "tag" gives TAG, and a name without a constant makes valueOf throw
        // IllegalArgumentException.
        return value == null ? null : valueOf(value.toUpperCase(Locale.ROOT));
    }
}
