/*
 * Holds custom permission names as string constants, reachable as Manifest.permission.NAME without
 * an instance.
 */
package de.syletix.syletix;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="de.syletix.syletix.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE="de.syletix.syletix.permission.MAPS_RECEIVE";
  }
}
