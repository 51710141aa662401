/*
 * Converts a JSON timestamp in whole seconds since the epoch, given as a number or a numeric
 * string, into a Date; blank text becomes null.
 */
package de.belmevan.pulsschlag.core.deserializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;

/**
 * Reads a timestamp given in seconds since the epoch (number or numeric string) as a Date.
 */
public class UnixTimestampDeserializer extends JsonDeserializer<Date> {

    @Override
    public Date deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        // Reads the token as text, which covers both numeric and string values; surrounding spaces
        // are trimmed.
        String value = parser.getText().trim();
        if (value.isEmpty()) {
            return null;
        }
        // Seconds become milliseconds, for example 1400000000 becomes 1400000000000 ms. Text with
        // a fraction or other non-digits makes Long.parseLong throw NumberFormatException.
        return new Date(Long.parseLong(value) * 1000L);
    }
}
