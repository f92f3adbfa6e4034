package com.galdetix.hospitality;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.galdetix.hospitality";
  public static final String LIBRARY_PACKAGE_NAME = "com.galdetix.hospitality";
  public static final String BUILD_TYPE = "release";
  // Fields from product flavor: mobile
  public static final String FLAVOR = "mobile";
  // Fields from default config.
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
