/*
 * Immutable pair of character offsets. Nothing checks that start lies before end, and toString
 * prints the pair in half-open form, e.g. new Range(2, 5) gives "[2,5)".
 */
package de.belmevan.pulsschlag.core.extras;

import java.io.Serializable;

/**
 * A span of characters in a text: start inclusive, end exclusive (as setSpan takes them).
 */
public class Range implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int start;
    private final int end;

    public Range(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public String toString() {
        return "[" + start + "," + end + ")";
    }
}
