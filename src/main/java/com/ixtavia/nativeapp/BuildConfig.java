package com.ixtavia.nativeapp;

public final class BuildConfig {
  // fields from default config.
  public static final String APPLICATION_ID = "com.ixtavia.nativeapp";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final boolean NATIVE_DM_QA = false;
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "0.7.0";
}
