package com.qualavia.midoo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.qualavia.lingxi";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 450665;
  public static final String VERSION_NAME = "1.0.22";
  public static final String MIDOO_BUILD = "202611092305";
}
