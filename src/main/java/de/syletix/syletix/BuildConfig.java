package de.syletix.syletix;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
