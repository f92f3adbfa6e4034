package com.galdetix.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean DEBUG_TESTING_STAGE_LOGS = true;
  public static final String APPLICATION_ID = "com.galdetix.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mobile";
  public static final int VERSION_CODE = 210110087;
  public static final String VERSION_NAME = "2.10.11.87";
  public static final String BUILD_TIME = "2022-12-19T21:21Z";
  public static final String GIT_SHA = "c231788";
}
