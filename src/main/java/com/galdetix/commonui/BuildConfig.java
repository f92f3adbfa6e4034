package com.galdetix.commonui;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  @Deprecated
  public static final String APPLICATION_ID = "com.galdetix.commonui";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mobile";
  public static final int VERSION_CODE = -1;
  public static final String VERSION_NAME = "";
  // Fields from build type: release
  public static final String GIT_SHA = "c231788";
  public static final boolean SHOW_DEBUG_SETTINGS = false;
  // Fields from default config.
  public static final String LIBRARY_PACKAGE_NAME = "com.galdetix.commonui";
  public static final boolean HIDE_WHATS_NEW = true;
}
