/*
 * Single-method callback with no arguments and no result, so it fits an anonymous class.
 */
package de.belmevan.pulsschlag.core.extras;

/**
 * A piece of work handed to a method that runs it when its own work is done.
 */
public interface Maker {

    void make();
}
