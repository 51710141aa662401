/*
 * Turns texts into int or long, trimming spaces first, so " 12 " gives 12; every failure collapses
 * to 0.
 */
package de.belmevan.pulsschlag.util;

/**
 * Numbers from texts (e.g. push extras); a missing or malformed text gives 0.
 */
public class NumberUtils {

    /**
     * A null, a fraction such as "3.5" or a value past the range (for example "3000000000" for an
     * int) all give 0, so a parsed 0 looks the same as a failure.
     */
    public static int parseToInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long parseToLong(String value) {
        try {
            return value == null ? 0L : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
