/*
 * Holds the name of the custom permission for writing the home-control provider.
 */
package com.galdetix.app;

public final class Manifest {
  public static final class permission {
    public static final String WRITE_HOME_CONTROL_PROVIDER="com.galdetix.provider.WRITE_HOME_CONTROL_PROVIDER";
  }
}
