package com.raldanex.sdk.google;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.raldanex.sdk.google";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vest13050";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  // Fields from build type: release
  public static final String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";
}
