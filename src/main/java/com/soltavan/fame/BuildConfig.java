package com.soltavan.fame;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.soltavan.fame";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1654682114;
  public static final String VERSION_NAME = "4.3.95";
}
