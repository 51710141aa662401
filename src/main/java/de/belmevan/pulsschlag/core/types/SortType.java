/*
 * Three-valued enum with no JSON mapping or fields of its own.
 */
package de.belmevan.pulsschlag.core.types;

/**
 * Sort order of a feed: newest, most visited or most commented first.
 */
public enum SortType {
    DATE,
    POPULAR,
    COMMENTS
}
